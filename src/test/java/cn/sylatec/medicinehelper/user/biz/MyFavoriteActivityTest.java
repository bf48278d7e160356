/*
 * Adds a favourite locally under 9, syncs it to the server and waits for the sync flag, then opens
 * the favourites screen on its fourth tab. The row there must carry the expected title. For this
 * non-Pro account, a tap must open the Pro payment dialog rather than the detail.
 */
package cn.sylatec.medicinehelper.user.biz;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.SignedInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An infection favourite synced to the server is listed on the favourites page's infection
 * tab; for a user who is not Pro the row is locked and opens the Pro sheet instead of the detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class MyFavoriteActivityTest {

    @Rule
    public SignedInRule signedIn = new SignedInRule();

    @Test
    public void syncedInfectionFavouriteIsListedAndLocked() {
        Application app = RuntimeEnvironment.getApplication();
        // Adds favourite "601" under 9, then syncs it with false as the last argument; isFavorSync
        // reports when that sync has finished.
        FavoriteManager.addFavorite(app, 9, "601");
        FavoriteManager.syncFavorites(app, 9, false);
        assertTrue(await(() -> CommonApplication.CacheUtil.isFavorSync(app, 9)));

        MyFavoriteActivity activity = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        // The tab's fragment gets its view only once the pager builds the page, so the helper is
        // polled until it returns one.
        assertTrue(await(() -> favoriteFragment(activity) != null));
        RecyclerView list = favoriteFragment(activity).getView().findViewById(R.id.rv_favor_stuff);
        assertTrue(await(() -> list.getChildCount() > 0));
        assertEquals("肺炎（成人，门诊）", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        // a row, not the whole list
        assertTrue(list.getChildAt(0).getHeight() < list.getHeight() / 2);

        // For this account the tap must add the dialog tagged ProPayDialog to the activity's
        // fragment manager.
        list.getChildAt(0).performClick();
        assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentByTag("ProPayDialog") != null));
    }

    /**
     * Returns the first FavoriteFragment in the activity's fragment manager whose view exists, or
     * null when none has one yet.
     */
    private static Fragment favoriteFragment(MyFavoriteActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FavoriteFragment && f.getView() != null) return f;
        }
        return null;
    }
}
