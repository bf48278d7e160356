/*
 * Tests how ShareDispatcher routes a share for each SharePlatform and how outcomes reach a
 * ShareCallback. setUp initialises the static ShareState with app ids and a redirect URL, then
 * builds a host activity. For QQ, QZone and Weibo the dispatcher starts a share activity; the
 * tests take its intent from the host's started-activity queue and build that activity themselves.
 * WeChat and copy-link report without any started screen. Each outcome is recorded as a string,
 * and the tests compare the whole list, which also proves that a callback fired exactly once.
 */
package cn.sylatec.library.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.sylatec.library.share.api.ShareCallback;
import cn.sylatec.library.share.api.qq.DXYQQShareActivity;
import cn.sylatec.library.share.api.sina.DXYSinaActivity;
import cn.sylatec.library.share.config.ShareListener;
import cn.sylatec.library.share.model.ShareError;

@RunWith(RobolectricTestRunner.class)
public class ShareDispatchTest {

    /** Records each outcome as "platform:kind[:message]". */
    private final List<String> outcomes = new ArrayList<>();
    private final ShareCallback callback = new ShareCallback() {
        @Override
        public void onSuccess(SharePlatform platform) {
            outcomes.add(platform + ":ok");
        }

        @Override
        public void onError(SharePlatform platform, ShareError error) {
            // A null error is recorded as "null", so a missing error object still shows up in the
            // list.
            outcomes.add(platform + ":error:" + (error == null ? null : error.errorMessage));
        }

        @Override
        public void onCancel(SharePlatform platform) {
            outcomes.add(platform + ":cancel");
        }
    };
    private Activity host;

    @Before
    public void setUp() {
        // ShareState is static, so it is set again before every test.
        ShareState.init(ShareListener.builder()
                .qqAppId("qq-app")
                .weChatAppId("wx-app")
                .sinaAppKey("sina-key")
                .sinaRedirectUrl("http://sns.example/callback"));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A page shared to QQ opens the QQ share screen, which reports that QQ is not installed. */
    @Test
    public void linkToQqReachesTheQqScreenAndReportsNotInstalled() {
        // Arguments are the title, the summary, the page URL and the icon URL.
        new ShareDispatcher(host).setPlatform(SharePlatform.QQ).setCallback(callback)
                .shareLink("标题", "摘要", "http://www.example/page", "http://www.example/icon.png");

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(DXYQQShareActivity.class.getName(), started.getComponent().getClassName());
        // Type 5 marks this link share; the image share to QZone below carries type 3.
        assertEquals(5, started.getIntExtra("type", 0));
        assertEquals("http://www.example/page", started.getStringExtra("url"));

        // Only create runs: the error is reported and the screen finishes during onCreate.
        Activity qq = Robolectric.buildActivity(DXYQQShareActivity.class, started).create().get();
        assertEquals("[QQ:error:未安装QQ]", outcomes.toString());
        assertTrue(qq.isFinishing());
    }

    /** Plain text cannot go to QQ chat: the screen fails at once without calling QQ. */
    @Test
    public void textToQqChatIsRefused() {
        new ShareDispatcher(host).setPlatform(SharePlatform.QQ).setCallback(callback).share("一段文字");
        Intent started = shadowOf(host).getNextStartedActivity();
        // The refusal comes during create, before QQ itself would be called.
        Robolectric.buildActivity(DXYQQShareActivity.class, started).create();
        assertEquals("[QQ:error:不支持分享到QQ]", outcomes.toString());
    }

    /** Weibo answers through the activity's new intent; with no Weibo client the share fails. */
    @Test
    public void textToWeiboComesBackAsFailure() {
        new ShareDispatcher(host).setPlatform(SharePlatform.SINAWEIBO).setCallback(callback).share("一段文字");
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(DXYSinaActivity.class.getName(), started.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<DXYSinaActivity> weibo =
                Robolectric.buildActivity(DXYSinaActivity.class, started).create();
        Intent answer = shadowOf(weibo.get()).getNextStartedActivity();
        weibo.newIntent(answer);
        assertEquals("[SINAWEIBO:error:分享失败]", outcomes.toString());
    }

    /** Copying a link puts only the URL on the clipboard and succeeds. */
    @Test
    public void copyUrlPutsTheLinkOnTheClipboard() {
        new ShareDispatcher(host).setPlatform(SharePlatform.COPYURL).setCallback(callback)
                .shareLink("标题", "摘要", "http://www.example/page", null);
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the URL goes on the clipboard; the title and summary are left out.
        assertEquals("http://www.example/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("[COPYURL:ok]", outcomes.toString());
    }

    /** An image goes to QZone as a local path once storage may be read; an image cannot be "copied". */
    @Test
    public void imageShareWaitsForStorageAndCannotBeCopied() {
        // AndPermission checks in an AsyncTask: run it in place
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted before dispatch, so the storage check passes and the share goes on to start the
        // QZone screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        new ShareDispatcher(host).setPlatform(SharePlatform.QZONE).setCallback(callback).shareImage("/sdcard/a.png");
        // Lets the permission result, delivered through the main looper, continue the share.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(3, started.getIntExtra("type", 0));
        // The isQZone flag marks QZone rather than QQ for the image share.
        assertTrue(started.getBooleanExtra("isQZone", false));
        assertEquals("/sdcard/a.png", started.getStringExtra("imagePath"));

        new ShareDispatcher(host).setPlatform(SharePlatform.COPYURL).setCallback(callback).shareImage("/sdcard/a.png");
        ShadowLooper.idleMainLooper();
        // The list holds only the copy error, because the QZone screen was started but never
        // built, so it added no outcome.
        assertEquals("[COPYURL:error:不支持复制图片]", outcomes.toString());
    }

    /** Without WeChat the text is not sent; the message comes from the pinned string id. */
    @Test
    public void wechatWithoutTheAppReportsNotInstalled() {
        new ShareDispatcher(host).setPlatform(SharePlatform.WECHATMOMENT).setCallback(callback).share("一段文字");
        // No screen is started; the error is reported before share returns.
        assertEquals("[WECHATMOMENT:error:未安装微信]", outcomes.toString());
    }

    /** WeChat's answer (through WXEntryActivity) maps to the callback, then the share state is cleared. */
    @Test
    public void wechatResponseReachesTheCallbackOnce() {
        // Only the platform and callback are set and nothing is sent; the two responses below play
        // the part of WeChat's answers.
        new ShareDispatcher(host).setPlatform(SharePlatform.WECHAT).setCallback(callback);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        ShareState.onResponse(resp);
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The second response, an ERR_OK, records nothing, because the first response already
        // cleared the callback and platform.
        ShareState.onResponse(resp);
        assertEquals("[WECHAT:cancel]", outcomes.toString());
        assertNull(ShareState.callback);
        assertNull(ShareState.platform);
    }
}
