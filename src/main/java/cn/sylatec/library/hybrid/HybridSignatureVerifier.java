/*
 * Checks a downloaded package against its signature file. It verifies the hash from
 * FileUtils.computeSha1 with the public key of the X.509 certificate stored in the app assets as
 * hybrid.cer.
 */
package cn.sylatec.library.hybrid;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.library.hybrid.file.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 签名校验
 */

public class HybridSignatureVerifier {

  public static boolean verifySignature(Context context, File signFile, File zipFile) {
    String sign = FileUtils.readFileAsString(signFile);
    String zipSha1 = FileUtils.computeSha1(zipFile);
    PublicKey publicKey = loadPublicKey(context);
    // A missing key, empty signature text or empty hash returns false before
    // FileUtils.verifySignature is called.
    return publicKey != null && !TextUtils.isEmpty(sign) &&
        !TextUtils.isEmpty(zipSha1) && FileUtils.verifySignature(zipSha1, sign, publicKey);
  }

  public static PublicKey loadPublicKey(Context context) {
    try {
      InputStream is = context.getAssets().open("hybrid.cer");
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      X509Certificate x509Certificate =
          (X509Certificate) certificateFactory.generateCertificate(is);
      is.close();
      return x509Certificate.getPublicKey();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
