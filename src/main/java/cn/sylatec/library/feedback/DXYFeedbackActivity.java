/*
 * Hosts the feedback screen. It shows the action bar title and passes the optional "welcome"
 * intent extra to a new FeedbackFragment.
 */
package cn.sylatec.library.feedback;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import cn.sylatec.library.feedback.ui.FeedbackFragment;
import cn.sylatec.sso.v2.activity.SSOBaseActivity;

public class DXYFeedbackActivity extends SSOBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(FeedbackResources.layout.activity_feedback);

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayShowTitleEnabled(true);
		}

		String welcome = getIntent().getStringExtra("welcome");


		// After recreation the fragment manager restores the existing fragment. Adding only on a
		// fresh start stops a second copy from being stacked in fragment_content.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(FeedbackResources.id.fragment_content, FeedbackFragment.newInstance(welcome), "FeedbackFragment")
					.commitAllowingStateLoss();
		}
	}
}
