/*
 * Shows the swipe-back guide layout and turns off the application-wide swipeBackHelper on
 * creation; nothing in this class turns it back on.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;

public class SwipeBackGuideActivity extends BaseActivity2 {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipeback_guide);
        MyApplication.swipeBackHelper.setEnabled(false);
    }


}
