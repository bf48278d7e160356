package cn.sylatec.medicinehelper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.sylatec.medicinehelper.dataupdate.JobRunner;
import cn.sylatec.testing.MainThreadCallbacks;
import cn.sylatec.testing.ServerRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: the host's part of running the app under Robolectric. It starts the server
 * stand-in, then the application and the launcher activity (resolved from the manifest's
 * MAIN/LAUNCHER filter), lets the program run its start chain, brings each activity the program
 * starts to the front, answers the login screen with a sample account as a person would, and
 * prints each screen (activity and visible texts) and saves it as target/screens/NN-Activity.png
 * when it changes. As a device does, it creates the manifest's content providers when the process
 * starts and runs the work the program schedules for its JobIntentServices (the tests' JobRunner).
 * <pre>
 * mvn -B test -Dtest=StartApp -Dstart=true -Dsurefire.failIfNoSpecifiedTests=false
 * </pre>
 * Without -Dstart it does nothing (a plain test run passes it by).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = JobRunner.RecordingJobScheduler.class)
public class StartApp {

    /** How long the host lets the program run, in seconds (-Dstart.seconds). */
    private static final int SECONDS = Integer.getInteger("start.seconds", 40);

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private String lastScreen = "";
    private int shots;
    private boolean typedLogin;
    private boolean readGuide;
    private boolean skippedSubscription;
    private int jobsShown;

    @Test
    public void start() throws Exception {
        if (!Boolean.getBoolean("start")) {
            return;
        }
        ServerRule.ensureRunning();
        MainThreadCallbacks.install();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application " + app.getClass().getName());
        createProviders(app);
        // The device: mounted external storage with room to spare, on Wi-Fi; the person taps "allow"
        // on the storage permission dialog.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            System.out.println("[start] the manifest has no MAIN/LAUNCHER activity");
            return;
        }
        String name = found.get(0).activityInfo.name;
        System.out.println("[start] launcher " + name);
        launcher.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(launcher, -1);

        long end = System.currentTimeMillis() + SECONDS * 1000L;
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            runJobs();
            step();
        }
        System.out.println("[start] " + (stack.isEmpty() ? "the program closed its last screen" : "stopped after " + SECONDS + " s on " + top().getClass().getName()));
    }

    /** The process start: each content provider of the manifest is created (okdownload's takes its context there). */
    @SuppressWarnings("unchecked")
    private static void createProviders(Application app) throws Exception {
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            System.out.println("[start] created content provider " + provider.name);
        }
    }

    /** The system's job runner: the work the program enqueued for its JobIntentServices runs. */
    private void runJobs() throws Exception {
        JobRunner.runAll(() -> true);
        for (; jobsShown < JobRunner.RAN.size(); jobsShown++) {
            System.out.println("[start] ran the scheduled work of " + JobRunner.RAN.get(jobsShown));
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent, int requestCode) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        requestCodes.add(requestCode);
        intents.add(intent);
        controller.setup();
    }

    /** One turn of the host: start what the program started, close what it finished, show the screen. */
    private void step() throws Exception {
        Activity top = top();
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started != null && started.intent.getComponent() != null) {
            open(started.intent, started.requestCode);
            return;
        }
        // A finished screen closes wherever it is in the stack; a result goes to the screen below it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity done = stack.get(i).get();
            if (!done.isFinishing()) {
                continue;
            }
            int requestCode = requestCodes.remove(i);
            Intent startedWith = intents.remove(i);
            ShadowActivity doneShadow = shadowOf(done);
            stack.remove(i).pause().stop().destroy();
            System.out.println("[start] closed " + done.getClass().getSimpleName()
                    + (requestCode >= 0 ? " (result " + doneShadow.getResultCode() + " for request " + requestCode + ")" : ""));
            if (i > 0 && requestCode >= 0) {
                shadowOf(stack.get(i - 1).get()).receiveResult(startedWith, doneShadow.getResultCode(), doneShadow.getResultIntent());
            }
            return;
        }
        if (stack.isEmpty()) {
            return;
        }
        show(top());
        readGuide(top());
        typeLogin(top());
        skipSubscription(top());
    }

    /** A new account is asked for its departments first: the person leaves that page with back. */
    private void skipSubscription(Activity activity) {
        if (skippedSubscription || !activity.getClass().getSimpleName().equals("SubjectSubscribeActivity")) {
            return;
        }
        skippedSubscription = true;
        System.out.println("[start] pressed back on the department subscription page");
        activity.onBackPressed();
    }

    /** The first-run guide: a person swipes to its last page and taps its button. */
    private void readGuide(Activity activity) {
        View pager = find(activity, "viewPager");
        if (readGuide || !(pager instanceof android.support.v4.view.ViewPager) || !pager.isShown()) {
            return;
        }
        android.support.v4.view.ViewPager guide = (android.support.v4.view.ViewPager) pager;
        int last = guide.getAdapter().getCount() - 1;
        if (guide.getCurrentItem() < last) {
            guide.setCurrentItem(guide.getCurrentItem() + 1, false);
            System.out.println("[start] swiped the guide to page " + (guide.getCurrentItem() + 1));
            return;
        }
        View button = ((android.support.v4.app.Fragment) guide.getAdapter().instantiateItem(guide, last)).getView().findViewById(
                activity.getResources().getIdentifier("buttonRightNow", "id", activity.getPackageName()));
        if (button != null && button.isShown()) {
            readGuide = true;
            System.out.println("[start] tapped the guide's last button");
            button.performClick();
        }
    }

    /** The login screen: a person types the sample account and taps the login button. */
    private void typeLogin(Activity activity) {
        if (typedLogin || !activity.getClass().getSimpleName().equals("SSOLoginActivity")) {
            return;
        }
        View account = find(activity, "account_view");
        View switchPage = find(activity, "sso_switch_login");
        if (account == null && switchPage != null) {
            // The phone page shows first: the person switches to the account page.
            switchPage.performClick();
            return;
        }
        View password = find(activity, "password");
        View login = find(activity, "sso_login");
        if (account instanceof EditText && password instanceof EditText && login != null) {
            typedLogin = true;
            ((EditText) account).setText("doctor_li");
            ((EditText) password).setText("Passw0rd1");
            System.out.println("[start] typed the sample account doctor_li into the login screen");
            login.performClick();
        }
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id == 0 ? null : activity.getWindow().getDecorView().findViewById(id);
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        String screen = activity.getClass().getName() + " " + texts;
        if (screen.equals(lastScreen)) {
            return;
        }
        lastScreen = screen;
        System.out.println("[screen] " + activity.getClass().getName());
        System.out.println("[texts]  " + String.join(" | ", texts));
        int width = root.getWidth() > 0 ? root.getWidth() : 320;
        int height = root.getHeight() > 0 ? root.getHeight() : 480;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File dir = new File(System.getProperty("basedir", "."), "target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[shot]   " + file.getPath());
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
