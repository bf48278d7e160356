/*
 * Provides the raw identifiers and the format check used when a device ID has to be created. The
 * check accepts only strings of exactly 32 hex characters. One path hashes telephony and Android
 * settings values into a UUID. The other two paths build IDs from random and time-based values.
 * Every builder removes the dashes from a UUID string, so its output is in the 32-character form
 * the check accepts.
 */
package cn.sylatec.library.deviceid;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * @Description:设备ID兼容
 */

public class DeviceIdGenerator {

    /**
     * Pattern.matches must match the whole string, so a 36-character UUID that still has its
     * dashes fails the check.
     */
    protected static boolean isValidId(String id) {
        return Pattern.matches("[a-f0-9A-F]{32}", id);
    }

    /**
     * Packs four 32-bit values into 16 bytes, in this order: seconds since the epoch, the low 32
     * bits of nanoTime, and two random ints. The bytes are then Base64-encoded on a single line,
     * because flag 2 is NO_WRAP.
     */
    private static String buildRandomToken() {
        int curTime = (int) (System.currentTimeMillis() / 1000);

        int nanoSecs = (int) System.nanoTime();

        int randNo = new Random().nextInt();

        int binGuid0 = new Random().nextInt();
        byte[] baBinGuid0 = intToBytes(curTime);
        byte[] baBinGuid1 = intToBytes(nanoSecs);
        byte[] baBinGuid2 = intToBytes(randNo);
        byte[] baBinGuid3 = intToBytes(binGuid0);
        byte[] baBinGuid = new byte[16];
        System.arraycopy(baBinGuid0, 0, baBinGuid, 0, 4);
        System.arraycopy(baBinGuid1, 0, baBinGuid, 4, 4);
        System.arraycopy(baBinGuid2, 0, baBinGuid, 8, 4);
        System.arraycopy(baBinGuid3, 0, baBinGuid, 12, 4);
        String deviceUuid = Base64.encodeToString(baBinGuid, 2);

        return deviceUuid;
    }

    /**
     * Splits the int into four bytes in big-endian order, so b[0] holds the highest byte.
     */
    private static byte[] intToBytes(int src) {
        byte b[] = new byte[4];
        b[3] = (byte) (src % 256);
        src = src >> 8;
        b[2] = (byte) (src % 256);
        src = src >> 8;
        b[1] = (byte) (src % 256);
        src = src >> 8;
        b[0] = (byte) (src % 256);

        return b;
    }

    /**
     * Any exception, including a missing permission, is swallowed and gives null. The caller then
     * falls back to a random ID.
     */
    protected static String getHardwareId(Context context) {

        String uuid = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // String concatenation turns a null result into the text "null", so hashCode never
            // sees a null reference.
            String tmDevice = "" + tm.getDeviceId();
            String tmSerial = "" + tm.getSimSerialNumber();
            String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The int hash is sign-extended to fill the high 64 bits. The next two lines put the
            // device hash in the upper 32 bits of the low half and the serial hash in its lower 32
            // bits; masking with 0xffffffffL stops sign extension from overwriting the device
            // bits.
            long mostSigBits = androidId.hashCode();
            long deviceBits = (long) tmDevice.hashCode() << 32;
            long leastSigBits = (tmSerial.hashCode() & 0xffffffffL) | deviceBits;
            uuid = new UUID(mostSigBits, leastSigBits).toString();
            uuid = uuid.replace("-", "");
        } catch (Exception e) {

        }
        return uuid;
    }

    /**
     * Feeds the hashCode of the time-based token and of a random UUID into the two UUID halves.
     * The result is always 32 hex characters.
     */
    protected static String generateId() {
        return new UUID(buildRandomToken().hashCode(), UUID.randomUUID().hashCode()).toString().replace("-", "");
    }

    protected static String randomUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
