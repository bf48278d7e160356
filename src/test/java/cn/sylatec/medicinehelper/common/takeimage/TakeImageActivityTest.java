/*
 * Tests the image picker's album list against a fake media store. Pictures is a ContentProvider
 * registered under MediaStore.AUTHORITY. Its query builds a MatrixCursor from the static rows
 * list, mapping bucket name, size and path into whichever columns are requested and numbering _id
 * from 1. setUp resets the static context and config store and empties rows. Through reflection it
 * also empties the images and albums lists that MediaStoreScanner.INSTANCE keeps between cases.
 * openPicker launches TakeImageActivity from a plain activity and rebuilds it from the recorded
 * intent. albumTitles lays out the album list at a fixed size so its item views exist to be read.
 */
package cn.sylatec.medicinehelper.common.takeimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.R;
import cn.sylatec.medicinehelper.common.favorite.AppPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TakeImageActivityTest {

    /** The pictures the phone's media store lists: bucket (folder) name, size and path. */
    public static class Pictures extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates sees the rows each test adds; setUp
         * clears it.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection; any requested column other than the four
            // below stays null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    if (MediaStore.Images.Media.BUCKET_DISPLAY_NAME.equals(projection[c])) row[c] = rows.get(i)[0];
                    if (MediaStore.Images.Media.SIZE.equals(projection[c])) row[c] = rows.get(i)[1];
                    if (MediaStore.Images.Media.DATA.equals(projection[c])) row[c] = rows.get(i)[2];
                    // _id is the 1-based position of the row in the list.
                    if (MediaStore.Images.Media._ID.equals(projection[c])) row[c] = i + 1;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonApplication.appContext = app;
        CommonApplication.configStore = new AppPreferences(app);
        Pictures.rows.clear();
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        // the scanner keeps what it found for the whole process: each case starts as a fresh start
        for (String name : new String[] {"images", "albums"}) {
            // The fields are private, hence getDeclaredField and setAccessible. Both must exist
            // and hold Lists, or setUp throws.
            Field field = MediaStoreScanner.class.getDeclaredField(name);
            field.setAccessible(true);
            ((List<?>) field.get(MediaStoreScanner.INSTANCE)).clear();
        }
    }

    private static TakeImageActivity openPicker() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        TakeImageActivity.launch(page, 7, 3);
        // The launch is only recorded; its intent, with the extras set by launch, is used to build
        // the picker itself.
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TakeImageActivity.class, intent).setup().get();
    }

    /** The titles the album list shows, top to bottom. */
    private static List<String> albumTitles(TakeImageActivity picker) {
        RecyclerView albums = picker.findViewById(R.id.albums);
        // A RecyclerView creates item views only during layout, so an exact 1080 by 1920 pass is
        // needed before children can be counted.
        albums.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        albums.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < albums.getChildCount(); i++) {
            titles.add(((TextView) albums.getChildAt(i).findViewById(R.id.album_item_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void aPictureOutsideAnyFolderIsOfferedWithTheOthers() {
        // a picture in the storage root has no bucket name
        Pictures.rows.add(new Object[] {null, 2048L, "/sdcard/scan.jpg"});
        Pictures.rows.add(new Object[] {"Camera", 4096L, "/sdcard/DCIM/Camera/a.jpg"});

        TakeImageActivity picker = openPicker();

        assertFalse(picker.isFinishing());
        // Trace: two pictures give the first entry a count of 2. The picture without a bucket name
        // gets an empty title with 1, and Camera also gets 1.
        assertEquals("[全部(2), (1), Camera(1)]", albumTitles(picker).toString());
    }

    @Test
    public void picturesTakenAfterAnEmptyPickerAreOfferedOnceUnderAll() {
        // With no rows, the first opening finishes at once and shows the empty toast.
        assertTrue(openPicker().isFinishing());
        assertEquals("手机无图片", ShadowToast.getTextOfLatestToast());

        Pictures.rows.add(new Object[] {"Camera", 4096L, "/sdcard/DCIM/Camera/a.jpg"});
        TakeImageActivity picker = openPicker();

        assertFalse(picker.isFinishing());
        // The count of 1 shows the new picture is counted once under the first entry, although the
        // scanner ran twice in this process.
        assertEquals("[全部(1), Camera(1)]", albumTitles(picker).toString());
    }

    @Test
    public void aPhoneWithoutPicturesClosesThePickerAndSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        CommonApplication.appContext = app;
        CommonApplication.configStore = new AppPreferences(app);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        TakeImageActivity.launch(page, 7, 3);
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        // The 3 passed to launch travels as the "maxNumber" extra.
        assertEquals(3, intent.getIntExtra("maxNumber", 0));

        // finishing in onCreate, the page is never shown
        TakeImageActivity picker = Robolectric.buildActivity(TakeImageActivity.class, intent).create().get();

        assertTrue(picker.isFinishing());
        assertEquals("手机无图片", ShadowToast.getTextOfLatestToast());
    }
}
