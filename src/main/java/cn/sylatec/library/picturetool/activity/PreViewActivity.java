/*
 * Pager preview of a list of images that lets the user tick or untick each one against a maximum.
 * The images come from the static PreviewHolder, while the start position, the limit and the
 * already selected paths come from the intent built by start. Each tick change updates the local
 * selected list and the commit label, then sends a local "add" or "del" broadcast with the image
 * path. Commit sends "complete" and finishes. Every programmatic checkbox change goes through
 * setCheckedSilently, so only user taps reach checkedChangeListener.
 */
package cn.sylatec.library.picturetool.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.sylatec.library.picturetool.PreviewHolder;
import cn.sylatec.library.picturetool.R;
import cn.sylatec.library.picturetool.adapter.PreviewPagerAdapter;
import cn.sylatec.library.picturetool.model.ImageItem;
import cn.sylatec.medicinehelper.common.widgets.HackyViewPager;

import java.util.ArrayList;

/**
 * @description: 图片预览界面
 */
public class PreViewActivity extends BaseActivity {


    private HackyViewPager viewPager;

    private ArrayList<ImageItem> previewImages;

    private CheckBox selectCheckBox;

    private TextView pageIndicator;

    private Button commitButton;

    /**
     * Paths currently ticked, read from the "selected_image_list" extra. It must be non-null,
     * since onCreate reads its size for the label.
     */
    private ArrayList<String> selectedImages;

    /**
     * Index of the page shown. onPageSelected keeps it current so checkedChangeListener knows
     * which image a tap refers to.
     */
    private int currentPosition;

    private PreviewPagerAdapter pagerAdapter;

    /**
     * Maximum number of ticked paths, from the "total" extra. It has no default, so a missing
     * extra gives 0 and every tick is refused.
     */
    private int totalCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_activity_preview);

        Bundle bundle = getIntent().getExtras();

        currentPosition = bundle.getInt("position", 0);
        // The list comes from the static PreviewHolder, not the intent. It must be set before
        // start and must not be empty. onDestroy sets it to null when the screen finishes, so each
        // launch needs it assigned again; a recreated screen (after rotation) still reads it.
        previewImages = PreviewHolder.imageItems;
        totalCount = bundle.getInt("total");
        selectedImages = bundle.getStringArrayList("selected_image_list");

        final int pageCount = previewImages.size();
        pageIndicator = (TextView) findViewById(R.id.pt_view_pictures_current_page);
        selectCheckBox = (CheckBox) findViewById(R.id.pt_cb_pre_selected);
        viewPager = (HackyViewPager) findViewById(R.id.pt_viewpager);

        // The indicator and checkbox start from the first image. If the start position is not 0,
        // setCurrentItem below fires onPageSelected, which resets both for that page.
        pageIndicator.setText("(1/" + pageCount + ")");
        ImageItem item = previewImages.get(0);
        setCheckedSilently(selectCheckBox, item.selected);

        pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(), previewImages);

        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one attached to the pager.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;

                ImageItem imageItem = previewImages.get(position);
                pageIndicator.setText("(" + (position + 1) + "/" + pageCount + ")");

                // A non-empty selected list decides the tick by path. Only when it is empty does
                // the item's own selected flag decide.
                if (selectedImages != null && selectedImages.size() > 0) {
                    boolean isSelected = selectedImages.contains(imageItem.path);
                    setCheckedSilently(selectCheckBox, isSelected);
                } else {
                    if (imageItem.selected) {
                        setCheckedSilently(selectCheckBox, true);
                    } else {
                        setCheckedSilently(selectCheckBox, false);
                    }
                }
            }

        });
        // The listener is added first so this jump reaches onPageSelected. ViewPager reports it
        // only when the index changes, so position 0 keeps the state set from the first image.
        viewPager.setCurrentItem(currentPosition);
        findViewById(R.id.btn_back).setOnClickListener(clickListener);

        // 标题
        final TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText(R.string.preview);

        // 完成按钮
        commitButton = (Button) findViewById(R.id.commit);
        // The label shows the selected count against totalCount, for example 2 of 9.
        commitButton.setText(String.format(getString(R.string.format_selected_count_str),
                selectedImages.size(), totalCount));
        commitButton.setOnClickListener(clickListener);

        selectCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The image comes from currentPosition, since the listener only receives the checkbox.
            ImageItem image = previewImages.get(currentPosition);

            // Only new ticks are limited. With totalCount 3 and three paths selected, ticking a
            // fourth shows a toast, unticks silently and returns before any broadcast. Unticking
            // always passes.
            if (isChecked && selectedImages.size() >= totalCount) {
                Toast.makeText(PreViewActivity.this, R.string.msg_amount_limit, Toast.LENGTH_SHORT)
                        .show();
                setCheckedSilently(buttonView, false);
                return;
            } else {
                // Membership, not isChecked, decides whether the path is added or removed, so the
                // list toggles on each user change.
                if (selectedImages.contains(image.path)) {
                    selectedImages.remove(image.path);
                } else {
                    selectedImages.add(image.path);
                }

                // The button is shown and its label rebuilt. Zero picks give the plain OK text and
                // disable it.
                commitButton.setVisibility(View.VISIBLE);
                if (selectedImages.size() <= 0) {
                    commitButton.setText(R.string.tip_menu_ok);
                    commitButton.setEnabled(false);
                } else {
                    commitButton.setText(String.format(getString(R.string.format_selected_count_str),
                            selectedImages.size(), totalCount));
                    commitButton.setEnabled(true);
                }
            }

            // Reports the change to other screens: action "add" for a tick and "del" for an
            // untick, with the path under "url".
            Intent intent = new Intent();
            intent.setAction(isChecked ? "add" : "del");
            intent.putExtra("url", image.path);
            LocalBroadcastManager.getInstance(PreViewActivity.this)
                    .sendBroadcast(intent);
        }
    };

    private void setCheckedSilently(CompoundButton checkBox, boolean checked) {
        // Without detaching, setChecked would run checkedChangeListener, toggling the path in
        // selectedImages and sending a broadcast for a change the user did not make.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.btn_back) { // 返回按钮，finish
                finish();
            } else if (id == R.id.commit) {
                // MultiImageSelectorActivity's receiver commits on this "complete" broadcast. This
                // screen only finishes, without setting a result of its own.
                Intent intent = new Intent();
                intent.setAction("complete");
                LocalBroadcastManager.getInstance(PreViewActivity.this)
                        .sendBroadcast(intent);
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            PreviewHolder.imageItems = null;
        }
    }

    /**
     * The keys written here are the ones onCreate reads. The image list itself is not passed and
     * goes through PreviewHolder instead.
     */
    public static void start(Context context, int index, int maxCount, ArrayList<String> currentSelectImagePaths) {
        Intent preViewIntent = new Intent(context, PreViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("position", index);
        bundle.putInt("total", maxCount);
        bundle.putStringArrayList("selected_image_list", currentSelectImagePaths);
        preViewIntent.putExtras(bundle);
        context.startActivity(preViewIntent);
    }
}
