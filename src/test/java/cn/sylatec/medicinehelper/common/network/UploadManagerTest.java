/*
 * Exercises UploadManager and the web page image bridge against ServerRule's server. Each test
 * writes files into the app cache directory and hands them over as paths. The Recorder listener
 * keeps each file's answer by task index and logs failures and batch completion as events, and
 * awaitEvents pumps the main looper until the first event or 60 seconds. The success test
 * downloads every answered url and compares the bytes with what was written. The failure tests use
 * an upload path the server answers with 404, once through UploadManager directly and once through
 * JsImageUploadHandler, whose spinner must close when the failure toast appears.
 */
package cn.sylatec.medicinehelper.common.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.jsbridge.JsImageUploadHandler;
import cn.sylatec.medicinehelper.common.network.upload.UploadCallback;
import cn.sylatec.medicinehelper.common.network.upload.UploadManager;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.testing.ServerRule;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Files sent through UploadManager to the server stand-in: each one answered with the address it is
 * kept under, then the whole batch reported done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class UploadManagerTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void restoreLoginType() {
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    @Test
    public void filesAreUploadedAndCanBeFetchedBack() throws Exception {
        // Non-ASCII content in the first file checks that the bytes survive the round trip
        // unchanged.
        byte[] first = "第一张".getBytes(StandardCharsets.UTF_8);
        byte[] second = "second image".getBytes(StandardCharsets.UTF_8);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File a = new File(dir, "a.jpg");
        File b = new File(dir, "b.jpg");
        Files.write(a.toPath(), first);
        Files.write(b.toPath(), second);

        // the public upload (161), which the instruction photos of the upload task take
        Recorder recorder = new Recorder(2);
        new UploadManager(new String[] {a.getPath(), b.getPath()}, 161, 0).setListener(recorder);
        // Per-file success is not an event, so a good batch yields the single entry "all"; the
        // answers are read from the array afterwards.
        assertEquals("[all]", recorder.awaitEvents().toString());
        // Answers are stored by task index, so answers[0] belongs to a and answers[1] to b, in the
        // order of the path array.
        assertArrayEquals(first, fetch(recorder.answers[0]));
        assertArrayEquals(second, fetch(recorder.answers[1]));
    }

    @Test
    public void anUploadTheServerRefusesIsReportedAsAFailure() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File a = new File(dir, "c.jpg");
        Files.write(a.toPath(), "third image".getBytes(StandardCharsets.UTF_8));

        // a custom upload address (164) that the server does not serve: it answers 404
        Recorder recorder = new Recorder(1);
        // This constructor takes the upload url and a header map, empty here, in place of the
        // numeric upload type.
        new UploadManager(new String[] {a.getPath()}, ApiUrls.getIDxyUrl() + "snsapi/home/images/none/upload",
                new HashMap<String, String>()).setListener(recorder);
        List<String> events = recorder.awaitEvents();
        // events is the recorder's live list, so the pause lets a late second callback show up in
        // the assertion below.
        Thread.sleep(200);
        // Exactly one entry: the failure with its message, and no "all" after it.
        assertEquals("[failure 上传失败，请稍后重试]", events.toString());
    }

    /** A picture a web page had uploaded that the server refuses takes the upload spinner down. */
    @Test
    public void aRefusedPageUploadTakesTheSpinnerDown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JsImageUploadHandler bridge = new JsImageUploadHandler(activity, new WebView(activity));
        // The JSON request carries the type, a limit of one picture and the custom url the server
        // refuses.
        bridge.invoke("imgSelectUpload", "{\"type\":115020002,\"maxNumber\":1,\"url\":\""
                + ApiUrls.getIDxyUrl() + "snsapi/home/images/none/upload\"}", 1);
        File picture = new File(activity.getCacheDir(), "d.jpg");
        Files.write(picture.toPath(), "fourth image".getBytes(StandardCharsets.UTF_8));
        // Delivers the picker result the bridge waits for, carrying one picture path under the
        // "data" extra.
        bridge.onActivityResult(18, Activity.RESULT_OK, new Intent().putExtra("data", new String[] {picture.getPath()}));
        // Taken right after the result is delivered, before the upload has answered, so the
        // spinner is expected open here.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());

        long end = System.currentTimeMillis() + 60000;
        // The short sleep gives the background upload time to finish, while idle runs the
        // main-thread posts that show the toast and close the dialog.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("上传失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(spinner.isShowing());
    }

    /** Keeps each file's answer; a failure or the batch's end is an event. */
    private static class Recorder implements UploadCallback {
        /**
         * Sized by the file count; a slot stays null if its file never succeeds, which fetch's
         * assertNotNull reports.
         */
        final String[] answers;
        final List<String> events = new ArrayList<>();

        Recorder(int files) {
            answers = new String[files];
        }

        @Override
        public void onProgress(int taskIndex, int progress) {
        }

        /**
         * The callbacks are synchronized, so updates from concurrent upload callbacks do not
         * interleave.
         */
        @Override
        public synchronized void onItemSuccess(int taskIndex, String absoluteUrl) {
            answers[taskIndex] = absoluteUrl;
        }

        @Override
        public synchronized void onItemFailure(int taskIndex, String error) {
            events.add("failure " + error);
        }

        @Override
        public synchronized void onAllSuccess() {
            events.add("all");
        }

        List<String> awaitEvents() throws InterruptedException {
            long end = System.currentTimeMillis() + 60000;
            // Returns as soon as any event exists, handing back the live list, which may still
            // grow afterwards.
            while (events.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return events;
        }
    }

    /**
     * Parses the answer as JSON, follows its "url" field without any proxy, and returns the whole
     * body for a byte-for-byte comparison.
     */
    private static byte[] fetch(String answer) throws Exception {
        assertNotNull(answer);
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        HttpURLConnection c = (HttpURLConnection) new URL(json.get("url").getAsString()).openConnection(java.net.Proxy.NO_PROXY);
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }
}
