/*
 * Asks the user to link a WeChat account and then sends them to the screen named by the
 * "we_chat_bind_action_name" extra. The bind button starts SSOActivity with bind_wechat as request
 * 4001, and any result closes this screen. Cancel, the back key and routeByAction each map the
 * action name to a next screen. Cancel and routeByAction tag that screen with wechat_bind and a
 * wechat_bind_result of 0 or 1024.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.sso.v2.activity.SSOActivity;

public class WeChatBindActivity extends BaseBackActivity implements View.OnClickListener {

    private String actionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_bind);

        context = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.color_284d86));
        }

        actionName = getIntent().getStringExtra("we_chat_bind_action_name");

        // A null action becomes an empty string, so the string switches below fall to default
        // instead of throwing on null.
        actionName = TextUtils.isEmpty(actionName) ? "" : actionName;

        findViewById(R.id.wechat_bind_exec).setOnClickListener(this);
        findViewById(R.id.wechat_bind_cancel).setOnClickListener(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the back key's down event is consumed; every other event, including the matching
        // up, goes to normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // launchMainOrBind finished the unpack screen after starting this one, so for
            // BIND_LAUNCHER the main tabs are opened here before closing.
            if ("BIND_LAUNCHER".equals(actionName)) startActivity(new Intent(this, MainTabs.class));

            finish();
            return true;
        } else return super.dispatchKeyEvent(event);
    }

    /**
     * Maps the action to the next screen with wechat_bind_result 1024. BIND_LOGIN only closes this
     * screen, and an unknown action opens nothing.
     */
    @Override
    protected void routeByAction() {
        Intent intent = null;
        switch (actionName) {
            case "BIND_LAUNCHER":
                intent = new Intent(this, MainTabs.class);
                break;
            case "BIND_NEWS":
                intent = new Intent(this, ArticleDetailActivity.class);
                break;
            case "BIND_ACTIVE_BUY":
                intent = new Intent(this, ActivationCodeActivity.class);
                break;
            case "BIND_DATA_UPDATE":
                intent = DataUpdateActivity.createIntent(this);
                break;
            case "BIND_LOGIN":
                break;
            default:
                finish();
                break;
        }
        if (intent != null) {
            intent.putExtra("wechat_bind",true);
            intent.putExtra("wechat_bind_result", 1024);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.wechat_bind_exec:
                intent = new Intent(context, SSOActivity.class);
                intent.putExtra("bind_wechat",true);
                startActivityForResult(intent, 4001);
                break;
            case R.id.wechat_bind_cancel:
                // The same mapping applies on cancel with result 0, except that BIND_NEWS opens
                // nothing and BIND_DATA_UPDATE builds its intent directly rather than through
                // createIntent.
                switch (actionName) {
                    case "BIND_LAUNCHER":
                        intent = new Intent(context, MainTabs.class);
                        break;
                    case "BIND_NEWS":
                        break;
                    case "BIND_ACTIVE_BUY":
                        intent = new Intent(context, ActivationCodeActivity.class);
                        break;
                    case "BIND_DATA_UPDATE":
                        intent = new Intent(context, DataUpdateActivity.class);
                        break;
                    case "BIND_LOGIN":
                        break;
                    default:
                        finish();
                        break;
                }
                if (intent != null) {
                    intent.putExtra("wechat_bind",true);
                    intent.putExtra("wechat_bind_result", 0);
                    startActivity(intent);
                }
                finish();
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 4001 closes this screen; only 30000 and 40000 show a toast first.
        if (requestCode == 4001) {
            switch (resultCode) {
                case 30000:
                    ToastUtil.show(context,"微信绑定成功");
                    break;
                case 40000:
                    ToastUtil.show(context,"微信绑定失败");
                    break;

            }
            finish();
        }
    }
}
