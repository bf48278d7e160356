/*
 * Lets the user pick up to maxCount images from the device gallery, or take a new photo, and
 * returns the chosen file paths to the caller. onCreate reads the limits, sets up a toolbar whose
 * confirm button sends the result, starts a background MediaStore query that fills the grid on the
 * UI thread, and then wires the adapter's click callbacks. selectedCount mirrors the adapter's
 * selection and gates further taps. Request code 2001 links the camera launch in onCameraClick to
 * its handling in onActivityResult.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.ImageAdapter;
import cn.sylatec.medicinehelper.model.SelectImageBean;
import cn.sylatec.medicinehelper.util.CameraHelper;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class will call the phone's camera or show a list with the images in
 * the gallery.
 */
public class ImageSelectActivity extends BaseActivity2 {
    private int maxCount;
    private boolean showCamera;

    private ImageAdapter adapter;
    /**
     * Running count of selected images. A tap adds whatever toggleSelection returns to it, and it
     * is resynced from adapter.getSelectedCount after a photo is taken.
     */
    private int selectedCount = 0;

    /**
     * count becomes the "max" selection limit and showCamera the "show" flag, both read back by
     * readIntentExtras.
     */
    public static Intent createIntent(Context context, int count, boolean showCamera) {
        Intent intent = new Intent(context, ImageSelectActivity.class);
        intent.putExtra("max", count);
        intent.putExtra("show", showCamera);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        // Order matters here. loadImages needs showCamera from the extras, and bindAdapterListener
        // needs the adapter that loadImages creates.
        readIntentExtras();
        setupToolbar();
        loadImages();
        bindAdapterListener();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        final ToolbarHelper helper;
        helper = new ToolbarHelper(this, 14) {

            @Override
            protected void onBackClick() {
                ImageSelectActivity.this.finish();
            }

            @Override
            protected void onConfirmClick() {
                // The result holds each selected image's imgDataStream, in adapter order, as a
                // String[] under "data". With nothing selected the intent stays null, so RESULT_OK
                // is still sent but carries no data.
                ArrayList<SelectImageBean> imgs = adapter.getSelectedImages();
                Intent intent = null;
                if (imgs.size() > 0) {
                    intent = new Intent();
                    int len = imgs.size();
                    String[] dataStreams = new String[len];
                    for (int i = 0; i < len; i++) {
                        dataStreams[i] = imgs.get(i).imgDataStream;
                    }

                    intent.putExtra("data", dataStreams);
                }
                setResult(RESULT_OK, intent);
                finish();
            }

        };

        helper.setText(3, getString(R.string.confirm));
        super.setupToolbar(toolbar, helper);
    }

    private void loadImages() {
        GridView gridView = (GridView) findViewById(R.id.gv_img_glry);

        // The adapter starts empty so the grid appears at once; the queried images arrive later
        // through setData.
        adapter = new ImageAdapter(this, showCamera,
                new ArrayList<SelectImageBean>());

        gridView.setAdapter(adapter);
        // The handler belongs to the thread running onCreate, the UI thread. The query runs on
        // the new thread, and the posted setData runs on the UI thread.
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                final ArrayList<SelectImageBean> images = queryImages(ImageSelectActivity.this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setData(images);
                    }
                });
            }
        };
        thread.start();
    }

    private void bindAdapterListener() {
        adapter.setOnImageClickListener(new ImageAdapter.ImageClickListener() {
            @Override
            public void onImageClick(View imageView, SelectImageBean imageBean) {
                onImageSelected(imageView, imageBean);
            }

            @Override
            public void onCameraClick() {
                Intent intent = CameraHelper.takePhotoIntent(ImageSelectActivity.this);
                startActivityForResult(intent, 2001);
            }
        });
    }

    private void onImageSelected(View imageView, SelectImageBean imageBean) {
        if (imageBean != null) {
            // A tap counts only when maxCount is positive and either the limit is not yet reached
            // or the tapped image is already selected, so images can still be deselected at the
            // limit. For example, with max 3 and 3 selected, new images are ignored but a selected
            // one can be cleared.
            if ((maxCount > 0 && selectedCount < maxCount)
                    || (maxCount > 0 && imageBean.isSelected)) {
                selectedCount += adapter.toggleSelection(imageView, imageBean);
            }
        }
    }

    private void readIntentExtras() {
        if (getIntent() != null) {
            Intent intent = getIntent();
            // When extras are missing, the defaults are one image and the camera tile shown. If
            // there is no intent at all, the fields stay 0 and false, so no image can be selected.
            maxCount = intent.getIntExtra("max", 1);
            showCamera = intent.getBooleanExtra("show", true);
        }
    }

    // Query all images in gallery
    private ArrayList<SelectImageBean> queryImages(Context context) {
        ArrayList<SelectImageBean> result = new ArrayList<SelectImageBean>();

        // Requests _ID and DATA sorted by ascending _ID, but only DATA, the file path column, is
        // kept on each bean.
        Cursor cursor = MediaStore.Images.Media.query(
                context.getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media._ID);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                SelectImageBean image = new SelectImageBean();
                image.imgDataStream = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));
                result.add(image);
            }
            cursor.close();
        }

        // Reversing the ascending-_ID list puts the highest ids first in the grid.
        Collections.reverse(result);

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK
                && requestCode == 2001) {
            // The new photo is scanned through CameraHelper before its path is read and added to
            // the grid.
            CameraHelper.scanPhoto(this);

            String photoPath = CameraHelper.getPhotoPath();
            if (!TextUtils.isEmpty(photoPath)) {
                SelectImageBean image = new SelectImageBean();
                image.imgDataStream = photoPath;
                // The photo is preselected only while there is room. For example, with max 1 and
                // one image already selected, it is added unselected.
                image.isSelected = adapter.getSelectedCount() < maxCount;
                adapter.addItem(image);
                // Resynced from the adapter rather than incremented, because the photo may or may
                // not have been selected.
                selectedCount = adapter.getSelectedCount();
            }
        }
    }
}
