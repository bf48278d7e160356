/*
 * Full-screen image gallery: a black toolbar over a swipeable pager with one fragment per image
 * URL. newIntent stores the URL list and start index as extras. onCreate builds the toolbar,
 * attaches an ImagePagerAdapter and keeps the title's page counter in step with the selected page.
 * Picture fragments close the gallery through onClose, and onDestroy detaches the page listener.
 */
package cn.sylatec.medicinehelper.common.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import cn.sylatec.medicinehelper.common.AppResources;
import cn.sylatec.medicinehelper.common.adapter.ImagePagerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.common.fragment.PictureFragmentFactory;
import cn.sylatec.medicinehelper.common.widgets.HackyViewPager;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import java.util.ArrayList;

public class ViewPictureActivity extends BaseActivity implements PictureFragmentFactory.OnCloseListener {
    private String title = "幻灯展示";
    private HackyViewPager viewPager;

    public static Intent newIntent(Context context, ArrayList<String> imgs, int index, int type) {
        Intent intent = new Intent(context, ViewPictureActivity.class);
        intent.putStringArrayListExtra("img_url", imgs);
        intent.putExtra("index", index);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the value is already set while the base class's onCreate
        // runs; newIntent never puts "portrait", so it stays true unless the caller adds that
        // extra.
        isScreenPortrait = getIntent().getBooleanExtra("portrait", true);
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_view_picture);
        pageName = "view_pic";

        setStatusBar(false, AppResources.ColorIds.black);
        Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.toolbar);
        DrugsToolbarView drugsToolbarView = new DrugsToolbarView(this);
        drugsToolbarView.setTitle(title);
        drugsToolbarView.setTitleTextColor(Color.WHITE);
        drugsToolbarView.setBackIcon(AppResources.DrawableRes.arrow_back_w);
        drugsToolbarView.setToolbarBackgroundDrawable(AppResources.ColorIds.black);
        drugsToolbarView.setUnderlineVisible(false);
        initToolbar(toolbar, drugsToolbarView);

        int index = getIntent().getIntExtra("index", 0);
        final ArrayList<String> imgs = getIntent().getStringArrayListExtra("img_url");
        viewPager = (HackyViewPager) findViewById(AppResources.IdRes.viewpager);
        // Without a URL list the pager gets no adapter and the title keeps no counter.
        if (imgs != null) {
            final int size = imgs.size();
            // The counter is first filled with 1 and the list size, before any page is selected;
            // for 4 images the indicator string gets 1 and 4.
            mDrugsToolbarView.setTitle(title + "(" + getString(AppResources.StringRes.picture_page_indicator, 1, size) + ")");
            ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imgs);
            viewPager.setAdapter(imagePagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int page) {
                    // page is zero-based, so selecting the second of 4 images passes 2 and 4 to
                    // the indicator string.
                    mDrugsToolbarView.setTitle(title + "(" + getString(AppResources.StringRes.picture_page_indicator, page + 1, size) + ")");
                }
            });
            viewPager.setCurrentItem(index);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the page listener that onCreate registered on the pager.
        viewPager.clearOnPageChangeListeners();
    }

    @Override
    public void onClose() {
        this.finish();
    }
}
