/*
 * Offers a button that launches subject subscription for a result. When that activity returns
 * RESULT_OK, the subscribed flag is stored in the app preferences, the main tabs screen opens and
 * this screen finishes.
 */
package cn.sylatec.medicinehelper.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;

public class OrderGuideActivity extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordering_guide);
        context = this;
        findViewById(R.id.tv_oder_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 3001 must match the check in onActivityResult.
                startActivityForResult(SubjectSubscribeActivity.newIntentForResult(context, true), 3001);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or any other result leaves the button active, so the user can try
        // again.
        if (3001 == requestCode && Activity.RESULT_OK == resultCode) {
            // The button is disabled before the screen switches, so it cannot start a second
            // subscription.
            findViewById(R.id.tv_oder_now).setEnabled(false);
            findViewById(R.id.tv_oder_now).setClickable(false);
            MyApplication.preferences.setSubjectSubscribed(true);
            startActivity(new Intent(context, MainTabs.class));
            finish();
        }
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, OrderGuideActivity.class);
    }
}
