/*
 * Hex-encodes the MD5 digest of a string, giving an empty string if the digest cannot be made.
 */
package cn.sylatec.sso.v2.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string as 32 lower-case hex digits (UTF-8 bytes).
 */
public class Md5Util {

    public static String md5(String text) {
        if (text == null) {
            // Null is hashed as an empty string, so null and "" give the same result.
            text = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff turns the signed byte into 0 to 255, so %02x prints two digits; a byte
                // of -1 becomes ff, not ffffffff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Reached only if MD5 or UTF-8 is unavailable; the caller then gets an empty string
            // instead of a hash.
            return "";
        }
    }
}
