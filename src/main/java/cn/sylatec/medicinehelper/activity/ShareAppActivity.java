/*
 * Lets the user share the app's download page to WeChat, WeChat Moments, Sina Weibo or QZone.
 * onCreate starts the share SDK, binds one click listener to the four buttons and builds a single
 * ShareParams with the title, the content text and the app icon. On each click the listener sets
 * the target's download URL, type and text on that shared object, passes it to that target's share
 * class and logs an analytics event that names the target.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.library.share.ShareManager;
import cn.sylatec.library.share.api.IShare;
import cn.sylatec.library.share.api.ShareParams;
import cn.sylatec.library.share.api.qq.QZoneShare;
import cn.sylatec.library.share.api.sina.SinaWBShare;
import cn.sylatec.library.share.api.wx.MomentsShare;
import cn.sylatec.library.share.api.wx.WechatShare;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

public class ShareAppActivity extends BaseActivity2 {

    /**
     * Created in initShareParams. The listener is bound earlier in onCreate, but clicks arrive
     * only after onCreate returns, so it exists by then.
     */
    private ShareParams shareParams;
    /**
     * Weibo-only text, built once in initShareParams and used instead of the normal content.
     */
    private String shareText;
    private String pageKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app);
        activity = this;
        initBase();
        pageKey = "share";
        // 初始化分享 sdk
        ShareManager.getInstance().init(this);
        initToolbar();
        bindShareButtons();
        initShareParams();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper homepageToolbar = new ToolbarHelper(ShareAppActivity.this,
                10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        homepageToolbar.setTitle(0,
                getString(R.string.activity_title_share_app));
        homepageToolbar.setUnderLineVisibility(View.VISIBLE);
        super.setupToolbar(toolbar, homepageToolbar);
    }

    private void bindShareButtons() {
        TextView shareWeChat = (TextView) findViewById(R.id.share_wechat);
        TextView shareWeChatMoments = (TextView) findViewById(R.id.share_wechat_moments);
        TextView shareWeiBo = (TextView) findViewById(R.id.share_sina_weibo);
        TextView shareQZone = (TextView) findViewById(R.id.share_qzone);
        shareWeChat.setOnClickListener(shareClickListener);
        shareWeChatMoments.setOnClickListener(shareClickListener);
        shareWeiBo.setOnClickListener(shareClickListener);
        shareQZone.setOnClickListener(shareClickListener);
    }

    /**
     * All targets change the one shared shareParams. Each branch sets its own url, type and text.
     * The Weibo branch sets its own text and the other branches set the normal content.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.share_wechat:
                    shareParams.setUrl(getString(R.string.app_download_page_wx));
                    IShare wshare = new WechatShare(shareParams);
                    shareParams.setType(3);
                    shareParams.setText(getString(R.string.share_app_content));
                    wshare.share();
                    // The last argument identifies the target: 1 for WeChat, 2 for Moments, 3 for
                    // Weibo and 5 for QZone.
                    AnalyticsUtil.logEvent(activity, "event_share", "app", "", "1");
                    break;
                case R.id.share_wechat_moments:
                    shareParams.setUrl(getString(R.string.app_download_page_wx_moments));
                    IShare mshare = new MomentsShare(shareParams);
                    shareParams.setType(3);
                    shareParams.setText(getString(R.string.share_app_content));
                    mshare.share();
                    AnalyticsUtil.logEvent(activity, "event_share", "app", "", "2");
                    break;
                case R.id.share_sina_weibo:
                    shareParams.setUrl(getString(R.string.app_download_page_wei_bo));
                    // Weibo alone uses type 1 and shareText. Every later branch sets its own type
                    // and text again, so these values do not carry over.
                    shareParams.setType(1);
                    IShare sshare = new SinaWBShare(shareParams);
                    shareParams.setText(shareText);
                    sshare.share();
                    AnalyticsUtil.logEvent(activity, "event_share", "app", "", "3");
                    break;
                case R.id.share_qzone:
                    shareParams.setUrl(getString(R.string.app_download_page_qq));
                    shareParams.setType(3);
                    shareParams.setText(getString(R.string.share_app_content));
                    QZoneShare qshare = new QZoneShare(shareParams);
                    qshare.share();
                    AnalyticsUtil.logEvent(activity, "event_share", "app", "", "5");
                    break;
                // Clicks from any other view id are ignored.
                default:
                    break;
            }
        }
    };

    private void initShareParams(){
        final String title = getString(R.string.share_app_title);
        final String content = getString(R.string.share_app_content);
        final String sina = getString(R.string.share_wb_at);
        // Joins title, content and the Weibo download URL with single spaces, and appends the
        // share_wb_at string directly with no space before it.
        shareText = title + " " + content + " " + getString(R.string.app_download_page_wei_bo) + sina;
        // Starts with type 3 and the normal content. Each click branch overwrites type and text
        // before it shares.
        shareParams = new ShareParams(3);
        shareParams.setTitle(title);
        shareParams.setText(content);
        shareParams.setImageUrl(getString(R.string.drugs_app_icon));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with pageEnd in onStop for the "share" page.
        AnalyticsUtil.pageStart(this, pageKey);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.pageEnd(this, pageKey);
    }
}
