/*
 * Image picker screen: reads a selection limit and a camera flag from the intent built by
 * newIntent, loads image file paths from MediaStore on a worker thread into a grid adapter, and
 * returns the chosen paths as a String array extra "data". Taps on grid items go through
 * addSelectedImage, which enforces the limit and keeps selectedCount in step with the adapter. The
 * camera tile asks for the CAMERA permission first, and the photo it returns is added to the grid
 * and selected if there is room. onCreate must read the extras before building the adapter, which
 * takes showCamera, and build the adapter before attaching its listener.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;

import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.common.model.SelectImageBean;
import cn.sylatec.medicinehelper.common.util.PermissionUtil;
import cn.sylatec.medicinehelper.common.widgets.TitleToolbar;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.adapter.SelectImageAdapter;
import cn.sylatec.medicinehelper.user.util.CameraUtil;

import java.util.ArrayList;
import java.util.Collections;

public class ImageSelectActivity extends BaseActivity {

    /**
     * The two request codes keep the permission callback and the camera result apart.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 121;
    private static final int REQ_CODE_CAMERA = 2001;

    private SelectImageAdapter adapter;

    private boolean showCamera;
    private int maxCount;
    /**
     * Running count of selected images: changed by the value toggleSelected returns and re-read
     * from the adapter after a photo is added.
     */
    private int selectedCount = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        pageName = "img_select";
        readIntentExtras();
        initToolbar();
        initGridView();
        initListeners();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        TitleToolbar titleToolbar = new TitleToolbar(this, 14) {
            @Override protected void onLeftClick() {
                ImageSelectActivity.this.finish();
            }

            @Override protected void onRightClick() {
                // With nothing selected, resultIntent stays null, so the caller gets RESULT_OK
                // with no data and must allow for a null intent.
                ArrayList<SelectImageBean> imagePaths = adapter.getSelectedImages();
                Intent resultIntent = null;
                if (imagePaths.size() > 0) {
                    resultIntent = new Intent();
                    int size = imagePaths.size();
                    String[] datas = new String[size];
                    for (int i = 0; i < size; i++) {
                        datas[i] = imagePaths.get(i).imgDataStream;
                    }
                    resultIntent.putExtra("data", datas);
                }
                ImageSelectActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                ImageSelectActivity.this.finish();
            }
        };
        titleToolbar.setItemText(3, getString(R.string.confirm));
        super.setupToolbar(toolbar, titleToolbar);
    }

    private void initGridView() {
        GridView gridView = (GridView) findViewById(R.id.gv_img_glry);
        adapter = new SelectImageAdapter(this, showCamera, new ArrayList<SelectImageBean>());
        gridView.setAdapter(adapter);
        // The Handler is created in onCreate, so it is bound to the main looper. The MediaStore
        // query in loadImages runs on the new thread, and only the adapter update is posted
        // back to the main thread.
        final Handler handler = new Handler();
        new Thread() {
            @Override public void run() {
                final ArrayList<SelectImageBean> data = loadImages(ImageSelectActivity.this);
                handler.post(new Runnable() {
                    @Override public void run() {
                        adapter.setImages(data);
                    }
                });
            }
        }.start();
    }

    private void initListeners() {
        adapter.setOnImageSelectListener(new SelectImageAdapter.OnImageSelectListener() {
            @Override public void onImageClick(View view, SelectImageBean imageBean) {
                addSelectedImage(view, imageBean);
            }

            @Override public void onCameraClick() {
                // When the check does not pass, the camera is started from
                // onRequestPermissionsResult if the same request code comes back granted.
                if (PermissionUtil.checkPermission(ImageSelectActivity.this, Manifest.permission.CAMERA,
                        REQUEST_CAMERA_PERMISSION, getString(R.string.msg_camera_pms_access))) {
                    Intent cameraIntent = CameraUtil.getCaptureIntent(ImageSelectActivity.this);
                    // A null capture intent means the camera cannot be launched, and the tap does
                    // nothing.
                    if (cameraIntent != null) {
                        ImageSelectActivity.this.startActivityForResult(cameraIntent, REQ_CODE_CAMERA);
                    }
                }
            }
        });
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Only one permission is requested, so checking the first result is enough; a
                // denial or an empty result array does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent cameraIntent = CameraUtil.getCaptureIntent(ImageSelectActivity.this);
                    if (cameraIntent != null) {
                        ImageSelectActivity.this.startActivityForResult(cameraIntent, REQ_CODE_CAMERA);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void addSelectedImage(View view, SelectImageBean imageBean) {
        // A new image is accepted only while selectedCount is below maxCount, but an already
        // selected image can always be toggled, so the user can deselect at the limit. Example
        // with maxCount 3 and three selected: an unselected tap is ignored and a selected one
        // passes. A maxCount of zero or less blocks all selection.
        if (imageBean != null &&
                ((maxCount > 0 && selectedCount < maxCount) || (maxCount > 0 && imageBean.isSelected))) {
            selectedCount += adapter.toggleSelected(view, imageBean);
        }
    }

    private void readIntentExtras() {
        // Without an intent, maxCount stays 0 and showCamera stays false, so nothing can be
        // selected and no camera tile is asked for.
        if (getIntent() == null) {
            return;
        }
        Intent intent = getIntent();
        // Keys match newIntent; a missing extra means a limit of one image with the camera tile
        // shown.
        maxCount = intent.getIntExtra("max", 1);
        showCamera = intent.getBooleanExtra("show", true);
    }

    private ArrayList<SelectImageBean> loadImages(Context context) {
        ArrayList<SelectImageBean> mImages = new ArrayList<>();
        // Only the _ID and DATA (file path) columns are read, sorted by _ID ascending, so the
        // reverse below puts the highest _ID first.
        Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                }, null, null, MediaStore.Images.Media._ID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SelectImageBean mImageBean = new SelectImageBean();
                mImageBean.imgDataStream = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                mImages.add(mImageBean);
            }
            // When the query returns null, an empty list is returned and the grid stays empty.
            cursor.close();
        }
        // 按 _id 倒序排列
        Collections.reverse(mImages);
        return mImages;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_CODE_CAMERA) {
            // onPhotoTaken runs before the path is read; an empty path means no photo, and the
            // grid stays unchanged.
            CameraUtil.onPhotoTaken(this);
            String cameraFilePath = CameraUtil.getPhotoPath();
            if (!TextUtils.isEmpty(cameraFilePath)) {
                SelectImageBean imageBean = new SelectImageBean();
                imageBean.imgDataStream = cameraFilePath;
                // The new photo starts selected only if there is room: with maxCount 2 and two
                // already selected, it is added unselected.
                imageBean.isSelected = adapter.getSelectedCount() < maxCount;
                adapter.addImage(imageBean);
                // Taken from the adapter rather than incremented, so the count matches whatever
                // addImage selected.
                selectedCount = adapter.getSelectedCount();
            }
        }
    }

    public static Intent newIntent(Context context, int countLimit, boolean showCamera) {
        Intent intent  = new Intent(context, ImageSelectActivity.class);
        intent.putExtra("max", countLimit);
        intent.putExtra("show", showCamera);
        return intent;
    }
}
