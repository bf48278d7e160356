package cn.sylatec.medicinehelper.common.widgets.standard.tablayout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.List;

/**
 * Tab strip whose tabs can show an icon beside their title (setIconVisible), built from tab
 * entities.
 */
public class SlidingTabLayout extends DrugsTabLayout {

    public SlidingTabLayout(Context context) {
        super(context);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static CustomTabEntity createTabEntity(String title, int icon) {
        return createTabEntity(title, icon, icon);
    }

    public static CustomTabEntity createTabEntity(final String title, final int unselectedIcon, final int selectedIcon) {
        return new CustomTabEntity() {
            @Override public String getTabTitle() {
                return title;
            }

            @Override public int getTabSelectedIcon() {
                return selectedIcon;
            }

            @Override public int getTabUnselectedIcon() {
                return unselectedIcon;
            }
        };
    }

    public void setIconVisible(boolean visible) {
        setTitleWithDrawable(visible);
    }

    /**
     * As setupTabs; the pager turns to a tapped tab's page with smoothScroll as given.
     */
    public void setViewPager(ViewPager viewPager, List<? extends CustomTabEntity> entities, boolean smoothScroll) {
        setSmoothScroll(smoothScroll);
        setupTabs(viewPager, entities);
    }
}
