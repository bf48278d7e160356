/*
 * Hosts the feedback conversation screen: a toolbar with a back action, plus a feedback fragment
 * built from the "conversation_id" intent extra and added to fl_content. On creation it also
 * merges the app's user id into the feedback agent's contact map and pushes that user info on a
 * background thread. Page-start and page-end analytics events are paired in onResume and onPause
 * under one fixed page name.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class ConversationActivity extends BaseActivity2 {

    /**
     * Kept in a field so onNewIntent reaches the same fragment instance that onCreate added.
     */
    private com.umeng.fb.d.a_2 feedbackFragment;
    private String pageName;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        activity = this;
        pageName = "feedback";
        initWindow();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override protected void onNavigationClick() {
                ConversationActivity.this.finish();
            }
        };
        toolbarHelper.setTitle(0, getString(R.string.feedback));
        super.setupToolbar(toolbar, toolbarHelper);

        // getStringExtra yields null when the launch intent carries no "conversation_id".
        feedbackFragment = com.umeng.fb.d.a_2
                .a(getIntent().getStringExtra("conversation_id"));
        getSupportFragmentManager().beginTransaction().add(R.id.fl_content, feedbackFragment)
                .commit();
        syncUserInfo();
    }

    /**
     * Reuses any stored user info and contact map so other contact entries survive; only the "dxy"
     * entry is overwritten with the current user id.
     */
    private void syncUserInfo() {
        final com.umeng.fb.FeedbackAgent fbService = new com.umeng.fb.FeedbackAgent(this);
        UserInfo userInfo = fbService.getUserInfo();

        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        Map<String, String> contacts = userInfo.getContact();

        if (contacts == null) {
            contacts = new HashMap<>();
        }
        contacts.put("dxy", MyApplication.getInstance().getUserId());
        userInfo.setContact(contacts);

        fbService.setUserInfo(userInfo);
        // setUserInfo runs first so the merged contacts are what gets updated; the update itself
        // runs on a separate thread so onCreate does not wait on it.
        new Thread(new Runnable() {
            @Override public void run() {
                fbService.updateUserInfo();
            }
        }).start();
    }

    @Override protected void onNewIntent(Intent intent) {
        feedbackFragment.a();
    }

    @Override protected void onResume() {
        super.onResume();
        // Uses the same pageName as onPageEnd in onPause, so each visible period is recorded as
        // one matched page visit.
        AnalyticsUtil.onPageStart(this, pageName);
    }

    @Override protected void onPause() {
        super.onPause();
        AnalyticsUtil.onPageEnd(this, pageName);
    }
}
