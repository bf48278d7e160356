/*
 * Tests the ShareManager path, which uses ShareParams and a DxyShareListener whose errors carry a
 * numeric code and a message. setUp initialises ShareState, registers a new FragmentActivity host
 * with the ShareManager singleton, and prepares a page with a title, text and URL. One test goes
 * through the share dialog; the others build the WeChat share object and the Weibo screen
 * directly.
 */
package cn.sylatec.library.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.sylatec.library.share.api.DxyShareListener;
import cn.sylatec.library.share.api.ShareParams;
import cn.sylatec.library.share.api.sina.SinaActivity;
import cn.sylatec.library.share.api.wx.WechatShare;
import cn.sylatec.library.share.config.ShareListener;
import cn.sylatec.library.share.entity.Error;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {

    private final List<String> outcomes = new ArrayList<>();
    private final DxyShareListener listener = new DxyShareListener() {
        @Override
        public void onComplete(SharePlatform platform) {
            outcomes.add(platform + ":ok");
        }

        @Override
        public void onError(SharePlatform platform, Error error) {
            // Records code and message together, for example "WECHAT:error:2:" followed by the
            // message.
            outcomes.add(platform + ":error:" + error.code + ":" + error.message);
        }

        @Override
        public void onCancel(SharePlatform platform) {
            outcomes.add(platform + ":cancel");
        }
    };
    private FragmentActivity host;
    private ShareParams page;

    @Before
    public void setUp() {
        ShareState.init(ShareListener.builder().qqAppId("qq-app").weChatAppId("wx-app")
                .sinaAppKey("sina-key").sinaRedirectUrl("http://sns.example/callback"));
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The singleton is initialised again with each test's new host.
        ShareManager.getInstance().init(host);
        page = new ShareParams(3);
        page.setTitle("标题");
        page.setText("摘要");
        page.setUrl("http://www.example/page");
    }

    /** ShareAPI path: the share dialog lists the channels; "copy link" copies the page's URL. */
    @Test
    public void dialogChannelCopiesTheLink() {
        ShareManager.getInstance().share(host.getSupportFragmentManager(), "share", page, listener);
        // Idles the main looper so the dialog is showing before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Six channels are listed; the last one, at index 5, is copy link.
        assertEquals(6, dialog.getListView().getAdapter().getCount());
        assertEquals("复制链接", dialog.getListView().getAdapter().getItem(5));
        // Clicking position 5 copies the link and reports COPYURL.
        shadowOf(dialog.getListView()).performItemClick(5);

        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://www.example/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("[COPYURL:ok]", outcomes.toString());
    }

    /** Without WeChat installed the share stops with code 2. */
    @Test
    public void wechatNotInstalledIsCode2() {
        // Built straight from the page, without going through the dialog.
        WechatShare share = new WechatShare(page);
        share.setDxyShareListener(listener);
        // Fails before share returns with code 2, since WeChat is not installed.
        share.share();
        assertEquals("[WECHAT:error:2:未安装微信]", outcomes.toString());
    }

    /** Weibo: the share screen sends the post; with no Weibo client the answer is a failure (code 2). */
    @Test
    public void weiboAnswerComesBackAsFailure() {
        // The page travels as the WB_PARAMS extra, so ShareParams has to be Parcelable or
        // Serializable.
        Intent intent = new Intent(host, SinaActivity.class).putExtra("WB_PARAMS", page);
        // Set statically before create, because Robolectric builds this screen and no caller hands
        // it the listener.
        SinaActivity.setListener(listener);
        org.robolectric.android.controller.ActivityController<SinaActivity> weibo =
                Robolectric.buildActivity(SinaActivity.class, intent).create();
        Intent answer = shadowOf(weibo.get()).getNextStartedActivity();
        // The screen's own started intent goes back to it as a new intent, standing for Weibo's
        // answer, and yields exactly one failure.
        weibo.newIntent(answer);
        assertEquals(1, outcomes.size());
        assertEquals("SINAWEIBO:error:2:未安装微博客户端", outcomes.get(0));
    }
}
