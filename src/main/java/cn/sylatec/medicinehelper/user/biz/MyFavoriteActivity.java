/*
 * Shows the user's favorites as five pager tabs under a tab layout, with a toolbar text button
 * that opens a popup for choosing one of two sort modes, stored in sortType as 17 (time) or 18
 * (the second option). Each time a page becomes primary and implements SortListener, it becomes
 * sortListener and is sent the current mode; a later choice in the popup is sent to that same
 * listener. onCreate must call initViews before initSortPopup, because initSortPopup posts work
 * onto tabLayout and fills the view fields that updateSortViews uses.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.DrugsTabLayout;
import cn.sylatec.medicinehelper.user.R2;

public class MyFavoriteActivity extends BaseSwipeBackActivity {

    private DrugsTabLayout tabLayout;
    private View anchorView;
    private PopupWindow sortPopup;
    /**
     * Sort mode: 17 sorts by time and 18 selects the second option; these are the only two values
     * ever assigned, and the screen starts on time sort.
     */
    private int sortType = 17;
    /**
     * Set by the adapter's setPrimaryItem and null until then; it is not cleared, so it keeps the
     * last listener page even after a page that is not a listener becomes primary.
     */
    private SortListener sortListener;
    /** 排序控件 - 时间排序  */
    private TextView sortByTimeText;
    private ImageView sortByTimeIcon;
    /** 排序控件 - 热度排序  */
    private TextView sortByHotText;
    private ImageView sortByHotIcon;


    /** 切换排序  */
    public interface SortListener {
        void onSortChanged(int sortType);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.layout.activity_tablayout);
        // Assigned before any listener can run, because the analytics events read pageName.
        pageName = "my_favorite";

        // The order matters: initSortPopup calls tabLayout.post, so initViews must have already
        // looked up tabLayout.
        setupToolbar();
        initViews();
        initSortPopup();
    }

    private void initViews() {
        anchorView = findViewById(R2.id.myFavoriteLayout);
        tabLayout = findViewById(R2.id.tbl);
        ViewPager pager = findViewById(R2.id.pager);
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        // Each selected page sends its own analytics event; position 3 has no case and sends
        // nothing.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        AnalyticsUtils.trackEvent(mContext, pageName, "click_favorite_news");
                        break;
                    case 1:
                        AnalyticsUtils.trackEvent(mContext, pageName, "click_favorite_drug");
                        break;
                    case 2:
                        AnalyticsUtils.trackEvent(mContext, pageName, "click_favorite_guide");
                        break;
                    case 4:
                        AnalyticsUtils.trackEvent(mContext, pageName, "click_favorite_pathway");
                        break;
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageScrollStateChanged(int state) {  }
        });
        tabLayout.setViewPager(pager);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R2.id.toolbar);
        // The text set below is the same text that setPrimaryItem later clears or restores for
        // each page.
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext, DrugsToolbarView.ToolbarButton.TEXT);
        toolbarView.setTitle(getString(R2.string.my_favorite));
        toolbarView.setToolbarText("排序");
        initToolbar(toolbar, toolbarView);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        // The base class handles the click first, and only the right text target opens the sort
        // popup.
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            showSortPopup();
        }
    }

    private void showSortPopup() {
        // Guards against a call before initSortPopup has created the popup.
        if (sortPopup != null) {
            // Refreshes the highlight first, so the popup always shows the current sortType.
            updateSortViews();
            sortPopup.showAtLocation(anchorView, Gravity.TOP, 0, 0);
        }
    }

    private void updateSortViews() {
        // Any value other than 17 highlights the second option: the chosen row gets the accent
        // color, bold text and a visible icon, and the other row is reset.
        boolean sortTime = sortType == 17;
        if (sortTime) {
            sortByTimeText.setTextColor(getResources().getColor(R2.color.colorAccent));
            sortByTimeText.setTypeface(null, Typeface.BOLD);
            sortByTimeIcon.setVisibility(View.VISIBLE);
            sortByHotText.setTextColor(getResources().getColor(R2.color.color_333333));
            sortByHotText.setTypeface(null, Typeface.NORMAL);
            sortByHotIcon.setVisibility(View.GONE);
        } else {
            sortByTimeText.setTextColor(getResources().getColor(R2.color.color_333333));
            sortByTimeText.setTypeface(null, Typeface.NORMAL);
            sortByTimeIcon.setVisibility(View.GONE);
            sortByHotText.setTextColor(getResources().getColor(R2.color.colorAccent));
            sortByHotText.setTypeface(null, Typeface.BOLD);
            sortByHotIcon.setVisibility(View.VISIBLE);
        }
    }

    /** 切换排序条件  */
    private void setSortType(int position) {
        // Maps a popup row to a mode, so 0 gives 17 and any other value gives 18. For example,
        // setSortType(1) sets 18 and calls onSortChanged(18) if a listener exists.
        sortType = position == 0 ? 17 : 18;
        if (sortListener != null) {
            sortListener.onSortChanged(sortType);
        }
    }

    private void initSortPopup() {
        View menuView = View.inflate(this, R2.layout.layout_pop_menu_sort, null);
        View toolbarMask = menuView.findViewById(R2.id.fl_toolbar_mask);
        // The popup is full width with a wrapped height; being outside-touchable and focusable
        // lets a touch outside it or the back key dismiss it.
        sortPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sortPopup.setOutsideTouchable(true);
        sortPopup.setFocusable(true);

        sortByTimeText = menuView.findViewById(R2.id.tv_sort_by_time);
        sortByTimeIcon = menuView.findViewById(R2.id.iv_sort_by_time);
        sortByHotText = menuView.findViewById(R2.id.tv_sort_by_hot);
        sortByHotIcon = menuView.findViewById(R2.id.iv_sort_by_hot);
        // Relabels the second row at runtime; the layout's own text is replaced.
        sortByHotText.setText("分类排序");

        View maskView = menuView.findViewById(R2.id.mask);
        // The content mask and the toolbar mask both close the popup and leave the sort mode
        // unchanged.
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortPopup.dismiss();
            }
        });
        toolbarMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortPopup.dismiss();
            }
        });

        menuView.findViewById(R2.id.rl_sort_by_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is told only when the mode actually changes; picking the current
                // row just closes the popup. setSortType writes the same value again from the row
                // position.
                if (sortType != 17) {
                    sortType = 17;
                    setSortType(0);
                }
                sortPopup.dismiss();
                updateSortViews();
            }
        });
        menuView.findViewById(R2.id.rl_sort_by_hot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortType != 18) {
                    sortType = 18;
                    setSortType(1);
                }
                sortPopup.dismiss();
                updateSortViews();
            }
        });
        // Posted so it runs after layout, once getBottom() holds a measured value; if the tab
        // bottom is 300 px, the toolbar mask becomes 300 px tall.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams paramsMask = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        tabLayout.getBottom());
                toolbarMask.setLayoutParams(paramsMask);
            }
        });
    }

    /**
     * Lets outside code read the current mode, 17 or 18.
     */
    public int getSortType() {
        return sortType;
    }

    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The length of this array sets getCount, so getItem must handle positions 0 to 4.
         */
        private final String[] titles = {"用药经验", "药物收藏", "指南收藏", "感染用药", "临床路径"};

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 1, 2 and 4 reuse the list fragment with arguments 1, 2 and 3, while 0 and
            // 3 use their own classes; any other position returns null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new FavorNewsFragment();
                    break;
                case 1:
                    fragment = FavoriteListFragment.newInstance(1);
                    break;
                case 2:
                    fragment = FavoriteListFragment.newInstance(2);
                    break;
                case 3:
                    fragment = FavoriteFragment.newInstance();
                    break;
                case 4:
                    fragment = FavoriteListFragment.newInstance(3);
                    break;
            }
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // 设置排序监听
            if (object instanceof SortListener) {
                sortListener = (SortListener) object;
                sortListener.onSortChanged(sortType);
            }
            if (mDrugsToolbarView != null) {
                // Pages 0 and 3 show empty toolbar text in place of "排序"; every other page shows
                // the label.
                boolean invisible = (position == 0 || position == 3);
                mDrugsToolbarView.setToolbarText(invisible ? "" : "排序");
            }
        }
    }
}
