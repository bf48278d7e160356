/*
 * Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), which Maven Central does not serve. There is no Alipay
 * app or cashier here, so no payment is ever made: an order string that is well formed ends as the user leaving
 * the cashier without paying (resultStatus "6001"), one that is not as a failed order ("4000"). An Alipay H5
 * cashier page is taken over the same way and ends unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.util.H5PayResultModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PayTask {

    private static final String STATUS_FAILED = "4000";
    private static final String STATUS_CANCELLED = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pays an order string (key=value pairs joined by '&amp;', signed: app_id, method, biz_content and sign are
     * needed). Blocks like the real cashier; returns resultStatus, memo and result.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (!isWellFormed(orderInfo)) {
            result.put("resultStatus", STATUS_FAILED);
            result.put("memo", "订单参数错误");
            result.put("result", "");
            return result;
        }
        result.put("resultStatus", STATUS_CANCELLED);
        result.put("memo", "用户取消");
        result.put("result", "");
        return result;
    }

    private static boolean isWellFormed(String orderInfo) {
        if (TextUtils.isEmpty(orderInfo)) {
            return false;
        }
        Set<String> keys = new HashSet<>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && eq < pair.length() - 1) {
                keys.add(pair.substring(0, eq));
            }
        }
        return keys.contains("app_id") && keys.contains("method") && keys.contains("biz_content")
                && keys.contains("sign");
    }

    /**
     * Takes over an Alipay H5 cashier URL: returns true and later tells the callback how it ended (unpaid, no
     * page to return to). Any other URL is left to the caller (false).
     */
    public boolean payInterceptorWithUrl(String url, boolean isShowPayLoading, final H5PayCallback callback) {
        if (!isAlipayCashier(url)) {
            return false;
        }
        final H5PayResultModel model = new H5PayResultModel();
        model.setResultCode(STATUS_CANCELLED);
        model.setReturnUrl("");
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onPayResult(model);
                }
            });
        }
        return true;
    }

    private static boolean isAlipayCashier(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        boolean alipayHost = host.equals("alipay.com") || host.endsWith(".alipay.com")
                || host.equals("alipaydev.com") || host.endsWith(".alipaydev.com");
        String path = uri.getPath() == null ? "" : uri.getPath();
        return alipayHost && (path.contains("cashier") || path.contains("gateway.do")
                || host.startsWith("mclient."));
    }
}
