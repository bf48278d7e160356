/*
 * Writes and reads rows through the generated Values, Query and Cursor helpers on the test
 * application's ContentResolver. The favourite test inserts three rows, flips one to status 0 with
 * an update, queries the active type 1 rows, re-inserts a duplicate and finally deletes type 1.
 * The history test checks that repeating a type and id leaves a single row. The package test
 * inserts into DrugCatProvider, updates only the progress column and reads the whole row back. All
 * of that last work runs on an IO thread.
 */
package cn.sylatec.medicinehelper.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cn.sylatec.medicinehelper.common.provider.exdrugdb.provider.DrugCatProvider;
import cn.sylatec.medicinehelper.common.provider.favorite.FavoriteCursor;
import cn.sylatec.medicinehelper.common.provider.favorite.FavoriteQuery;
import cn.sylatec.medicinehelper.common.provider.favorite.FavoriteValues;
import cn.sylatec.medicinehelper.common.provider.history.HistoryColumns;
import cn.sylatec.medicinehelper.common.provider.history.HistoryCursor;
import cn.sylatec.medicinehelper.common.provider.history.HistorySelection;
import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Favourites and history kept in medicinehelper.db through the registered DrugProvider, and the offline
 * packages' rows through DrugCatProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class DrugProviderTest {

    /**
     * Taken from the Robolectric application, so requests reach the providers registered for the
     * test app.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void favouritesAreKeptAndReadBackByTypeAndStatus() {
        new FavoriteValues().putBody("1001").putType(1).putStatus(1).insert(resolver);
        new FavoriteValues().putBody("1004").putType(1).putStatus(1).insert(resolver);
        // The same body under type 2 is a separate row: body and type together identify a
        // favourite.
        new FavoriteValues().putBody("1004").putType(2).putStatus(1).insert(resolver);

        // removing marks the row status 0 (kept for the sync), it does not delete it
        FavoriteQuery removed = new FavoriteQuery();
        removed.body("1004").and().type(1);
        // update returns the number of changed rows; only body 1004 of type 1 matches.
        assertEquals(1, new FavoriteValues().putStatus(0).update(resolver, removed));

        FavoriteQuery active = new FavoriteQuery();
        active.type(1).and().status(1);
        // Newest first with a null projection; after the update only 1001 is type 1 with status 1.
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
        // Three rows: 1001 and 1004 under type 1, 1004 under type 2. The re-insert replaced a row
        // rather than adding a fourth.
        assertEquals(3, both.getCount());
        both.close();

        // Both type 1 rows go; the type 2 row stays.
        assertEquals(2, new FavoriteQuery().type(1).delete(resolver));
    }

    @Test
    public void historyIsKeptOncePerTypeAndId() {
        new HistoryValues().putType(1).putId(1001).putName("阿莫西林胶囊").putVsName("阿莫西林").insert(resolver);
        new HistoryValues().putType(1).putId(1006).putName("对乙酰氨基酚片").insert(resolver);
        new HistoryValues().putType(1).putId(1001).putName("阿莫西林胶囊").insert(resolver);

        HistoryCursor cursor = new HistorySelection().whereType(1)
                .query(resolver, HistoryColumns.PROJECTION, "_id ASC");
        // Only ids 1001 and 1006 remain. With ascending _id, 1006 comes first, so the repeated
        // 1001 insert replaced the earlier row under a later _id.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(1006, cursor.getId());
        assertEquals("对乙酰氨基酚片", cursor.getName());
        // The 1006 row was inserted without a vs name, so it reads back as null.
        assertNull(cursor.getVsName());
        cursor.close();
    }

    @Test
    public void aPackagesProgressUpdateKeepsItsOtherColumns() {
        // The update and query below address this row URI and find the row inserted with cat_id 7.
        Uri row = ContentUris.withAppendedId(DrugCatProvider.CONTENT_URI, 7);
        ContentValues values = new ContentValues();
        values.put("cat_id", 7);
        values.put("cat_nm", "抗感染药");
        values.put("size", 1048576L);
        values.put("lat_v", "20190301");
        ContentValues progress = new ContentValues();
        progress.put("dld_prg", 40);
        // the package database is not read on the main thread
        Cursor cursor = Single.fromCallable(() -> {
            resolver.insert(DrugCatProvider.CONTENT_URI, values);
            assertEquals(1, resolver.update(row, progress, null, null));
            return resolver.query(row, null, null, null, null);
        }).subscribeOn(Schedulers.io()).blockingGet();
        cursor.moveToFirst();
        // Only dld_prg was in the update values; the other three columns must come back as
        // inserted.
        assertEquals(40, cursor.getInt(cursor.getColumnIndex("dld_prg")));
        assertEquals("抗感染药", cursor.getString(cursor.getColumnIndex("cat_nm")));
        assertEquals(1048576L, cursor.getLong(cursor.getColumnIndex("size")));
        assertEquals("20190301", cursor.getString(cursor.getColumnIndex("lat_v")));
        cursor.close();
    }
}
