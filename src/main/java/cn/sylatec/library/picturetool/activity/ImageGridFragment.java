/*
 * Loads the device's images into a grid, optionally preceded by a camera cell, and keeps a
 * selection list in step with the hosting activity through ImageSelectListener. Settings arrive in
 * the fragment arguments, which must be set before onCreate. Selection changes come from three
 * places: the cells' check boxes, broadcasts from the preview screen to a local receiver that
 * lives from onCreate to onDestroy, and the camera result, which is saved to a file and reported
 * by its Uri.
 */
package cn.sylatec.library.picturetool.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.sylatec.library.picturetool.PreviewHolder;
import cn.sylatec.library.picturetool.R;
import cn.sylatec.library.picturetool.listener.ImageSelectListener;
import cn.sylatec.library.picturetool.model.ImageItem;

/**
 * The grid of the device's images (newest first), with a camera cell first when asked. In single
 * mode a tap picks the image; in multi mode the check box selects it, up to the count left, and a
 * tap opens the preview. Its activity hears of each pick through ImageSelectListener.
 */
public class ImageGridFragment extends Fragment {

    static final int REQUEST_CAMERA = 100;

    private ImageSelectListener listener;
    private final List<String> images = new ArrayList<>();
    private ArrayList<String> selected = new ArrayList<>();
    private int maxSelectCount;
    /**
     * A value of 0 means a tap picks an image outright; a value of 1 shows check boxes, and a tap
     * opens the preview.
     */
    private int selectCountMode;
    private boolean showCamera;
    /**
     * Counts images already chosen elsewhere; it is subtracted from the maximum to give the count
     * left, so a maximum of 9 with 3 chosen leaves 6.
     */
    private int defaultSelectedCount;
    private GridAdapter adapter;
    private BroadcastReceiver previewReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ImageSelectListener, otherwise this cast throws.
        listener = (ImageSelectListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Defaults apply per key when absent: 9 images, multi mode, camera shown, and none already
        // chosen.
        maxSelectCount = args.getInt("max_select_count", 9);
        selectCountMode = args.getInt("select_count_mode", 1);
        showCamera = args.getBoolean("show_camera", true);
        defaultSelectedCount = args.getInt("max_selected_count", 0);
        ArrayList<String> defaults = args.getStringArrayList("default_result");
        if (defaults != null) {
            // Preselected paths are copied so that changes here do not reach the caller's list.
            selected = new ArrayList<>(defaults);
        }
        // Registered here and removed in onDestroy, so preview changes are heard even while the
        // grid's view is not built.
        registerPreviewReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        GridView grid = (GridView) inflater.inflate(R.layout.picture_fragment_image_grid, container, false);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the camera cell shown, position 0 is the camera and does not index into
                // images.
                if (showCamera && position == 0) {
                    takePhoto();
                    return;
                }
                // Positions shift by one past the camera cell: position 5 maps to images[4].
                int index = showCamera ? position - 1 : position;
                if (selectCountMode == 0) {
                    // Single mode reports the pick directly without touching the selection list.
                    listener.onImageAdded(images.get(index));
                } else {
                    preview(index);
                }
            }
        });
        // The adapter must exist before loading, because loadImages ends by notifying it.
        loadImages();
        return grid;
    }

    /** The images the device holds, newest first. */
    void loadImages() {
        // Cleared first so that a second load does not duplicate paths; files no longer on disk
        // are skipped.
        images.clear();
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).exists()) {
                        images.add(path);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** Multi mode: selects or deselects; a selection past the count left is refused with a message. */
    void toggle(String path) {
        if (selected.contains(path)) {
            selected.remove(path);
            listener.onImageDeselected(path);
        } else if (selected.size() >= maxSelectCount - defaultSelectedCount) {
            Toast.makeText(getContext(), R.string.msg_amount_limit, Toast.LENGTH_SHORT).show();
        } else {
            selected.add(path);
            listener.onImageSelected(path);
        }
        // Refreshing also resets a refused check box to unchecked, because getView sets the box
        // from the selection list.
        adapter.notifyDataSetChanged();
    }

    private void preview(int index) {
        ArrayList<ImageItem> items = new ArrayList<>();
        for (String path : images) {
            items.add(new ImageItem(path, selected.contains(path)));
        }
        // The full list goes through the static holder rather than the Intent. The preview
        // receives the start index, the count left and a copy of the selection.
        PreviewHolder.imageItems = items;
        PreViewActivity.start(getContext(), index, maxSelectCount - defaultSelectedCount, new ArrayList<>(selected));
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that can take pictures, nothing happens.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    /** The camera's picture (its "data" bitmap) is saved to a file, which the activity receives. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancel, or missing extras end here with no callback.
        if (requestCode != REQUEST_CAMERA || resultCode != Activity.RESULT_OK || data == null
                || data.getExtras() == null) {
            return;
        }
        // Without an output file, the camera returns only a small bitmap in the "data" extra, and
        // that bitmap is what gets saved.
        Object photo = data.getExtras().get("data");
        if (!(photo instanceof Bitmap)) {
            return;
        }
        // Uses the external cache when available and the internal cache otherwise; each file name
        // carries its millisecond timestamp.
        File dir = getContext().getExternalCacheDir() != null ? getContext().getExternalCacheDir()
                : getContext().getCacheDir();
        File file = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                ((Bitmap) photo).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            // The stream is closed before the Uri is reported, so the listener gets a complete
            // file; on an IOException nothing is reported.
            listener.onCameraImageCaptured(Uri.fromFile(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The preview's check box sends "add"/"del" with the image's "url". */
    private void registerPreviewReceiver() {
        previewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String path = intent.getStringExtra("url");
                // Adds only a path not yet selected and removes only one that is, so a repeated
                // broadcast does not notify the listener twice.
                if ("add".equals(intent.getAction()) && !selected.contains(path)) {
                    selected.add(path);
                    listener.onImageSelected(path);
                } else if ("del".equals(intent.getAction()) && selected.contains(path)) {
                    selected.remove(path);
                    listener.onImageDeselected(path);
                }
                // The adapter is null until onCreateView has run.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("add");
        filter.addAction("del");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(previewReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(previewReceiver);
    }

    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.picture_grid_item, parent, false);
            ImageView image = (ImageView) view.findViewById(R.id.pt_grid_image);
            CheckBox check = (CheckBox) view.findViewById(R.id.pt_grid_check);
            if (showCamera && position == 0) {
                // The camera cell shows the camera drawable and never a check box.
                Glide.with(ImageGridFragment.this).load(R.drawable.dxy_gallery_photo).into(image);
                check.setVisibility(View.GONE);
                return view;
            }
            final String path = images.get(showCamera ? position - 1 : position);
            Glide.with(ImageGridFragment.this).load(new File(path)).into(image);
            // Check boxes appear only in mode 1.
            check.setVisibility(selectCountMode == 1 ? View.VISIBLE : View.GONE);
            // With the listener removed, setting the state on a recycled view fires no
            // checked-change callback.
            check.setOnCheckedChangeListener(null);
            check.setChecked(selected.contains(path));
            // This is a click listener, not a checked-change one, so only a user's tap calls
            // toggle, while setChecked above does not.
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(path);
                }
            });
            return view;
        }
    }
}
