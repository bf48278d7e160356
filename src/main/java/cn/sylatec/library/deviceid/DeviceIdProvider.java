/*
 * Resolves one persistent device ID by checking stores from the nearest to the farthest: the
 * private app file, then a package folder on external storage, then the external storage root.
 * When no stored ID exists, it derives one from hardware values or makes a random UUID. Each ID
 * found or created is written back to the stores checked before it. A later call can then return
 * from the private file directly.
 */
package cn.sylatec.library.deviceid;

import android.content.Context;
import android.text.TextUtils;

/**
 * @Description:检测设备ID
 */

public class DeviceIdProvider {

    /**
     * Stored IDs are returned without the isValidId check; only newly derived or generated IDs are
     * validated.
     */
    public static String getDeviceId(Context context) {

        String deviceId = DeviceIdStorage.loadIdInternal(context);
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        deviceId = DeviceIdStorage.loadIdExternal(context, 0);

        if (!TextUtils.isEmpty(deviceId)) {
            DeviceIdStorage.saveIdInternal(context, deviceId);
            return deviceId;
        }

        // An ID found only at the storage root is copied into the private file and the package
        // folder, but not rewritten at the root.
        deviceId = DeviceIdStorage.loadIdExternal(context, 1);

        if (!TextUtils.isEmpty(deviceId)) {
            DeviceIdStorage.saveIdInternal(context, deviceId);
            DeviceIdStorage.saveIdExternal(context, deviceId, 0);

            return deviceId;
        }

        deviceId = getTelephonyId(context);

        if (!TextUtils.isEmpty(deviceId) && DeviceIdGenerator.isValidId(deviceId)) {
            DeviceIdStorage.saveIdInternal(context, deviceId);
            DeviceIdStorage.saveIdExternal(context, deviceId, 0);
            DeviceIdStorage.saveIdExternal(context, deviceId, 1);
            return deviceId;
        }

        deviceId = DeviceIdGenerator.randomUuid();

        if (!TextUtils.isEmpty(deviceId) && DeviceIdGenerator.isValidId(deviceId)) {
            DeviceIdStorage.saveIdInternal(context, deviceId);
            DeviceIdStorage.saveIdExternal(context, deviceId, 0);
            DeviceIdStorage.saveIdExternal(context, deviceId, 1);
            return deviceId;
        }

        return deviceId;
    }

    /**
     * getHardwareId catches every exception itself and returns null, which moves control to the
     * randomUuid branch.
     */
    private static String getTelephonyId(Context context) {
        String deviceId = null;
        try {
            deviceId = DeviceIdGenerator.getHardwareId(context);
        } catch (SecurityException e) {
            deviceId = DeviceIdGenerator.generateId();
        }
        return deviceId;
    }

    /**
     * Writes to all three stores on a new thread and returns at once. Nothing orders these writes
     * against a concurrent getDeviceId call.
     */
    public static void saveIdAsync(final Context context, final String value) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceIdStorage.saveIdInternal(context, value);
                DeviceIdStorage.saveIdExternal(context, value, 0);
                DeviceIdStorage.saveIdExternal(context, value, 1);
            }
        }).start();
    }

}
