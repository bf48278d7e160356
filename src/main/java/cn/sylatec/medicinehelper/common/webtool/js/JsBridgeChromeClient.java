/*
 * A WebChromeClient that, during each page load, injects a JavaScript object named after the
 * bridge, fires a DXYJSBridgeReady document event once loading reaches 100, and cancels every
 * alert dialog. Progress at or below 25 resets both flags, so each new load injects once past 25
 * and dispatches the event once.
 */
package cn.sylatec.medicinehelper.common.webtool.js;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class JsBridgeChromeClient extends WebChromeClient {
    private String injectScript;
    private String readyEventScript;
    private String bridgeName;
    private boolean injected;
    private boolean loadFinished = false;

    public JsBridgeChromeClient() {
        this("DXYJSBridge");
    }




    public JsBridgeChromeClient(String bridgeName) {
        this.bridgeName = bridgeName;
        // The injected object keeps page callbacks in queue; invoke sends the method, the
        // JSON-stringified params and the callback's queue slot to the native AndroidJSBridger
        // interface, and callback(res, position) later runs the stored function. Calls without a
        // callback are not sent at all.
        injectScript = "javascript:var " + this.bridgeName + " = {"
                + "queue:[],"
                + "invoke:function(method,params,callback){"
        + "if(params == null){params = {\"params\" : null};}"
        + "if(callback != null){"
        + "AndroidJSBridger.invoke(method,JSON.stringify(params),this.queue.length);"
        + "this.queue[this.queue.length] = callback;}},"
        + "callback:function(res,position){this.queue[position].apply(this,arguments);}"
        + "};";

        readyEventScript = "javascript: var _event = document.createEvent('HTMLEvents');_event"
                + ".initEvent('DXYJSBridgeReady', true, true);document.dispatchEvent(_event);";
    }


    /**
     * 处理alert弹出框
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        result.cancel();// 直接取消就不会弹出alert框了
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // 进度不超过25时重置注入标记，超过后注入一次js桥接对象
        if (newProgress <= 25) {
            injected = false;
            loadFinished = false;
        } else if (!injected) {
            // For progress reports of 10, 60 and 100: 10 resets the flags, 60 injects the object,
            // 100 fires the ready event.
            view.loadUrl(injectScript);
            injected = true;
            Log.w("JsChromeClient", " inject js interface completely on progress "
                            + newProgress);
        }

        // 加载完成后派发一次 DXYJSBridgeReady 事件
        if (newProgress == 100 && !loadFinished) {
            view.loadUrl(readyEventScript);
            loadFinished = true;
        }
    }
}
