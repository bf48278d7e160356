/*
 * Shows the lab-report helper as swipeable tabs. A LaboratoryPagerAdapter, built from this
 * activity and the support fragment manager, feeds the ViewPager, which opens on the first page.
 * The tab strip is then bound to the pager.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.medicinehelper.R;

/**
 * 化验单助手 
 */
public class LaboratoryActivity extends BaseActivity {
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabs);
		viewPager = (ViewPager) findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        
        LaboratoryPagerAdapter adapter = new LaboratoryPagerAdapter(this,
                getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // PagerSlidingTabStrip.setViewPager throws when the pager has no adapter, so this call
        // must follow setAdapter.
        tabStrip.setViewPager(viewPager);
	}
}
