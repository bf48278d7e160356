/*
 * Binds a row of equal-width tabs to a ViewPager. bind rebuilds the tabs from either a list of
 * entities or the adapter's page titles, and registers one page listener so that swipes update the
 * selection; taps move the pager themselves. Each tab's title view and dot are kept in two lists
 * indexed by position, which updateSelection and the dot methods read.
 */
package cn.sylatec.medicinehelper.common.widgets.standard.tablayout;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.sylatec.medicinehelper.common.R;

/**
 * Tab strip of a ViewPager: one tab per page, titled by the adapter's page titles or by tab
 * entities. Tapping a tab turns the pager to its page; the tab of the current page is shown
 * selected. A tab can carry a marker dot (reselectTab shows it, selectTab hides it).
 */
public class DrugsTabLayout extends LinearLayout {

    public interface DrugsTabSelectListener {
        void onTabSelect(int position);
    }

    /**
     * Adds nothing to DrugsTabSelectListener; either type is accepted by setTabSelectListener.
     */
    public interface TabSelectListener extends DrugsTabSelectListener {
    }

    private ViewPager viewPager;
    /**
     * titleViews and dotViews hold one entry per tab, in tab order, and are refilled on every
     * bind.
     */
    private final List<TextView> titleViews = new ArrayList<>();
    private final List<View> dotViews = new ArrayList<>();
    /**
     * Null when the tabs were built from the adapter; icons are drawn only when this is set.
     */
    private List<? extends CustomTabEntity> tabEntities;
    private DrugsTabSelectListener tabSelectListener;
    private boolean titleWithDrawable;
    private int currentTab;
    private boolean smoothScroll = true;

    /**
     * Kept in a field so that the same instance can be removed from the old pager when bind
     * switches pagers.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override public void onPageSelected(int position) {
            updateSelection(position);
        }
    };

    public DrugsTabLayout(Context context) {
        this(context, null);
    }

    public DrugsTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTabSelectListener(DrugsTabSelectListener listener) {
        this.tabSelectListener = listener;
    }

    /**
     * With true, tabs built by setupTabs show their entity's icon left of the title.
     */
    public void setTitleWithDrawable(boolean titleWithDrawable) {
        this.titleWithDrawable = titleWithDrawable;
    }

    /**
     * One tab per page, titled by the adapter's page titles.
     */
    public void setViewPager(ViewPager viewPager) {
        bind(viewPager, null);
    }

    /**
     * One tab per entity, titled (and, with setTitleWithDrawable(true), iconed) by it.
     */
    public void setupTabs(ViewPager viewPager, List<? extends CustomTabEntity> entities) {
        bind(viewPager, entities);
    }

    protected void bind(ViewPager pager, List<? extends CustomTabEntity> entities) {
        // Detaches from the previous pager first; otherwise its page changes would still move this
        // strip's selection.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        tabEntities = entities;
        // The new pager must not be null, since it is used here and below.
        viewPager.addOnPageChangeListener(pageListener);
        removeAllViews();
        titleViews.clear();
        dotViews.clear();
        PagerAdapter adapter = pager.getAdapter();
        // Entities take priority over the adapter. Example: 3 entities with a 5-page adapter give
        // 3 tabs; no entities and no adapter give none.
        int count = entities != null ? entities.size() : (adapter != null ? adapter.getCount() : 0);
        for (int i = 0; i < count; i++) {
            // The adapter is only reached when entities is null, and then count is 0 unless the
            // adapter exists.
            CharSequence title = entities != null ? entities.get(i).getTabTitle() : adapter.getPageTitle(i);
            addTab(i, title);
        }
        // Shows the pager's current page as selected straight after building.
        updateSelection(pager.getCurrentItem());
    }

    private void addTab(final int position, CharSequence title) {
        FrameLayout tab = new FrameLayout(getContext());
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tab.addView(titleView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        View dot = new View(getContext());
        GradientDrawable dotShape = new GradientDrawable();
        dotShape.setShape(GradientDrawable.OVAL);
        dotShape.setColor(ContextCompat.getColor(getContext(), R.color.color_fc7075));
        dot.setBackground(dotShape);
        dot.setVisibility(GONE);
        int dotSize = (int) (6 * getResources().getDisplayMetrics().density);
        tab.addView(dot, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.RIGHT));
        tab.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (viewPager != null) {
                    // Uses the smooth-scroll setting current at the time of the tap, not at the
                    // time of binding.
                    viewPager.setCurrentItem(position, smoothScroll);
                }
                // Selection is updated here as well as through the page listener, and the listener
                // below is called on every tap, including a tap on the tab already selected.
                updateSelection(position);
                if (tabSelectListener != null) {
                    tabSelectListener.onTabSelect(position);
                }
            }
        });
        int height = (int) (44 * getResources().getDisplayMetrics().density);
        // Width 0 with weight 1 gives all tabs equal width; the height is 44 dp.
        addView(tab, new LayoutParams(0, height, 1));
        titleViews.add(titleView);
        dotViews.add(dot);
    }

    /**
     * Stores the position even when it has no tab, and recolours every title: accent for the
     * selected one, grey for the rest.
     */
    private void updateSelection(int position) {
        currentTab = position;
        for (int i = 0; i < titleViews.size(); i++) {
            boolean selected = i == position;
            TextView titleView = titleViews.get(i);
            titleView.setTextColor(ContextCompat.getColor(getContext(),
                    selected ? R.color.colorAccent : R.color.color_666666));
            // setTitleWithDrawable takes effect only at the next call here, so it must be set
            // before setupTabs or before a page change to show icons.
            if (titleWithDrawable && tabEntities != null) {
                CustomTabEntity entity = tabEntities.get(i);
                int icon = selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon();
                // An icon id of 0 leaves the title without a left drawable.
                titleView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                titleView.setCompoundDrawablePadding((int) (4 * getResources().getDisplayMetrics().density));
            }
        }
    }

    /**
     * Read at tap time, so a change applies to the next tap.
     */
    protected void setSmoothScroll(boolean smoothScroll) {
        this.smoothScroll = smoothScroll;
    }

    /**
     * Last position passed to updateSelection, from a tap, a swipe or a bind.
     */
    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Shows the marker dot on the tab.
     */
    public void reselectTab(int position) {
        // Positions outside the built tabs are ignored.
        if (position >= 0 && position < dotViews.size()) {
            dotViews.get(position).setVisibility(VISIBLE);
        }
    }

    /**
     * Hides the marker dot of the tab.
     */
    public void selectTab(int position) {
        // The same bounds check as reselectTab, so a bad position is a no-op.
        if (position >= 0 && position < dotViews.size()) {
            dotViews.get(position).setVisibility(GONE);
        }
    }
}
