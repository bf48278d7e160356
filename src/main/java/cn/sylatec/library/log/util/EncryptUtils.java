/*
 * Encrypts report text with AES, using a key derived from the salt, and returns Base64 text. It
 * returns null on null input or on any failure.
 */
package cn.sylatec.library.log.util;

import android.util.Base64;

import cn.sylatec.library.log.jni.DXYLogJni;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 上报内容加密：AES，密钥为盐的 MD5，结果 Base64。失败时返回 null。
 */
public class EncryptUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encrypt(String content) {
        if (content == null) {
            return null;
        }
        try {
            // MD5 yields 16 bytes, so the key is AES-128.
            byte[] key = MessageDigest.getInstance("MD5").digest(new DXYLogJni().getSalt().getBytes(UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // NO_WRAP keeps the Base64 output on one line with no line breaks.
            return Base64.encodeToString(cipher.doFinal(content.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.logInfo("encrypt: " + e.getMessage());
            return null;
        }
    }
}
