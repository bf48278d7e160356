package cn.sylatec.library.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;

import cn.sylatec.library.ad.util.AdPrefs;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.testing.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ads: init fetches the app's ads from the ad server into the cache; the splash slot then yields its
 * ad, with a fresh page id, and its click is reported. Ads outside their time window and unknown slots
 * give nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJobTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashAdIsFetchedCachedAndShown() throws Exception {
        AdManager.init(app);
        awaitCache();

        AdvertisementBean splash = AdManager.getAd(app, "16191");
        assertNotNull(splash);
        assertTrue(splash.getMaterial_src().startsWith("https://"));
        assertEquals(32, splash.getPage_id().length());
        // the click goes to the ad server as the material address with the page id; the screen then opens its link
        AdManager.openMaterial(app, splash);
        assertEquals("https://i.mainsite.example/html/spring.html", AdManager.getLinkParam(splash.getMaterial_url()));
        // the news list's slot has an ad with a link too (the list shows it as a row only then)
        assertEquals("https://i.mainsite.example/html/lecture.html", AdManager.getLinkParam(AdManager.getAd(app, "14160").getMaterial_url()));
    }

    @Test
    public void adsOutsideTheirWindowAndUnknownSlotsGiveNothing() throws Exception {
        AdManager.init(app);
        awaitCache();
        // the cache holds one ad per slot as the server sent it; a stored ad whose window has passed is never shown
        String expired = "{\"16782\":[{\"material_id\":\"73\",\"material_src\":\"https://images.example/download/old.png\","
                + "\"slot_start\":\"2018-01-01 00:00:00\",\"slot_end\":\"2018-12-31 23:59:59\"}]}";
        AdPrefs.put(app, "dxy_ad", "ad_data", expired);
        assertNull(AdManager.getAd(app, "16782"));
        assertNull(AdManager.getAd(app, "no-such-slot"));
        assertNull(AdManager.getAd(app, ""));
    }

    private void awaitCache() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (!TextUtils.isEmpty((String) AdPrefs.get(app, "dxy_ad", "ad_data", ""))) {
                return;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no ads cached");
    }
}
