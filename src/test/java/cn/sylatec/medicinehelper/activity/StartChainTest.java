/*
 * Walks the app's entry paths in Robolectric. A new user is taken from the launcher the manifest
 * resolves, through the first-run guide pager, the drug.db install and the login gate, to the main
 * screen's news. A signed-in user with the database already in place goes straight to the main
 * screen, which opens a deep link's screen. A push payload produces a notification whose click
 * goes either through the launcher or to the running main screen. A WeChat message link enters
 * through ExportHandleActivity and then the launcher. Each test starts from mounted external
 * storage and a write permission, and tearDown resets the session and MyApplication.initialized,
 * which the push test changes.
 */
package cn.sylatec.medicinehelper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sylatec.library.gpush.GPushReceiver;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.article.biz.guide.SimpleGuideActivity;
import cn.sylatec.medicinehelper.article.biz.pathway.simple.ClinicPathwaySimpleActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.activity.LoginTransferActivity;
import cn.sylatec.medicinehelper.guide.DbLoadFragment;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;
import cn.sylatec.sso.v2.event.LoginEvent;
import cn.sylatec.testing.MainLooper;
import cn.sylatec.testing.ServerRule;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

/**
 * The start: the launcher found through the manifest, the first-run guide, the drug database
 * install, the login gate and the main screen; a deep link and a push payload opening their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    /**
     * Gives the app its server answers (news, guides, login) for every test in this class.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The database install and the downloads write to external storage, so it is reported as
        // mounted. StatFs gets 1 << 20 = 1,048,576 blocks in total, with 1 << 19 = 524,288 of them
        // free and available, so a free-space check has room to pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        UserTestSupport.signOut();
        // The push test sets this flag to true to stand for a running main screen. Resetting it
        // keeps later tests on the not-running path.
        MyApplication.initialized = false;
    }

    /**
     * Asks the package manager, as a launcher would, which activity answers MAIN/LAUNCHER in this
     * package. It asserts there is exactly one, and that it is DrugLaunchActivity, before aiming
     * the intent at it.
     */
    private Intent launcherIntent() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals(DrugLaunchActivity.class.getName(), found.get(0).activityInfo.name);
        return launcher.setClassName(app, found.get(0).activityInfo.name);
    }

    /**
     * Installs drug.db through the same fragment the first run uses, hosted in a bare activity. It
     * waits until the progress hint reads the finish string, so the file exists before the test
     * goes on.
     */
    private static void installDatabase() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, DbLoadFragment.newInstance()).commitNow();
        final String finished = host.getString(R.string.str_db_load_finish);
        assertTrue(MainLooper.await(() -> finished.equals(((TextView) host.findViewById(R.id.progress_hint)).getText().toString())));
    }

    /**
     * Returns null while the news container is missing or still empty, so MainLooper.await can
     * poll it. Once there are rows, it returns every TextView text in depth-first order, each
     * followed by '|', for the contains check.
     */
    private static String newsShown(Activity main) {
        ViewGroup news = main.findViewById(R.id.ll_news_container);
        if (news == null || news.getChildCount() == 0) {
            return null;
        }
        StringBuilder texts = new StringBuilder();
        collect(news, texts);
        return texts.toString();
    }

    private static void collect(android.view.View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void newUserPassesGuideDatabaseInstallAndLoginToTheMainScreen() {
        // No session and no prior run are set up, so the launcher shows the first-run guide pager.
        DrugLaunchActivity launch = Robolectric.buildActivity(DrugLaunchActivity.class, launcherIntent()).setup().get();

        // First run: the guide; its last page's button goes on to the database check.
        ViewPager pager = launch.findViewById(R.id.viewPager);
        // Jumps without animation to the page holding the button. Idling then lets the pager
        // attach that page's fragment before its view is looked up.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        ((Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView().findViewById(R.id.buttonRightNow).performClick();

        // No drug.db yet: it is installed from assets/drug.zip, then the login gate opens.
        final ShadowActivity shadowLaunch = shadowOf(launch);
        // The database install runs off the main thread, so the login start is polled for rather
        // than expected at once.
        assertTrue(MainLooper.await(() -> shadowLaunch.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult login = shadowLaunch.getNextStartedActivityForResult();
        assertEquals(LoginTransferActivity.class.getName(), login.intent.getComponent().getClassName());
        // This is the request code whose result the launcher later receives through receiveResult
        // below.
        assertEquals(123, login.requestCode);
        assertTrue(new File(cn.sylatec.medicinehelper.common.favorite.FilePaths.getDrugDbPath()).exists());

        // The sign-in screen answers a successful login as SSO does: the session, then a sticky LoginEvent.
        LoginTransferActivity transfer = Robolectric.buildActivity(LoginTransferActivity.class, login.intent).setup().get();
        assertEquals(SSOLoginActivity.class.getName(), shadowOf(transfer).getNextStartedActivity().getComponent().getClassName());
        // Order matters here: the session is in place before the sticky event is posted, as the
        // comment above describes. Idling then delivers the event to the transfer screen, which
        // finishes with RESULT_OK.
        UserTestSupport.signIn();
        EventBus.getDefault().postSticky(new LoginEvent(Activity.RESULT_OK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(transfer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());

        // Hands the login result back to the launcher by hand, since Robolectric does not route
        // results between activities. The launcher then starts MainActivity and finishes itself.
        shadowLaunch.receiveResult(login.intent, Activity.RESULT_OK, null);
        Intent mainIntent = shadowLaunch.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // The main screen opens on the home tab with the sample news.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertTrue(MainLooper.await(() -> newsShown(main) != null));
        assertTrue(newsShown(main), newsShown(main).contains("肺炎"));
    }

    @Test
    public void loggedInUserGoesStraightToTheMainScreenWhichOpensTheDeepLink() {
        installDatabase();
        // The database, a stored version name and a session are all set up before launch. This is
        // the state in which the next assertions expect the launcher to go straight to
        // MainActivity.
        CommonApplication.configStore.saveVersionName("1.0");
        UserTestSupport.signIn();

        // A link from outside the app reaches the activity the manifest names for it, the launcher, which hands it on.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dxy-drugs://path?id=1&title=社区获得性肺炎临床路径（示例）"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        // Resolving with MATCH_DEFAULT_ONLY and the BROWSABLE category matches how an outside link
        // finds its handler. The first match must be the launcher.
        List<ResolveInfo> takers = app.getPackageManager().queryIntentActivities(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(DrugLaunchActivity.class.getName(), takers.get(0).activityInfo.name);
        link.setClassName(app, takers.get(0).activityInfo.name);
        DrugLaunchActivity launch = Robolectric.buildActivity(DrugLaunchActivity.class, link).setup().get();
        final ShadowActivity shadowLaunch = shadowOf(launch);
        // The splash waits 300 ms when there is no ad, then checks the database and the session.
        for (int i = 0; i < 100 && shadowLaunch.peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            MainLooper.await(() -> true);
        }
        MainLooper.await(() -> shadowLaunch.peekNextStartedActivity() != null);
        Intent mainIntent = shadowLaunch.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        // The launcher forwards the link's data unchanged, so the main screen can route it.
        assertEquals("dxy-drugs", mainIntent.getData().getScheme());

        // Setting up MainActivity with that intent makes it open the link's screen at once, which
        // is read from the application's queue.
        Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ClinicPathwaySimpleActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void pushPayloadShowsANotificationWhoseClickOpensItsScreen() {
        UserTestSupport.signIn();
        // The ID 801 reappears below as the id in the guide link that the notification's click
        // carries.
        String payload = "{\"MESSAGE_TYPE\":\"4\",\"ID\":\"801\",\"title\":\"新指南\",\"text\":\"社区获得性肺炎指南更新\"}";
        GPushReceiver.sendBroadcastMessage(app, payload);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("新指南", shadowOf(shown.get(0)).getContentTitle().toString());

        // The app is not running: the click goes through the launcher, carrying the guide's link.
        app.sendBroadcast(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DrugLaunchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("dxy-drugs://guides?id=801", started.getData().toString());
        assertEquals("jump_from_push", started.getStringExtra("jump_from_type"));

        // With the main screen running, the click goes to it and it opens the guide.
        MyApplication.initialized = true;
        app.sendBroadcast(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        // The main screen turns the forwarded guide link into SimpleGuideActivity.
        assertEquals(SimpleGuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkInAWeChatMessageEntersThroughTheLauncher() {
        cn.sylatec.medicinehelper.wxapi.WXEntryActivity entry =
                Robolectric.buildActivity(cn.sylatec.medicinehelper.wxapi.WXEntryActivity.class).setup().get();
        com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX.Req req = new com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX.Req();
        req.message = new com.tencent.mm.opensdk.modelmsg.WXMediaMessage();
        req.message.messageExt = "dxy-drugs://guides?id=801";
        // The message's messageExt carries the link. The entry screen finishes and passes the link
        // to ExportHandleActivity, which restarts the app through the launcher with the link as
        // its data.
        entry.onReq(req);
        assertTrue(entry.isFinishing());
        Intent export = shadowOf(app).getNextStartedActivity();
        assertEquals(ExportHandleActivity.class.getName(), export.getComponent().getClassName());

        Robolectric.buildActivity(ExportHandleActivity.class, export).setup();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DrugLaunchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("dxy-drugs://guides?id=801", started.getData().toString());
    }
}
