/*
 * Round-trips deep links through UrlUtil. Links from buildUri are parsed back with
 * android.net.Uri, ids are read from both the query form and the path form, and
 * handleUri/handleUrl report whether the app took a link.
 */
package cn.sylatec.medicinehelper.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The deep links dxy-drugs:// that pushes, ads and pages carry: how they are built and read.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlUtilTest {

    @Test
    public void deepLinksAreBuiltAndRead() {
        // The title holds spaces and an ampersand. getQueryParameter reads it back unchanged,
        // which shows buildUri encodes it rather than letting the & split the query.
        Uri news = Uri.parse(UrlUtil.buildUri("news", "2747", "新药 & 指南"));
        assertEquals("news", UrlUtil.getHost(news));
        assertEquals("2747", news.getQueryParameter("id"));
        assertEquals("新药 & 指南", news.getQueryParameter("title"));
        // An empty title leaves the title parameter out entirely. A host with no arguments yields
        // a link with no query at all.
        assertFalse(UrlUtil.buildUri("drugs", "3", "").contains("title"));
        assertEquals("dxy-drugs://text", UrlUtil.buildUri("text"));

        assertEquals(2747, UrlUtil.getIdFromUrl("dxy-drugs://news?id=2747"));
        // Here the id is taken from the number at the end of the path. A path ending in a
        // non-number gives -1.
        assertEquals(393, UrlUtil.getIdFromUrl("https://drugs.example/article/393"));
        assertEquals(-1, UrlUtil.getIdFromUrl("https://drugs.example/ad/landing"));
        // The comparison ignores the scheme, a trailing slash and the query string.
        assertTrue(UrlUtil.isSameUrl("https://auth.example/doctor/identify/", "http://auth.example/doctor/identify?from=ad"));

        // index and text stay on the main screen; web pages and unknown links are not the app's.
        assertTrue(UrlUtil.handleUri(RuntimeEnvironment.getApplication(), Uri.parse("dxy-drugs://index"), null));
        assertFalse(UrlUtil.handleUri(RuntimeEnvironment.getApplication(), Uri.parse("dxy-drugs://nowhere"), null));
        assertFalse(UrlUtil.handleUrl(RuntimeEnvironment.getApplication(), "https://drugs.example/index.html"));
        // A known host with a non-numeric id is also reported as not handled.
        assertFalse(UrlUtil.handleUri(RuntimeEnvironment.getApplication(), Uri.parse("dxy-drugs://drugs?id=x"), null));
    }
}
