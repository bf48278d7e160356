/*
 * Lets the user share the app to WeChat, WeChat Moments, Sina Weibo or QZone. onCreate initializes
 * the ShareManager, sets up the toolbar, wires the four share buttons to one listener, and builds
 * a ShareParams with title, text and icon. Each click fills in that target's download URL, text
 * and type on the same params object, creates the platform share, starts it, and logs an analytics
 * event with a per-target code.
 */
package cn.sylatec.medicinehelper.biz.user;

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
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

public class ShareAppActivity extends BaseActivity2 {

    /**
     * Weibo-only text, built once in prepareShareContent from the title, content, Weibo download
     * page and at-string.
     */
    private String shareText;
    private ShareParams shareParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app);
        onContentViewReady();
        mPageName = "share";
        // Initialized before the buttons are wired, since the platform shares are created only
        // from clicks.
        ShareManager.getInstance().init(this);
        initToolbar();
        bindShareButtons();
        prepareShareContent();
    }

    private void initToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper h = new ToolbarHelper(this, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        h.setTitle(0, getString(R.string.activity_title_share_app));
        h.setUnderLineVisibility(View.VISIBLE);
        super.setupToolbar(mToolbar, h);
    }

    private void bindShareButtons() {
        TextView share_wechat = (TextView) findViewById(R.id.share_wechat);
        TextView share_wechat_moments = (TextView) findViewById(R.id.share_wechat_moments);
        TextView share_sina_weibo = (TextView) findViewById(R.id.share_sina_weibo);
        TextView share_qzone = (TextView) findViewById(R.id.share_qzone);

        // One listener serves all four buttons and tells them apart by view id.
        share_wechat.setOnClickListener(shareClickListener);
        share_wechat_moments.setOnClickListener(shareClickListener);
        share_sina_weibo.setOnClickListener(shareClickListener);
        share_qzone.setOnClickListener(shareClickListener);
    }

    private void prepareShareContent() {
        String shareTitle = getString(R.string.share_app_title);
        String shareContent = getString(R.string.share_app_content);
        String shareAt = getString(R.string.share_wb_at);

        // The parts are joined as title, space, content, space, page, and the at-string follows
        // the page with no space. With title T, content C, page P and at-string @X, the result is
        // "T C P@X".
        shareText = shareTitle + " " + shareContent + " " + getString(R.string.app_download_page_wei_bo) + shareAt;
        // The title and icon URL set here stay for every share, while URL, type and text are set
        // again on each click.
        shareParams = new ShareParams(3);
        shareParams.setTitle(shareTitle);
        shareParams.setText(shareContent);
        shareParams.setImageUrl(getString(R.string.drugs_app_icon));
    }


    /**
     * Every case reuses one shareParams. Each case overwrites the URL, type and text it needs, so
     * the Weibo text does not carry over to later shares. Ids not
     * listed are ignored.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share_wechat:
                    shareParams.setUrl(getString(R.string.app_download_page_wx));
                    shareParams.setText(getString(R.string.share_app_content));
                    IShare wxShare = new WechatShare(shareParams);
                    shareParams.setType(3);
                    wxShare.share();
                    // The last argument identifies the target in analytics: 1 for WeChat, 2 for
                    // Moments, 3 for Weibo and 5 for QZone.
                    Analytics.logEventDetail(mContext, "event_share", "app", "", "1");
                    break;

                case R.id.share_wechat_moments:
                    shareParams.setUrl(getString(R.string.app_download_page_wx_moments));
                    shareParams.setText(getString(R.string.share_app_content));
                    IShare wxMomentShare = new MomentsShare(shareParams);
                    shareParams.setType(3);
                    wxMomentShare.share();
                    Analytics.logEventDetail(mContext, "event_share", "app", "", "2");
                    break;

                case R.id.share_sina_weibo:
                    shareParams.setUrl(getString(R.string.app_download_page_wei_bo));
                    shareParams.setType(1);
                    IShare wbShare = new SinaWBShare(shareParams);
                    // Weibo is the only target given the longer text, which carries the download
                    // link. It is set just before share() is called.
                    shareParams.setText(shareText);
                    wbShare.share();
                    Analytics.logEventDetail(mContext, "event_share", "app", "", "3");
                    break;

                case R.id.share_qzone:
                    shareParams.setUrl(getString(R.string.app_download_page_qq));
                    shareParams.setText(getString(R.string.share_app_content));
                    shareParams.setType(3);
                    IShare qqShare = new QZoneShare(shareParams);
                    qqShare.share();
                    Analytics.logEventDetail(mContext, "event_share", "app", "", "5");
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup runs after the base activity has finished its own onDestroy.
        releaseResources();
    }
}
