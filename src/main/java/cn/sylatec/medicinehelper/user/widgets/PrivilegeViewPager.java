/*
 * Shows a two-page swipeable panel of privilege entries with a row of dots under it. Construction
 * inflates the pager layout, builds both page views, adds one dot per page, attaches an adapter
 * that serves the prebuilt pages, and wires clicks on the nine entries. Every entry click goes to
 * a single PrivilegeClickListener, which gets the clicked view and can tell entries apart by its
 * id. The page-change listener keeps only the dot of the selected page highlighted.
 */
package cn.sylatec.medicinehelper.user.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.user.R2;

import java.util.ArrayList;
import java.util.List;

public class PrivilegeViewPager extends FrameLayout implements View.OnClickListener {

    private ViewPager viewPager;
    private LinearLayout dotsContainer;
    private LinearLayout firstPage;
    private LinearLayout secondPage;
    private RelativeLayout cycleDotsLayout;

    /**
     * Holds one dot per entry in pages, in the same order, so the selected pager position is also
     * the index of its dot.
     */
    private List<ImageView> dotViews = new ArrayList<>();
    /**
     * Holds the page views, built once in initView and reused by the adapter rather than
     * recreated.
     */
    private List<LinearLayout> pages = new ArrayList<>();

    public PrivilegeViewPager(Context context) {
        this(context, null);
    }

    public PrivilegeViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PrivilegeViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Order matters: pages must be filled before initDots counts them, and the page views must
     * exist before bindPrivilegeClicks looks up their entries.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R2.Layout.layout_privilege_pager, this, true);
        viewPager = findViewById(R2.Id.vp_cycle);
        dotsContainer = findViewById(R2.Id.ll_cycle_dots);
        cycleDotsLayout = findViewById(R2.Id.rl_cycle_dots);
        firstPage = new FirstPage(getContext());
        secondPage = new SecondPage(getContext());
        pages.add(firstPage);
        pages.add(secondPage);
        initDots();
        bindPrivilegeClicks();
    }

    private void initDots() {
        // Sets the spacing on each side of a dot to 3dp, converted to pixels for the screen
        // density.
        int margin = DensityUtil.dp2px(getContext(), 3.0F);
        for (int i = 0; i < pages.size(); i++) {
            ImageView dotView = new ImageView(getContext());
            dotView.setImageResource(R2.Drawable2.dot_unselected);
            // This padding is given in raw pixels, not dp.
            dotView.setPadding(10, 0, 10, 0);
            dotViews.add(dotView);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = margin;
            params.rightMargin = margin;
            dotsContainer.addView(dotView, params);
        }
        // The pager opens on position 0, so the first dot starts selected; pages always holds two
        // views here, so index 0 exists.
        dotViews.get(0).setImageResource(R2.Drawable2.dot_selected);
        // The adapter is attached only after the dots exist, because onPageSelected reads
        // dotViews.
        initViewPager();
    }

    private void initViewPager() {
        PrivilegePagerAdapter adapter = new PrivilegePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (dotViews == null || dotViews.size() <= 0) {
                    return;
                }
                int dotCount = dotViews.size();
                // Highlights the dot at the selected position and resets all the others, e.g.
                // selecting position 1 leaves dot 0 unselected and dot 1 selected.
                for (int i = 0; i < dotCount; i++) {
                    if (i == position) {
                        dotViews.get(i).setImageResource(R2.Drawable2.dot_selected);
                    } else {
                        dotViews.get(i).setImageResource(R2.Drawable2.dot_unselected);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
    }

    private void bindPrivilegeClicks() {
        // Sends clicks from all nine entries to this view's onClick; entries 1 to 6 are on the
        // first page and 7 to 9 on the second.
        firstPage.findViewById(R2.Id.tv_privilege_1).setOnClickListener(this);
        firstPage.findViewById(R2.Id.tv_privilege_2).setOnClickListener(this);
        firstPage.findViewById(R2.Id.tv_privilege_3).setOnClickListener(this);
        firstPage.findViewById(R2.Id.tv_privilege_4).setOnClickListener(this);
        firstPage.findViewById(R2.Id.tv_privilege_5).setOnClickListener(this);
        firstPage.findViewById(R2.Id.tv_privilege_6).setOnClickListener(this);
        secondPage.findViewById(R2.Id.tv_privilege_7).setOnClickListener(this);
        secondPage.findViewById(R2.Id.tv_privilege_8).setOnClickListener(this);
        secondPage.findViewById(R2.Id.tv_privilege_9).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks made before a listener is set are ignored.
        if (privilegeClickListener != null) {
            privilegeClickListener.onPrivilegeClick(v);
        }
    }

    private PrivilegeClickListener privilegeClickListener;

    /**
     * Passing null stops clicks from being forwarded.
     */
    public void setPrivilegeClickListener(PrivilegeClickListener privilegeClickListener) {
        this.privilegeClickListener = privilegeClickListener;
    }

    public interface PrivilegeClickListener {
        void onPrivilegeClick(View view);
    }

    private class PrivilegePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt page itself and returns it as the key, which isViewFromObject then
            // compares by identity.
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,  Object object) {
            // Removes the page from the container but keeps it in pages, so it can be added again
            // when the user swipes back.
            container.removeView(pages.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * First pager page, inflated from its own layout that holds entries 1 to 6.
     */
    private class FirstPage extends LinearLayout {

        public FirstPage(Context context) {
            super(context);
            initLayout();
        }

        private void initLayout() {
            LayoutInflater.from(getContext()).inflate(R2.Layout.layout_privilege_pager1, this, true);
        }
    }

    /**
     * Second pager page, inflated from its own layout that holds entries 7 to 9.
     */
    private class SecondPage extends LinearLayout {

        public SecondPage(Context context) {
            super(context);
            initLayout();
        }

        private void initLayout() {
            LayoutInflater.from(getContext()).inflate(R2.Layout.layout_privilege_pager2, this, true);
        }
    }
}
