/*
 * Loads the native library drugs_encryption when the class is first used and exposes two native
 * getters. It also has helpers that Base64-decode a string and AES-decrypt the result with a key
 * given as text. Both helpers swallow every exception and return null instead, so callers must
 * check for null.
 */
package cn.sylatec.medicinehelper.util;

import android.content.Context;
import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
	static {
		System.loadLibrary("drugs_encryption");
	}

	public static native String getNativeDBPwd(Context context);

	public static native String getNativeAppCode(Context context);

	/**
	 * Returns null when the input is null or is not valid Base64.
	 */
	public static byte[] decodeBase64(String base64edPwd) {
		byte[] ret = null;
		try {
			if (base64edPwd != null) {
				ret = Base64.decode(base64edPwd.getBytes(), Base64.DEFAULT);
			}
		} catch (Exception ignored) {
		}
		return ret;
	}

	public static String decryptAes(String base64edPwd, String aesKey) {
		String ret = null;
		// A null result here makes doFinal throw, so the method returns null.
		byte[] realPwd = decodeBase64(base64edPwd);
		try {
			// The key bytes use the platform default charset. AES accepts only 16, 24 or 32 of
			// them; any other length makes init throw, and the method returns null.
			Key k = new SecretKeySpec(aesKey.getBytes(), "AES");
			// With NoPadding, doFinal only succeeds when the decoded length is a multiple of 16:
			// 32 bytes decrypt, while 30 throw and give null.
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(Cipher.DECRYPT_MODE, k);
			c.getBlockSize();
			ret = new String(c.doFinal(realPwd));
		} catch (Exception ignored) {
		}
		return ret;
	}
}
