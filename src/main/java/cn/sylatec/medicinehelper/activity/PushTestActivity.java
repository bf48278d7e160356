/*
 * A test screen whose eight labels each send a simulated push. onCreate points every label at this
 * activity's onClick. onClick builds an extra map with a MESSAGE_TYPE code and, for most labels,
 * an ID. It passes that map with a fixed title to PushDispatcher.sendPush and then closes the
 * screen, so the same dispatch path a real notification click takes can be tried by hand.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;
import android.view.View;

import cn.sylatec.library.upush.PushDispatcher;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于测试Push 跳转 Activity
 */
public class PushTestActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_test);

        findViewById(R.id.tv_drug).setOnClickListener(this);
        findViewById(R.id.tv_disease).setOnClickListener(this);
        findViewById(R.id.tv_guide).setOnClickListener(this);
        findViewById(R.id.tv_info).setOnClickListener(this);
        findViewById(R.id.tv_message).setOnClickListener(this);
        findViewById(R.id.tv_path).setOnClickListener(this);
        findViewById(R.id.tv_topic).setOnClickListener(this);
        findViewById(R.id.tv_pro).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A new map is built on each tap; tv_disease is registered but has no case below, so
        // tapping it sends an empty map.
        Map<String, String> extra = new HashMap<>();

        switch (v.getId()) {
            case R.id.tv_drug:
                extra.put("MESSAGE_TYPE", "3");
                extra.put("ID", "91610");
                break;
            case R.id.tv_guide:
                extra.put("MESSAGE_TYPE", "4");
                extra.put("ID", "2747");
                break;
            case R.id.tv_info:
                extra.put("MESSAGE_TYPE", "1");
                extra.put("ID", "2747");
                break;
            case R.id.tv_message:
                extra.put("MESSAGE_TYPE", "10");
                extra.put("ID", "2747");
                break;
            case R.id.tv_path:
                extra.put("MESSAGE_TYPE", "5");
                extra.put("ID", "393");
                break;
            case R.id.tv_topic:
                extra.put("MESSAGE_TYPE", "11");
                extra.put("ID", "2618603");
                break;
            // This is the one case that sets no ID, so the dispatcher gets only the type code.
            case R.id.tv_pro:
                extra.put("MESSAGE_TYPE", "13");
                break;
        }

        // Dispatch runs for every registered label, whether or not a case above matched.
        PushDispatcher.sendPush(this, "title", extra);

        // Finishing after each tap means every test push starts from a fresh visit to this screen.
        finish();
    }
}
