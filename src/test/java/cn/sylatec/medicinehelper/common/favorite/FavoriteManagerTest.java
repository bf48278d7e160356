/*
 * Drives FavoriteManager through local toggles and then a server sync under Robolectric. Each
 * toggle of a type 1 id records a row through the provider, shows a toast and posts a
 * FavoriteChangeEvent, which this class collects through its EventBus subscriber. The third toggle
 * undoes the first, so the test checks both the event for the undo and the status 0 row it leaves.
 * Signing in through ServerRule supplies the static session token that syncFavorites sends. The
 * test then pumps the main looper until no status 0 rows remain. The @After method unregisters the
 * subscriber and clears the token and login type, so later tests start signed out.
 */
package cn.sylatec.medicinehelper.common.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.testing.ServerRule;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Favourites: kept in the provider as the user toggles them, then synced with the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class FavoriteManagerTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Filled by onEvent while this instance is registered: add 1001, add 1004, remove 1001, so
     * index 2 is the undo.
     */
    private final List<FavoriteChangeEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(FavoriteChangeEvent event) {
        events.add(event);
    }

    @After
    public void signOut() {
        EventBus.getDefault().unregister(this);
        CommonApplication.ssoAccessToken = null;
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    @Test
    public void toggledFavouritesAreKeptThenSyncedWithTheServer() {
        Context context = RuntimeEnvironment.getApplication();
        // Registration happens inside the test body; signOut undoes it after every test, including
        // a failed one.
        EventBus.getDefault().register(this);

        FavoriteManager.toggleFavorite(context, 1, "1001");
        assertTrue(FavoriteManager.isFavorite(context, 1, "1001"));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        FavoriteManager.toggleFavorite(context, 1, "1004");
        FavoriteManager.toggleFavorite(context, 1, "1001");
        assertFalse(FavoriteManager.isFavorite(context, 1, "1001"));
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        // Three events in all, the last carrying favorite false for id 1001.
        assertEquals(3, events.size());
        assertFalse(events.get(2).favorite);
        assertEquals("1001", events.get(2).id);
        // a removal is kept (status 0) until it is uploaded
        assertEquals(Arrays.asList("1001"), FavoriteManager.getFavoriteBodies(context, 1, 0));

        CommonApplication.ssoAccessToken = JsonParser.parseString(ServerRule.signIn("doctor_li", "Passw0rd1"))
                .getAsJsonObject().get("token").getAsString();
        // The sync finishes asynchronously. The loop below runs main-looper callbacks until the
        // pending status 0 rows are gone, and the 60 second cap turns a stalled sync into failed
        // assertions instead of a hang.
        FavoriteManager.syncFavorites(context, 1, true);
        long end = System.currentTimeMillis() + 60000;
        while (FavoriteManager.getFavoriteBodies(context, 1, 0).size() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // after the upload the local list is the server's: the removal is gone, the addition kept
        assertTrue(FavoriteManager.getFavoriteBodies(context, 1, 0).isEmpty());
        assertTrue(new HashSet<>(FavoriteManager.getFavoriteBodies(context, 1, 1)).contains("1004"));
        assertFalse(FavoriteManager.getFavoriteBodies(context, 1, 1).contains("1001"));
        // The per-type cache flag for type 1 shows the sync recorded its completion.
        assertTrue(CommonApplication.CacheUtil.isFavorSync(context, 1));
    }
}
