/*
 * Guide page offering to bind a WeChat account. The bind button opens SSOLoginActivity's WeChat
 * bind flow, and the cancel button or the back key closes the page. The outcome comes back as a
 * sticky SSOResultEvent through EventBus; onEvent shows a toast, closes the page on success or
 * failure, and then removes the sticky event.
 */
package cn.sylatec.medicinehelper.user.biz;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;
import cn.sylatec.sso.v2.event.SSOResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@Route(path = "/user/wechatbind")
public class WeChatBindActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_bind);

        pageName = "wechat_bind_guide";

        setStatusBar(false);

        findViewById(R.id.wechat_bind_exec).setOnClickListener(this);
        findViewById(R.id.wechat_bind_cancel).setOnClickListener(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Handles back on key-down and consumes the event, so the superclass's key handling never
        // sees it.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called only from the success branch of onEvent; it simply finishes the page.
     */
    protected void closeActivity() {
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wechat_bind_exec) {
            SSOLoginActivity.startWeChatBind(mContext);
        } else if (id == R.id.wechat_bind_cancel) {
            finish();
        }
    }

    /**
     * As a sticky subscriber, it also receives an SSOResultEvent that was posted before the
     * subscription existed.
     */
    @Subscribe(sticky = true)
    public void onEvent(SSOResultEvent resultEvent) {
        if (resultEvent != null) {
            // RESULT_OK means success and RESULT_CANCELED means failure. Other codes keep the page open.
            switch (resultEvent.code) {
                case RESULT_OK:
                    ToastUtil.showToast(mContext, "微信绑定成功");
                    closeActivity();
                    break;
                case RESULT_CANCELED:
                    ToastUtil.showToast(mContext, "微信绑定失败");
                    finish();
                    break;
                default:
                    break;
            }
            // Removing the sticky event stops it from being delivered again to a later subscriber,
            // such as this page opened a second time.
            EventBus.getDefault().removeStickyEvent(resultEvent);
        }
    }
}
