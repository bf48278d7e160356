/*
 * Wraps a native library that supplies database passwords and an app code, along with Java helpers
 * for AES, SHA-1 and Base64. A database password is chosen by an integer derived from a version
 * name. Category values can be re-encrypted from the current database password to the category
 * password, or decrypted with the latter.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.sylatec.medicinehelper.common.CommonApplication;

public class Encryption {
    static {
        // Must run before any of the three native methods is called; if the library cannot be
        // loaded, the class fails to initialize.
        System.loadLibrary("drugs_encryption");
    }

    /**
     * The context is not used; the result equals getCurrentDbPassword().
     */
    public static String getDbPassword(Context context) {
        return getCurrentDbPassword();
    }

    public static String getDbPasswordForVersion(String versionName) {
        return getNativeDBPassword(versionToInt(versionName));
    }

    public static String getCurrentDbPassword() {
        return getNativeDBPassword(versionToInt(CommonApplication.versionName));
    }

    public static String getAppCode() {
        return getNativeAppCode();
    }

    /**
     * Drops the dots and pads with zeros: 1.2 (one dot) gives 1200, 1.2.3 gives 1230, and a name
     * with no dot or with non-digit parts gives 0.
     */
    private static int versionToInt(String version) {
        try {
            boolean contains = version.contains(".");
            boolean singleDot = contains ? (version.indexOf(".") == version.lastIndexOf(".")) : false;
            return contains ? singleDot ? Integer.parseInt(version.replaceAll("[.]", "") + "00") : Integer.parseInt(version.replaceAll("[.]", "") + "0") : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Decodes Base64, then decrypts with AES/ECB/PKCS5Padding using the key string's bytes as the
     * key, which must be 16, 24 or 32 bytes long; bad Base64, a wrong key or any other failure
     * returns null.
     */
    public static String decryptAes(String content, String key) {
        byte[] srcBytes = decodeBase64(content);
        try {
            Key k = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, k);
            byte[] resultBytes = cipher.doFinal(srcBytes);
            return new String(resultBytes);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] decryptAesBytes(byte[] srcBytes, String key) {
        try {
            Key k = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, k);
            return cipher.doFinal(srcBytes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encrypts the UTF-8 bytes and returns Base64 with DEFAULT flags, which inserts line breaks
     * that decodeBase64 accepts; any failure returns null.
     */
    public static String encryptAes(String content, String key) {
        try {
            Key k = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, k);
            return new String(Base64.encode(cipher.doFinal(content.getBytes("utf-8")), Base64.DEFAULT));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Produces 40 lowercase hex characters, padding bytes below 0x10 with a leading zero, e.g.
     * byte 0x0a becomes 0a.
     */
    public static String sha1(String origin) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(origin.getBytes());
            byte[] data = sha1.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : data) {
                String hex = Integer.toHexString(b & 255);
                if (hex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static byte[] decodeBase64(String base64) {
        if (base64 == null) return null;
        try {
            return Base64.decode(base64.getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    private static native String getNativeDBPassword(int versionCode);

    /**
     * Decrypts with the current database password and re-encrypts with the category password; a
     * value that fails to decrypt ends as null, and empty input is returned unchanged.
     */
    public static String reencryptCateValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        String decodedText = decryptAes(value, getCurrentDbPassword());
        decodedText = encryptAes(decodedText, getNativeCateDBPassword());
        return decodedText;
    }

    public static String decryptCateValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        return decryptAes(value, getNativeCateDBPassword());
    }

    private static native String getNativeCateDBPassword();

    private static native String getNativeAppCode();
}
