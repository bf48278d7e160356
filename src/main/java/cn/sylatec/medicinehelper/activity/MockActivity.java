/*
 * Test screen whose buttons launch other activities with the extras of a simulated WeChat bind or
 * WeChat payment result, then finish itself. Five buttons send wechat_bind=true,
 * wechat_bind_result=1024 and an action name to WeChatBindActivity, UpdateActivity or
 * ActiveManager. The payment button instead sends WxPayReceive=true with error code 0 to
 * ActiveManager. It extends FragmentActivity directly rather than BaseActivity.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.sylatec.medicinehelper.R;

public class MockActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_activity_mock);
        setTitle("用药助手结果模拟");

        // 首次启动
        findViewById(R.id.bind_launche).setOnClickListener(clickListener);
        // 用药快讯
        findViewById(R.id.bind_news).setOnClickListener(clickListener);
        // 首次登陆绑定微信结果
        findViewById(R.id.bind_login).setOnClickListener(clickListener);
        // 首次更新数据绑定微信结果
        findViewById(R.id.bind_data_update).setOnClickListener(clickListener);
        // 购买激活码绑定微信结果
        findViewById(R.id.bind_active_buy).setOnClickListener(clickListener);
        // 微信支付跳转结果
        findViewById(R.id.wx_pay).setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each case builds a new Intent, starts it and finishes this screen, so Back does not
            // return here.
            switch (view.getId()) {
                case R.id.bind_launche:// 首次启动
                    Intent intent = new Intent(getApplicationContext(), WeChatBindActivity.class);
                    intent.putExtra("wechat_bind", true);
                    // 1024 is the only result value NewsDetailActivity.handleWechatBind treats as
                    // a successful bind.
                    intent.putExtra("wechat_bind_result", 1024);
                    intent.putExtra("we_chat_bind_action_name", "BIND_LAUNCHER");
                    startActivity(intent);
                    finish();
                    break;
                case R.id.bind_news:// 用药快讯
                    // Reuses the variable declared in the first case, since all cases share one
                    // switch scope.
                    intent = new Intent(getApplicationContext(), WeChatBindActivity.class);
                    intent.putExtra("wechat_bind", true);
                    intent.putExtra("wechat_bind_result", 1024);
                    intent.putExtra("we_chat_bind_action_name", "BIND_NEWS");
                    startActivity(intent);
                    finish();
                    break;

                case R.id.bind_login:// 首次登陆
                    intent = new Intent(getApplicationContext(), WeChatBindActivity.class);
                    intent.putExtra("wechat_bind", true);
                    intent.putExtra("wechat_bind_result", 1024);
                    intent.putExtra("we_chat_bind_action_name", "BIND_LOGIN");
                    startActivity(intent);
                    finish();
                    break;

                case R.id.bind_data_update:// 首次更新数据
                    // Unlike the first three cases, this result goes to UpdateActivity, with the
                    // same bind extras.
                    intent = new Intent(getApplicationContext(), UpdateActivity.class);
                    intent.putExtra("wechat_bind", true);
                    intent.putExtra("wechat_bind_result", 1024);
                    intent.putExtra("we_chat_bind_action_name", "BIND_DATA_UPDATE");
                    startActivity(intent);
                    finish();
                    break;

                case R.id.bind_active_buy:// 购买激活码
                    // Sends the bind extras to ActiveManager with the BIND_ACTIVE_BUY action name.
                    intent = new Intent(getApplicationContext(), ActiveManager.class);
                    intent.putExtra("wechat_bind", true);
                    intent.putExtra("wechat_bind_result", 1024);
                    intent.putExtra("we_chat_bind_action_name", "BIND_ACTIVE_BUY");
                    startActivity(intent);
                    finish();
                    break;

                case R.id.wx_pay:// 微信支付跳转结果
                    intent = new Intent(getApplicationContext(), ActiveManager.class);
                    intent.addCategory("");

                    // The payment case sets no wechat_bind extras, only the payment flag and an
                    // error code of 0.
                    intent.putExtra("WxPayReceive", true);
                    intent.putExtra("WxPayErrorCode", 0);

                    startActivity(intent);
                    finish();
                    break;

                default:
                    break;
            }
        }
    };
}
