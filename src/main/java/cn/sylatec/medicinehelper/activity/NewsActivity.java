/*
 * Shows the news section as swipeable tabs, titled with R.string.titleNews. A
 * NewsTabsPagerAdapter, built from this activity and the support fragment manager, feeds the
 * pager, and the tab strip is then bound to the pager.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.medicinehelper.R;

public class NewsActivity extends BaseActivity {
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;

    private void initViews(){
        setActionBarTitleRes(R.string.titleNews);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);

        viewPager.setAdapter(new NewsTabsPagerAdapter(this, getSupportFragmentManager()));
        // PagerSlidingTabStrip.setViewPager throws when the pager has no adapter, so this call
        // must follow setAdapter.
        tabStrip.setViewPager(viewPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        initViews();
    }
}
