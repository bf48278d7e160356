/*
 * Covers small rules of several helpers: which exceptions count as network failures, pulling a
 * link out of shared text, and the fast-click guard driven by Robolectric's shadow clock. It also
 * covers JSON reads for bridge parameters and recursive directory deletion. The clock steps in the
 * second test are cumulative, so their order matters.
 */
package cn.sylatec.medicinehelper.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * A fresh folder is made for each test and removed by JUnit afterwards, so deleteDir works on
     * real files outside app storage.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void onlyConnectionFailuresCountAsNetworkErrors() {
        // The UnknownHostException is only the cause of a RuntimeException, so the check must look
        // past the top-level type to return true.
        assertTrue(NetworkUtils.isNetworkException(new RuntimeException(new UnknownHostException("drugs.mainsite.example"))));
        assertTrue(NetworkUtils.isNetworkException(new java.net.SocketTimeoutException()));
        assertFalse(NetworkUtils.isNetworkException(new IllegalStateException("bad json")));
        // A null exception yields false rather than an error.
        assertFalse(NetworkUtils.isNetworkException(null));
    }

    @Test
    public void aSharedTextGivesBackItsLinkAndTapsTooCloseTogetherAreDropped() {
        // The link sits between text on both sides, and it comes back with its whole query, &
        // included. Text with no link gives null.
        assertEquals("https://drugs.mainsite.example/share/drug?id=12&from=app",
                ShareUrlParser.extractUrl("【用药助手】阿司匹林 https://drugs.mainsite.example/share/drug?id=12&from=app 点击查看"));
        assertNull(ShareUrlParser.extractUrl("用药助手"));

        // The first second puts the clock well past any earlier click, so the first call is not
        // fast. 200 ms later it is fast, and 600 ms after that it is not. The guard's window is
        // therefore longer than 200 ms and at most 800 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertFalse(ClickUtils.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertTrue(ClickUtils.isFastClick());
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertFalse(ClickUtils.isFastClick());
    }

    @Test
    public void bridgeParamsAreReadAsTextAndMapsAndDirectoriesAreDeletedWhole() throws Exception {
        JSONObject params = new JSONObject("{\"method\":\"GET\",\"params\":{\"id\":\"3\"},\"userinfo\":{\"a\":[1,{\"b\":null}]}}");
        assertEquals("GET", JsonUtils.getString(params, "method"));
        // A nested object comes back as its JSON text, and a missing key comes back as an empty
        // string, not null.
        assertEquals("{\"id\":\"3\"}", JsonUtils.getString(params, "params"));
        assertEquals("", JsonUtils.getString(params, "url"));
        Map<String, Object> user = JsonUtils.toMap(params.getJSONObject("userinfo"));
        // toMap also converts arrays and objects nested inside, and a JSON null inside them prints
        // as null.
        assertEquals("[1, {b=null}]", user.get("a").toString());

        File dir = tmp.newFolder("cache");
        File sub = new File(dir, "img");
        assertTrue(sub.mkdirs());
        write(new File(sub, "a.png"));
        write(new File(dir, "b.json"));
        // The tree holds a subfolder with a file as well as a top-level file, so deletion must
        // empty children first. A true result and the missing root show that everything went.
        assertTrue(FileUtils.deleteDir(dir.getPath()));
        assertFalse(dir.exists());
    }

    private static void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
    }
}
