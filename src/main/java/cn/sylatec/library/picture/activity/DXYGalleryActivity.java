/*
 * Shows the device's images in a grid once the storage permission is granted, and lets the user
 * tap to select up to a limit read from the launching intent. The selected paths are returned to
 * the caller. The selection list drives both the adapter's check boxes and the options-menu
 * button, which is rebuilt after every change and finishes the screen with the result.
 */
package cn.sylatec.library.picture.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.sylatec.library.picture.AppResources;
import cn.sylatec.library.picture.PermissionDialog;

/**
 * Picks up to MAX_NUMBER images from the device's pictures, newest first. The result is RESULT_OK
 * with the chosen paths as the String[] "all_path"; back gives RESULT_CANCELED.
 */
public class DXYGalleryActivity extends AppCompatActivity {

    public static final String EXTRA_MAX_NUMBER = "MAX_NUMBER";
    public static final String EXTRA_ALL_PATH = "all_path";

    /**
     * Paths in display order; a grid position indexes straight into this list because there is no
     * extra cell.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * Paths in the order they were picked, which is also the order returned.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private int maxNumber;
    private GalleryAdapter adapter;

    public static void start(Activity activity, int requestCode, int maxNumber) {
        Intent intent = new Intent(activity, DXYGalleryActivity.class);
        intent.putExtra(EXTRA_MAX_NUMBER, maxNumber);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layouts.activity_dxy_gallery_gridview);
        setTitle(AppResources.Strings.activity_dxy_gallery_title);
        // A missing, zero or negative limit becomes 1, so the toggle rules always have at least
        // one slot.
        maxNumber = Math.max(1, getIntent().getIntExtra(EXTRA_MAX_NUMBER, 1));

        GridView grid = (GridView) findViewById(AppResources.Ids.gridGallery);
        adapter = new GalleryAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
            }
        });

        // Images load only once the permission is granted. On denial, a dialog explains why and
        // the grid stays empty.
        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        loadImages();
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        PermissionDialog.showPermissionDialog(DXYGalleryActivity.this,
                                AppResources.Strings.permission_message_has_denied_sdcard);
                    }
                })
                .start();
    }

    /** The device's images, newest first; the empty picture shows when there are none. */
    void loadImages() {
        // Cleared first so that loading again does not duplicate rows.
        images.clear();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Rows whose file is gone from disk are skipped.
                    if (path != null && new File(path).exists()) {
                        images.add(path);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        findViewById(AppResources.Ids.img_none).setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /** Selects or deselects an image; a pick past the limit replaces the only pick when the limit is 1. */
    void toggle(String path) {
        // With a limit of 3 and 3 already picked, a fourth tap does nothing; with a limit of 1, a
        // second image replaces the first.
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() < maxNumber) {
            selected.add(path);
        } else if (maxNumber == 1) {
            selected.clear();
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        // Rebuilding the menu refreshes the count in the button title and the button's enabled
        // state.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title shows the picked count against the limit, for example 2 of 9, in the string
        // resource's own format.
        MenuItem ok = menu.add(Menu.NONE, AppResources.Ids.action_ok, Menu.NONE,
                getString(AppResources.Strings.dxy_gallery_selected_picture_count, selected.size(), maxNumber));
        ok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Nothing can be returned until at least one image is picked.
        ok.setEnabled(!selected.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.Ids.action_ok) {
            Intent data = new Intent();
            data.putExtra(EXTRA_ALL_PATH, selected.toArray(new String[0]));
            setResult(RESULT_OK, data);
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult leaves the default RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GalleryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public String getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, and the image and check state are reset for the new
            // position each time.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(AppResources.Layouts.dxy_gallery_gridview_item, parent, false);
            String path = images.get(position);
            ImageView image = (ImageView) view.findViewById(AppResources.Ids.imgQueue);
            Glide.with(DXYGalleryActivity.this).load(new File(path)).into(image);
            ((CheckBox) view.findViewById(AppResources.Ids.image_select_checkbox)).setChecked(selected.contains(path));
            return view;
        }
    }
}
