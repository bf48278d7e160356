/*
 * Hosts the image grid fragment for picking pictures and returns the picked paths under
 * "select_result" with RESULT_OK, or RESULT_CANCELED on back. onCreate reads the limits from the
 * launching intent, passes them to ImageGridFragment in a bundle and sets up the commit button.
 * The fragment then reports picks through the ImageSelectListener callbacks, which keep
 * selectedImages and the button label in step. A camera capture or an added image ends the screen
 * at once. A local "complete" broadcast, such as the one PreViewActivity sends from its commit
 * button, ends it with the current picks; that receiver is registered at the end of onCreate and
 * removed in onDestroy.
 */
package cn.sylatec.library.picturetool.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.sylatec.library.picturetool.R;
import cn.sylatec.library.picturetool.listener.ImageSelectListener;

import java.util.ArrayList;

public class MultiImageSelectorActivity extends BaseActivity implements
        ImageSelectListener {

    /**
     * Overwritten in onCreate from the "max_select_count" extra, which falls back to 9 when
     * absent.
     */
    private int maxSelectCount = 1;

    // 0: 单选, 1: 多选
    private int selectCountMode = 0;

    /**
     * Count taken from the "default_list" extra in multi mode. It is subtracted from
     * maxSelectCount for the label and added to the list size when deciding whether commit is
     * allowed, but its items are never part of the returned list.
     */
    private int defaultSelectedCount = 0;

    /**
     * Paths picked on this screen. This same list is handed to the grid fragment in the bundle and
     * returned by commitResult.
     */
    private ArrayList<String> selectedImages = new ArrayList<String>();

    private Button commitButton;

    private BroadcastReceiver completeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiimage_selector);

        final Intent intent = getIntent();
        maxSelectCount = intent.getIntExtra("max_select_count", 9);

        // Any limit above 1 switches to multi mode. A limit of 1 or less gives single mode, where
        // the commit button is hidden.
        if (maxSelectCount > 1) {
            selectCountMode = 1;
        } else {
            selectCountMode = 0;
        }
        final boolean isShowCamera = intent.getBooleanExtra(
                "show_camera", true);
        // The extra is read as an int count, and only in multi mode, so single mode keeps 0.
        if (selectCountMode == 1
                && intent.hasExtra("default_list")) {
            defaultSelectedCount = intent.getIntExtra("default_list", 0);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("max_select_count", maxSelectCount);
        bundle.putInt("select_count_mode", selectCountMode);
        bundle.putBoolean("show_camera", isShowCamera);
        // The default count travels to the fragment under the key "max_selected_count", not
        // "default_list".
        bundle.putInt("max_selected_count", defaultSelectedCount);
        bundle.putStringArrayList("default_result", selectedImages);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.image_grid, Fragment.instantiate(this, ImageGridFragment.class.getName(),
                        bundle)).commit();

        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(buttonClickListener);
        // 标题
        final TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText(R.string.pt_select_image_title);

        // 完成按钮
        commitButton = (Button) findViewById(R.id.commit);
        if (selectCountMode == 0) {
            commitButton.setVisibility(View.GONE);
        } else {
            commitButton.setVisibility(View.VISIBLE);
            // selectedImages is still empty here, so the choice rests on defaultSelectedCount
            // alone. With max 9 and 3 defaults the label is formatted with 0 and 6; with no
            // defaults it shows the plain OK text and stays disabled.
            if (defaultSelectedCount + selectedImages.size() <= 0) {
                commitButton.setText(R.string.tip_menu_ok);
                commitButton.setEnabled(false);
            } else {
                commitButton.setText(String.format(getString(R.string.format_selected_count_str),
                        selectedImages.size(), (maxSelectCount - defaultSelectedCount)));
                commitButton.setEnabled(true);
            }
            commitButton.setOnClickListener(buttonClickListener);
        }

        registerCompleteReceiver();
    }

    public View.OnClickListener buttonClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.btn_back) { // 返回按钮，更改Activity返回结果，finish
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else if (id == R.id.commit) {
                // Commit is ignored while neither defaults nor picks exist, and the activity stays open.
                if (selectedImages != null && defaultSelectedCount + selectedImages.size() > 0) {
                    commitResult(selectedImages);
                }
            }
        }

    };

    /**
     * Every path that ends this screen with a result goes through here.
     */
    private void commitResult(ArrayList<String> paths) {
        final Intent data = new Intent();
        data.putStringArrayListExtra("select_result", paths);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void registerCompleteReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        completeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("complete")) {
                    // Unlike the commit button, this check ignores defaultSelectedCount, so a
                    // "complete" broadcast with no picks made here leaves the screen open.
                    if (selectedImages != null && selectedImages.size() > 0) {
                        commitResult(selectedImages);
                    }
                }
            }
        };
        filter.addAction("complete");
        manager.registerReceiver(completeReceiver, filter);
    }

    @Override
    public void onImageAdded(String path) {
        // Adds without the duplicate check of onImageSelected and commits at once, so one call
        // ends the screen.
        selectedImages.add(path);
        commitResult(selectedImages);
    }

    @Override
    public void onImageSelected(String path) {
        // 更新计数
        if (!selectedImages.contains(path)) {
            selectedImages.add(path);
        }
        // The button is enabled once defaults plus picks exceed zero. The label shows picks
        // against the room left after defaults.
        if (defaultSelectedCount + selectedImages.size() > 0) {
            commitButton.setText(String.format(getString(R.string.format_selected_count_str),
                    selectedImages.size(), (maxSelectCount - defaultSelectedCount)));
            if (!commitButton.isEnabled()) {
                commitButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onImageDeselected(String path) {
        // 更新计数
        if (selectedImages.contains(path)) {
            selectedImages.remove(path);
            // Both branches set the same label, so it is refreshed even when the path was not in
            // the list.
            commitButton.setText(String.format(getString(R.string.format_selected_count_str),
                    selectedImages.size(), (maxSelectCount - defaultSelectedCount)));
        } else {
            commitButton.setText(String.format(getString(R.string.format_selected_count_str),
                    selectedImages.size(), (maxSelectCount - defaultSelectedCount)));
        }

        // When defaults and picks both reach zero, the plain OK text and disabled state from
        // onCreate come back. With defaults above zero the button stays enabled.
        if (defaultSelectedCount + selectedImages.size() == 0) {
            commitButton.setText(R.string.tip_menu_ok);
            commitButton.setEnabled(false);
        }
    }

    @Override
    public void onCameraImageCaptured(Uri path) {
        // A null Uri is ignored and the screen stays open. Otherwise the file path of the Uri is
        // appended and the result is committed right away.
        if (path != null) {
            selectedImages.add(path.getPath());

            commitResult(selectedImages);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the registration in onCreate so the receiver does not outlive
        // the screen.
        if (completeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(completeReceiver);
        }
    }
}
