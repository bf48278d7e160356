package cn.sylatec.medicinehelper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.guide.DbLoadFragment;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.testing.MainLooper;
import cn.sylatec.testing.Screen;
import cn.sylatec.testing.ServerRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/**
 * The main screen's five tabs, each showing its content from the sample data (drug.db and the
 * server stand-in), and its ads, each leading to its link.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void tearDown() {
        UserTestSupport.signOut();
    }

    private static String shown(View content) {
        View root = content.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return Screen.texts(content);
    }

    /** Runs the main looper, its clock too (tabs load after a short delay), until the text shows. */
    private static boolean showsWithin(View content, String text) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (shown(content).contains(text)) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    @Test
    public void eachTabShowsItsSampleData() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, DbLoadFragment.newInstance()).commitNow();
        final String finished = host.getString(R.string.str_db_load_finish);
        assertTrue(MainLooper.await(() -> finished.equals(((TextView) host.findViewById(R.id.progress_hint)).getText().toString())));
        UserTestSupport.signIn();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = main.findViewById(R.id.tab_content);
        int[] tabs = {R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4, R.id.radio_button5};
        // home: the news feed; guides: the guide topics; diseases and drugs: drug.db's categories; mine: the account
        String[] samples = {"社区获得性肺炎", "呼吸系统疾病指南", "呼吸系统疾病", "抗感染药", "李医生"};
        assertTrue(MainLooper.await(() -> AdManager.getAd(main, "16782") != null));
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            assertTrue(samples[i] + " in " + shown(content), showsWithin(content, samples[i]));
        }
        // a tap on an ad leads to its link: the account page's banner, the activity ad downloaded on the first start
        assertEquals("https://i.mainsite.example/html/banner.html", tapped(main, main.findViewById(R.id.iv_ad)));
        assertTrue(MainLooper.await(() -> main.getSupportFragmentManager().findFragmentByTag("HomeActivityDialog") != null));
        DialogFragment ad = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("HomeActivityDialog");
        assertEquals("https://i.mainsite.example/activity/spring", tapped(main, ad.getDialog().findViewById(R.id.iv_activity)));
    }

    /** The web page a tap on the shown view opens. */
    private static String tapped(Activity activity, View view) {
        assertTrue(view.isShown());
        shadowOf(activity).clearNextStartedActivities();
        view.performClick();
        return shadowOf(activity).getNextStartedActivity().getStringExtra("url");
    }
}
