/*
 * Shows a fixed Q&A layout for the professional edition, with a toolbar whose back item closes the
 * screen and a feedback row that logs an analytics event and opens FeedbackActivity.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

public class ProRelatedQAActivity extends BaseActivity2 {

    /**
     * Explicit intent with no extras; the screen needs no input data.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ProRelatedQAActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_related_aq);

        // Screen key used by the feedback click event.
        pageName = "pro_related_qa";
        initToolbar();

        findViewById(R.id.rl_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged before the feedback screen starts.
                Analytics.track(context, pageName, "click_feedback");
                startActivity(FeedbackActivity.createIntent(context));
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // 10 is passed to ToolbarHelper as it stands; back only finishes this activity.
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.addItem(0, getString(R.string.related_qa));
        super.setToolbar(toolbar, toolbarHelper);
    }


}
