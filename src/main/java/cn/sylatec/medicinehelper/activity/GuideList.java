/*
 * Shows a guide list screen. onCreate reads an optional title and class id from the launching
 * intent's extras, puts the title in a toolbar whose back button finishes the screen, and places a
 * GuideFragment for that id in R.id.fl_guide_list. Page time is reported to AnalyticsUtil between
 * resume and pause.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.fragment.GuideFragment;
import cn.sylatec.medicinehelper.listener.OnDrawerActionListener;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

/**
 * Guide List
 */
public class GuideList extends BaseActivity2 implements OnDrawerActionListener {

    private String pageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_list);
        pageName = "guide_list";

        String title = null;
        // -1 is kept only when the intent has no extras at all. If extras exist but lack "id",
        // Bundle.getLong returns 0 instead.
        long classId = -1;

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("title");
            classId = bundle.getLong("id");
        }
        // A missing or empty title becomes "", so the toolbar never receives null.
        if (TextUtils.isEmpty(title)) {
            title = "";
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        final ToolbarHelper helper;
        helper = new ToolbarHelper(this, 10) {

            @Override
            protected void onBackClick() {
                GuideList.this.finish();
            }

        };

        helper.setText(0, title);
        super.setupToolbar(toolbar, helper);

        FragmentUtil.replace(this, R.id.fl_guide_list, GuideFragment.newInstance(classId));
    }

    @Override
    protected void onResume() {
        // Page time is counted from each resume until the next pause.
        super.onResume();
        AnalyticsUtil.onPageStart(this, pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the page span that onResume opened under the same pageName, so each visible
        // stretch is counted once.
        AnalyticsUtil.onPageEnd(this, pageName);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

}
