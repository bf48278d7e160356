package cn.sylatec.library.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.sylatec.library.hybrid.file.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class HybridResourceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A signed patch is verified against assets/hybrid.cer, applied over the bundled pages and then served. */
    @Test
    public void signedPatchIsVerifiedAppliedAndLookedUp() throws Exception {
        File zip = FileUtils.getDownloadFile(app, "hybrid.zip");
        // config.json lists the changes by type: disease.html is modified and guide.html deleted.
        writeZip(zip,
                "config.json", "[{\"file\":\"disease.html\",\"type\":\"modify\"},{\"file\":\"guide.html\",\"type\":\"delete\"}]",
                "disease.html", "<html>patched</html>");
        File sign = FileUtils.getDownloadFile(app, "hybrid.zip.sign");
        // The signature covers the zip's SHA-1 text, not the raw zip bytes.
        write(sign, sign(FileUtils.computeSha1(zip)));

        // Verification comes first; the patch is applied only after the signature passes.
        assertTrue(HybridSignatureVerifier.verifySignature(app, sign, zip));
        assertTrue(HybridResourceFiles.applyPatchZip(app, zip));

        File dir = FileUtils.getResourceDir(app);
        assertEquals("<html>patched</html>", read(new File(dir, "disease.html")));
        assertFalse(new File(dir, "guide.html").exists());
        // curePlan.html and js/bridge.js are not in the zip; their presence shows a patch is laid
        // over a copy of the bundled pages.
        assertTrue(read(new File(dir, "curePlan.html")).contains("bridge.js"));
        assertTrue(new File(dir, "js/bridge.js").exists());

        // Lookups are served from the resource folder only while the path is "SDCard".
        HybridPrefs.setResourcePath(app, "SDCard");
        HybridResourceUpdater updater = HybridResourceUpdater.getInstance();
        // The "#drug" fragment is kept after the page name.
        assertEquals("file://" + dir + "/disease.html#drug", updater.getResourceUrl(app, "disease.html#drug"));
        // a page the patch removed falls back to the bundled copy
        assertEquals("file:///android_asset/dxy_hybrid/guide.html", updater.getResourceUrl(app, "guide.html"));
    }

    /** A complete package is extracted into the app's own files folder, and its pages are served from there. */
    @Test
    public void completePackageIsKeptInTheAppsFilesFolder() throws Exception {
        File zip = FileUtils.getDownloadFile(app, "hybrid.zip");
        writeZip(zip, "disease.html", "<html>complete</html>");
        // Despite the method name, the package goes under the app's files folder, as the lookup
        // below shows.
        assertTrue(HybridResourceFiles.extractToSdcard(app, zip));

        HybridPrefs.setResourcePath(app, "SDCard");
        File served = new File(app.getFilesDir(), "hybrid/resource/disease.html");
        assertEquals("file://" + served, HybridResourceUpdater.getInstance().getResourceUrl(app, "disease.html"));
        assertEquals("<html>complete</html>", read(served));
    }

    /** A signature of other content, or a missing one, is refused. */
    @Test
    public void tamperedOrUnsignedPackageIsRefused() throws Exception {
        File zip = FileUtils.getDownloadFile(app, "hybrid.zip");
        writeZip(zip, "disease.html", "<html>a</html>");
        File sign = FileUtils.getDownloadFile(app, "hybrid.zip.sign");
        // A valid signature over other data fails against this zip's hash.
        write(sign, sign("0000"));
        assertFalse(HybridSignatureVerifier.verifySignature(app, sign, zip));
        // An empty signature file is refused as well.
        write(sign, "");
        assertFalse(HybridSignatureVerifier.verifySignature(app, sign, zip));
    }

    /** A newer app version drops the downloaded package: pages come from the app again. */
    @Test
    public void newerAppVersionResetsToBundledPages() throws Exception {
        HybridResourceUpdater updater = HybridResourceUpdater.getInstance();
        // The first call records version 5 as the known app version.
        updater.updateAppVersion(app, 5);
        HybridPrefs.setResourcePath(app, "SDCard");
        HybridPrefs.setSdcardVersion(app, 7);
        write(new File(FileUtils.getResourceDir(app), "article.html"), "<html>new</html>");

        // Repeating the same version leaves the "SDCard" path untouched.
        updater.updateAppVersion(app, 5);
        assertEquals("SDCard", HybridPrefs.getResourcePath(app));
        // A higher version resets the path to "App" and the folder version to 0, even though
        // article.html still exists in the folder.
        updater.updateAppVersion(app, 6);
        assertEquals("App", HybridPrefs.getResourcePath(app));
        assertEquals(0, HybridPrefs.getSdcardVersion(app));
        assertEquals("file:///android_asset/dxy_hybrid/article.html", updater.getResourceUrl(app, "article.html"));
    }

    /**
     * Signs the UTF-8 bytes of data with SHA1withRSA using the key stored under alias "hybrid" in
     * a PKCS12 test resource, and returns the signature as single-line Base64.
     */
    private static String sign(String data) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = HybridResourceTest.class.getResourceAsStream("/hybrid/hybrid-signing.p12")) {
            ks.load(in, "hybridtest".toCharArray());
        }
        PrivateKey key = (PrivateKey) ks.getKey("hybrid", "hybridtest".toCharArray());
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    /**
     * Arguments come in name and text pairs; an odd count throws at the read of the missing text.
     */
    private static void writeZip(File zip, String... nameAndText) throws Exception {
        // The parent folders are created first, since the download folder may not exist yet.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameAndText[i]));
                out.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    /**
     * Creates the parent folders and overwrites any existing file.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
