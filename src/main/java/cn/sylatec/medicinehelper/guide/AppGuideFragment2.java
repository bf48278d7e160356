/*
 * Shows the in-app guide as a swipeable pager of AppGuideFragment pages, with a sliding tab strip
 * whose icons act as page indicators, one page per entry in the titles array. The tab strip is
 * bound to the same pager and entity list, so adding a title adds both an indicator and a page
 * through getCount. Each time the fragment resumes, it stores the current version name in
 * configStore.
 */
package cn.sylatec.medicinehelper.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.CustomTabEntity;
import cn.sylatec.medicinehelper.common.widgets.standard.tablayout.SlidingTabLayout;

import java.util.ArrayList;

/**
 * 功能：应用内引导页
 */

public class AppGuideFragment2 extends BaseFragment {
    public static Fragment newInstance() {
        return new AppGuideFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_app_guide, container, false);
        //init view
        final SlidingTabLayout mSlidingTabLayout= (SlidingTabLayout) rootView.findViewById(R.id.slidingTabLayout);

        //显示icon
        mSlidingTabLayout.setIconVisible(true);
        ViewPager mViewPager=(ViewPager)rootView.findViewById(R.id.viewPager);
        //tab
        final String[] titles = { "","","","" };
        //实例化数据源
        ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
        // One tab entity per title, each with two rectangle drawables for its icon states; the
        // titles are empty, so only the icons show.
        for (String title:titles){
            mTabEntities.add(SlidingTabLayout.createTabEntity(title, R.drawable.shape_rectangle_w8_h2_clr_cccccc, R.drawable.shape_rectangle_w8_h2));
        }
        // Uses the child fragment manager because the pages live inside this fragment; position
        // runs from 0 to titles.length - 1, here 0 to 3.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return AppGuideFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

        });
        mSlidingTabLayout.setViewPager(mViewPager,mTabEntities,true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Written on every resume, so the stored name always matches
        // CommonApplication.versionName, which is the empty string if the lookup failed at
        // startup.
        CommonApplication.configStore.saveVersionName(CommonApplication.versionName);
    }

}
