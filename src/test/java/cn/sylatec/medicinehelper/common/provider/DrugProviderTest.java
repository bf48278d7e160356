package cn.sylatec.medicinehelper.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;

import cn.sylatec.medicinehelper.common.provider.favorite.FavoriteCursor;
import cn.sylatec.medicinehelper.common.provider.favorite.FavoriteQuery;
import cn.sylatec.medicinehelper.common.provider.favorite.FavoriteValues;
import cn.sylatec.medicinehelper.common.provider.history.HistoryColumns;
import cn.sylatec.medicinehelper.common.provider.history.HistoryCursor;
import cn.sylatec.medicinehelper.common.provider.history.HistorySelection;
import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Favourites and history kept in medicinehelper.db through the registered DrugProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class DrugProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void favouritesAreKeptAndReadBackByTypeAndStatus() {
        new FavoriteValues().putBody("1001").putType(1).putStatus(1).insert(resolver);
        new FavoriteValues().putBody("1004").putType(1).putStatus(1).insert(resolver);
        new FavoriteValues().putBody("1004").putType(2).putStatus(1).insert(resolver);

        // removing marks the row status 0 (kept for the sync), it does not delete it
        FavoriteQuery removed = new FavoriteQuery();
        removed.body("1004").and().type(1);
        assertEquals(1, new FavoriteValues().putStatus(0).update(resolver, removed));

        FavoriteQuery active = new FavoriteQuery();
        active.type(1).and().status(1);
        FavoriteCursor cursor = active.query(resolver, null, "_id DESC");
        assertEquals(1, cursor.getCount());
        cursor.moveToNext();
        assertEquals("1001", cursor.getBody());
        cursor.close();

        // the same body and type again replaces the row (UNIQUE ... ON CONFLICT REPLACE)
        new FavoriteValues().putBody("1004").putType(1).putStatus(1).insert(resolver);
        FavoriteQuery all = new FavoriteQuery();
        all.type(1, 2);
        FavoriteCursor both = all.query(resolver);
        assertEquals(3, both.getCount());
        both.close();

        assertEquals(2, new FavoriteQuery().type(1).delete(resolver));
    }

    @Test
    public void historyIsKeptOncePerTypeAndId() {
        new HistoryValues().putType(1).putId(1001).putName("阿莫西林胶囊").putVsName("阿莫西林").insert(resolver);
        new HistoryValues().putType(1).putId(1006).putName("对乙酰氨基酚片").insert(resolver);
        new HistoryValues().putType(1).putId(1001).putName("阿莫西林胶囊").insert(resolver);

        HistoryCursor cursor = new HistorySelection().whereType(1)
                .query(resolver, HistoryColumns.PROJECTION, "_id ASC");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(1006, cursor.getId());
        assertEquals("对乙酰氨基酚片", cursor.getName());
        assertNull(cursor.getVsName());
        cursor.close();
    }
}
