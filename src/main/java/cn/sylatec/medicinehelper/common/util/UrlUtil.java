/*
 * Builds, compares and dispatches links that use the app's own scheme. buildUri composes links,
 * while getIdFromUrl and isSameUrl work on any URL string. handleUrl filters web links by scheme
 * and passes them to handleUri, which switches on the host and opens the matching screen through
 * Navigator or ARouter. handleUri returns false for a foreign scheme, an unknown host, a numeric
 * id that does not parse, or an ad link without a url, so callers can fall back to default
 * handling. getUrlId, parseIdFromUrl, tryOpenInApp and getEventName only forward to other methods.
 */
package cn.sylatec.medicinehelper.common.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.activity.WebActivity;

import com.alibaba.android.arouter.launcher.ARouter;

/**
 * 应用内链接 dxy-drugs://：推送、广告、启动页与网页中的链接都在这里分发到对应页面
 */
public class UrlUtil {

    public static final String SCHEME = "dxy-drugs";

    /**
     * dxy-drugs://type?id=…&title=…；title 为空时不带
     */
    public static String buildUri(String type, String id, String title) {
        Uri.Builder builder = new Uri.Builder().scheme(SCHEME).authority(type)
                .appendQueryParameter("id", id);
        if (!TextUtils.isEmpty(title)) {
            builder.appendQueryParameter("title", title);
        }
        return builder.build().toString();
    }

    public static String buildUri(String type) {
        // Plain concatenation: no parameters are added and type is not encoded, unlike the other
        // overload.
        return SCHEME + "://" + type;
    }

    public static String getHost(Uri uri) {
        return uri == null ? null : uri.getHost();
    }

    /**
     * 活动页链接的事件名，即 dxy-drugs://event_double12 的 host
     */
    public static String getEventName(Uri uri) {
        return getHost(uri);
    }

    /**
     * 两个链接的 host 与 path 相同即视为同一页面（不计协议、参数与末尾的 /）
     */
    public static boolean isSameUrl(String url1, String url2) {
        if (TextUtils.isEmpty(url1) || TextUtils.isEmpty(url2)) {
            return false;
        }
        Uri a = Uri.parse(url1);
        Uri b = Uri.parse(url2);
        return TextUtils.equals(a.getHost(), b.getHost()) && TextUtils.equals(trimPath(a.getPath()), trimPath(b.getPath()));
    }

    private static String trimPath(String path) {
        if (path == null) {
            return "";
        }
        // Loops so that several trailing slashes are all dropped; a path made only of slashes
        // becomes empty, the same as no path.
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * 链接中的 id：参数 id，否则路径最后一段的数字；没有时为 -1
     */
    public static int getIdFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto: throw on getQueryParameter, so they go straight to the last
        // path segment.
        String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
        if (TextUtils.isEmpty(id)) {
            id = uri.getLastPathSegment();
        }
        try {
            // When no segment exists, id is null and parseInt(null) throws NumberFormatException,
            // so that case ends as -1 too; so do values outside int range.
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int getUrlId(String url) {
        return getIdFromUrl(url);
    }

    public static int parseIdFromUrl(String url) {
        return getIdFromUrl(url);
    }

    /**
     * 网页中的链接：应用内链接在应用内打开并返回 true，其余交给网页
     */
    public static boolean handleUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Only links with the app's scheme are taken; http and all other links stay with the web
        // page.
        if (!SCHEME.equals(uri.getScheme())) {
            return false;
        }
        return handleUri(context, uri, null);
    }

    public static boolean tryOpenInApp(Context context, String url) {
        return handleUrl(context, url);
    }

    /**
     * 分发 dxy-drugs:// 链接，打开了页面返回 true；index 与 text 停在首页
     */
    public static boolean handleUri(Context context, Uri uri, String jumpFromType) {
        if (uri == null || !SCHEME.equals(uri.getScheme()) || uri.getHost() == null) {
            return false;
        }
        String id = uri.getQueryParameter("id");
        String title = uri.getQueryParameter("title");
        // Links opened without a stated source are recorded as deep_link; only the news and topic
        // targets receive this value.
        String from = TextUtils.isEmpty(jumpFromType) ? "deep_link" : jumpFromType;
        try {
            switch (uri.getHost()) {
                case "index":
                case "text":
                    // These hosts open nothing, and true tells the caller that the link was
                    // handled, so the current screen stays.
                    return true;
                case "news":
                    // A missing id reaches the parser as null and lands in the
                    // NumberFormatException catch, so the method returns false.
                    Navigator.openArticleDetail(Integer.parseInt(id), from);
                    return true;
                case "drugs":
                    Navigator.openDrugSummary(Long.parseLong(id), title);
                    return true;
                case "guides":
                    Navigator.openGuideSummary(Long.parseLong(id));
                    return true;
                case "path":
                    // path and topic pass the id on as a string, so no numeric check applies and a
                    // missing id is passed on as null.
                    Navigator.openPathwaySummary(id, title);
                    return true;
                case "topic":
                    Navigator.openSpecialList(id, title, "", "", from);
                    return true;
                case "active_manager":
                    Navigator.openProEdition();
                    return true;
                case "ad":
                    String url = uri.getQueryParameter("url");
                    if (TextUtils.isEmpty(url)) {
                        return false;
                    }
                    // The ad page takes its title from the text parameter, not from title.
                    ARouter.getInstance().build("/common/web")
                            .withString("url", url)
                            .withString("title", uri.getQueryParameter("text"))
                            .withInt("PAGE_TYPE", WebActivity.PAGE_TYPE_AD)
                            .withBoolean("AD_PAGE", true)
                            .navigation(context);
                    return true;
                default:
                    return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
