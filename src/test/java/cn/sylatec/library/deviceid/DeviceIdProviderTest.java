/*
 * Checks that a device id is created on the first request, passes the generator's validity check,
 * is written to storage, and that a second request returns that same stored value.
 */
package cn.sylatec.library.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sylatec.medicinehelper.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    @Test
    public void deviceIdIsMadeOnceThenReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        // The package and app-name checks confirm the id is made under this application's own
        // manifest and resources.
        assertEquals("cn.sylatec.medicinehelper", app.getPackageName());
        assertEquals("用药助手", app.getString(R.string.app_name));

        String first = DeviceIdProvider.getDeviceId(app);
        assertTrue(first, DeviceIdGenerator.isValidId(first));
        assertEquals(first, DeviceIdStorage.loadIdInternal(app));
        // Matching the first value shows the second request reads the stored id back rather than
        // generating a new one.
        assertEquals(first, DeviceIdProvider.getDeviceId(app));
    }
}
