/*
 * Receives calls from page JavaScript through invoke and parses the JSON argument into a string
 * map. It then calls, by reflection, the @JsMethod method with the same name found on this
 * object's runtime class or its superclasses. Each handler gets the map and the page's callback
 * code, which it can pass to JsCallbackHelper to answer. Parse errors, unknown names and handler
 * exceptions are logged and go no further, so the page gets no reply from invoke itself.
 */
package cn.sylatec.library.jsbridge;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import cn.sylatec.library.jsbridge.util.DebugLogger;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WebViewJsBridge {

    protected Context mContext;
    protected WebView mWebView;

    public WebViewJsBridge(WebView webView) {
        this.mWebView = webView;
        mContext = mWebView.getContext();
    }

    /**
     * js 调用 Android 入口类
     */
    @JavascriptInterface
    public void invoke(String method, String json, int callbackCode) {
        DebugLogger.debug("********************* method: " + method
                + " callbackcode: "
                + callbackCode + "  json: " + json);

        HashMap<String, String> paramMap = null;

        try {
            // The arguments must form a flat JSON object, e.g. {"id":"7"} gives a map with id
            // mapped to "7". A null json string gives a null map, which is still passed to the
            // handler.
            paramMap = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {
            }.getType());
        } catch (JsonParseException e) {
            DebugLogger.debug("参数解析失败 " + method + " " + e.getMessage());
            return;
        }

        // The name-to-method map is rebuilt by scanning the class on every call, so nothing is
        // cached between calls.
        HashMap<String, Method> methodMap = getDXYJSBridgeInterfaceMethod();
        // Lookup is by plain method name, so the name sent from the page must match the Java
        // method name exactly.
        Method m = methodMap.get(method);
        if (m == null) {
            DebugLogger.debug("没有定义方法:" + method);
            return;
        }
        try {
            DebugLogger.debug( "调用 method " + m.getName());
            // the screens' bridges are private inner classes of other packages
            m.setAccessible(true);
            // Handlers must accept exactly these two arguments, a HashMap of strings and the int
            // callback code, and are called on this bridge instance.
            m.invoke(this, paramMap, callbackCode);
        } catch (IllegalAccessException e) {
            DebugLogger.debug("反射调用方法 " + method + " 失败, IllegalAccessException " + e.getMessage());
        } catch (InvocationTargetException e) {
            // An exception thrown inside the handler arrives here wrapped, and its cause's message
            // is what gets logged.
            if (JsBridgeConfig.debug) {
                e.printStackTrace();
            }
            DebugLogger.debug( "反射调用方法 " + method + " 失败, InvocationTargetException " + e.getMessage() + " cause:" + e.getCause()
                    .getMessage());
        }
    }

    /**
     * 获取所有配置了JsMethod注解的方法
     */
    private HashMap<String, Method> getDXYJSBridgeInterfaceMethod() {
        HashMap<String, Method> map = new HashMap<>();
        List<Method> methods = getMethodsAnnotatedWith(this.getClass(), JsMethod.class);
        if (methods == null) {
            DebugLogger.debug( "没有发现定义了 @DXYJSBridgeInterface 的方法");
        } else {
            for (Method method : methods) {
                // When names repeat, the later entry overwrites the earlier. Subclasses are
                // scanned before superclasses, so a superclass method of the same name takes the
                // slot.
                map.put(method.getName(), method);
            }
        }
        return map;
    }

    /**
     * Walks from the given class up to, but not including, Object. It collects declared methods of
     * every visibility that carry the annotation, which is why private handlers are found.
     */
    private List<Method> getMethodsAnnotatedWith(final Class<?> type, final Class<? extends Annotation> annotation) {
        final List<Method> methods = new ArrayList<Method>();
        Class<?> klass = type;
        while (klass != Object.class) { // need to iterated thought hierarchy in order to retrieve methods from above the current instance
            // iterate though the list of methods declared in the class represented by klass variable, and add those annotated with the specified annotation
            final List<Method> allMethods = new ArrayList<Method>(Arrays.asList(klass.getDeclaredMethods()));
            for (final Method method : allMethods) {
                // Methods named "invoke" are skipped so the entry point can never be dispatched
                // to, even if annotated.
                if (TextUtils.equals(method.getName(), "invoke")) {
                    continue;
                }
                if (method.isAnnotationPresent(annotation)) {
                    methods.add(method);
                }
            }
            // move to the upper class in the hierarchy in search for more methods
            klass = klass.getSuperclass();
        }
        return methods;
    }
}
