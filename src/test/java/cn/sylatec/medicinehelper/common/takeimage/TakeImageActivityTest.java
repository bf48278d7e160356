package cn.sylatec.medicinehelper.common.takeimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.favorite.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TakeImageActivityTest {

    @Test
    public void aPhoneWithoutPicturesClosesThePickerAndSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        CommonApplication.appContext = app;
        CommonApplication.configStore = new AppPreferences(app);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        TakeImageActivity.launch(page, 7, 3);
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(3, intent.getIntExtra("maxNumber", 0));

        // finishing in onCreate, the page is never shown
        TakeImageActivity picker = Robolectric.buildActivity(TakeImageActivity.class, intent).create().get();

        assertTrue(picker.isFinishing());
        assertEquals("手机无图片", ShadowToast.getTextOfLatestToast());
    }
}
