/*
 * Shows a guide that offers to bind a WeChat account, then routes the user onward according to the
 * action name in the launching intent. The bind button calls SSOLoginActivity.bindWeChat, and the
 * outcome comes back later as a sticky WeChatBindEvent: result 0 runs openNextPage, and result 1
 * closes the screen. Cancel and back also close it, with cancel first opening a target page marked
 * with result 0. The actionName field is read once in onCreate and steers every exit path.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.activity.MainActivity;
import cn.sylatec.medicinehelper.biz.news.ArticleDetailActivity;
import cn.sylatec.medicinehelper.util.HtmlUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;
import cn.sylatec.sso.v2.event.WeChatBindEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WeChatBindActivity extends BaseActivity2 implements View.OnClickListener {

    private String actionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_bind);
        pageName = "wechat_bind_guide";

        HtmlUtil.setStatusBarColor(getWindow(), R.color.color_284d86);
        actionName = getIntent().getStringExtra("we_chat_bind_action_name");
        // A switch on a null String throws NullPointerException, so a missing extra is replaced by
        // the empty string, which falls through to the default branches.
        actionName = TextUtils.isEmpty(actionName) ? "" : actionName;

        findViewById(R.id.wechat_bind_exec).setOnClickListener(this);
        findViewById(R.id.wechat_bind_cancel).setOnClickListener(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        int keyCode = event.getKeyCode();
        // Only the key-down of back is handled here, and it is consumed. For BIND_LAUNCHER,
        // MainActivity starts first, so back lands there rather than just closing this screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if ("BIND_LAUNCHER".equals(actionName)) {
                startActivity(new Intent(this, MainActivity.class));
            }
            WeChatBindActivity.this.finish();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * BIND_LOGIN builds no intent, so a successful bind in that case only closes this screen.
     */
    protected void openNextPage() {
        Intent intent = null;
        switch (actionName) {
            case "BIND_LAUNCHER":
                intent = new Intent(this, MainActivity.class);
                break;
            case "BIND_NEWS":
                intent = new Intent(this, ArticleDetailActivity.class);
                break;
            case "BIND_DATA_UPDATE":
                intent = DataUpdateActivity.createIntent(this);
                break;
            case "BIND_LOGIN":
                break;
            case "BIND_ACTIVE_BUY":
                intent = new Intent(this, ProEditionActivity.class);
                break;
            default:
                finish();
                break;
        }
        if (intent != null) {
            intent.putExtra("wechat_bind", true);
            // 1024: bind succeeded
            intent.putExtra("wechat_bind_result", 1024);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wechat_bind_exec:
                // Returns at once; the bind result reaches onEvent later.
                SSOLoginActivity.bindWeChat(context);
                break;
            case R.id.wechat_bind_cancel:
                Intent intent = null;
                // Same routing as openNextPage but with result 0, except that BIND_NEWS opens
                // nothing. For example, BIND_ACTIVE_BUY starts ProEditionActivity with
                // wechat_bind_result 0, then this screen finishes.
                switch (actionName) {
                    case "BIND_LAUNCHER":
                        intent = new Intent(context, MainActivity.class);
                        break;
                    case "BIND_DATA_UPDATE":
                        intent = new Intent(context, DataUpdateActivity.class);
                        break;
                    case "BIND_NEWS":
                    case "BIND_LOGIN":
                        break;
                    case "BIND_ACTIVE_BUY":
                        intent = new Intent(context, ProEditionActivity.class);
                        break;
                    default:
                        finish();
                        break;
                }
                if (intent != null) {
                    intent.putExtra("wechat_bind", true);
                    // 0: bind cancelled
                    intent.putExtra("wechat_bind_result", 0);
                    startActivity(intent);
                }
                finish();
                break;
        }
    }

    /**
     * Sticky, so an event posted before this subscriber registers is still delivered once it does.
     */
    @Subscribe(sticky = true)
    public void onEvent(WeChatBindEvent event) {
        if (event != null) {
            switch (event.result) {
                case 0:
                    ToastUtil.show(context, "微信绑定成功");
                    openNextPage();
                    break;
                case 1:
                    ToastUtil.show(context, "微信绑定失败");
                    finish();
                    break;
                default:
                    break;
            }
            // Clearing the sticky event stops it from being delivered again, for example to a
            // later instance of this screen, which would repeat the toast and navigation. Result
            // values other than 0 and 1 are ignored but still cleared.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }
}
