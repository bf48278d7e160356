/*
 * Shows three welcome images as swipeable pages, with a circle indicator that follows the pager's
 * current page.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.common.component.CirclePageIndicator;
import cn.sylatec.medicinehelper.R;

public class WelcomeActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The array order is the page order; adding an image here adds a page.
        int[] welcomes = {R.drawable.welcome_1, R.drawable.welcome_2, R.drawable.welcome_3};
        pager.setAdapter(new WelcomePagerAdapter(this, getSupportFragmentManager(), welcomes));
        // The indicator is attached after the adapter is set, so it sees the full page count.
        mIndicator.setViewPager(pager);
    }
}
