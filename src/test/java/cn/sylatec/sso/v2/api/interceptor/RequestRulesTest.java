/*
 * Each test runs a request through the app's interceptors on a real OkHttpClient and checks what
 * reached the last interceptor in the chain. That last interceptor records the request and answers
 * a canned 200 with body "{}", so nothing goes over the network. The login state lives in the
 * UserSession singleton for this application. logIn writes it, and tearDown clears it after every
 * test so that no test sees another's session. The assertions fix the exact string the signature
 * is an MD5 of, and the order in which cookie parts are joined.
 */
package cn.sylatec.sso.v2.api.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.model.SSOUserBean;
import cn.sylatec.sso.v2.util.Md5Util;

import java.io.IOException;
import java.util.Collections;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the interceptors do to a request: the signature, the session cookie, the common and
 * account parameters. The request is caught before it would leave the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    /**
     * The last request the capturing interceptor saw; every call to send overwrites it.
     */
    private Request sent;

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        UserSession.getInstance(app).clear();
    }

    /**
     * Application interceptors run in the order they are added, so the capturing one, added last,
     * sees the request after every given interceptor has changed it.
     */
    private Request send(Request request, Interceptor... interceptors) throws IOException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        for (Interceptor i : interceptors) {
            builder.addInterceptor(i);
        }
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) {
                sent = chain.request();
                return new Response.Builder().request(sent).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.parse("application/json"), "{}")).build();
            }
        });
        // execute is synchronous, so sent is already set when it returns; close releases the
        // canned body.
        builder.build().newCall(request).execute().close();
        return sent;
    }

    private void logIn(String token, String sid) {
        SSOUserBean user = new SSOUserBean();
        user.token = token;
        user.username = "doctor_li";
        user.sid = sid;
        UserSession.getInstance(app).saveUser(user);
    }

    /**
     * Gives the value of the first field called name, or null if the form has no such field.
     */
    private static String formValue(FormBody form, String name) {
        for (int i = 0; i < form.size(); i++) {
            if (form.name(i).equals(name)) {
                return form.value(i);
            }
        }
        return null;
    }

    @Test
    public void signCoversSortedParamsTimestampNonceAndKey() throws IOException {
        Request r = send(new Request.Builder().url("http://auth.example/api/x?b=2&a=1").build(),
                new SignInterceptor(app));
        HttpUrl url = r.url();
        String t = url.queryParameter("timestamp");
        String n = url.queryParameter("nonce");
        assertEquals(32, n.length());
        // Trace for ?b=2&a=1: the query parameters are sorted by name into "a=1&b=2", then
        // timestamp and nonce are appended in that order rather than sorted in. The MD5 of the
        // whole string must equal sign.
        assertEquals(Md5Util.md5("a=1&b=2&timestamp=" + t + "&nonce=" + n), url.queryParameter("sign"));

        // a form request is signed in its body; given extra params, the signature covers those
        FormBody body = new FormBody.Builder().add("phone", "13800000000").add("code", "1234").build();
        r = send(new Request.Builder().url("http://auth.example/api/y").post(body).build(),
                new SignInterceptor(app, Collections.singletonMap("phone", "13800000000")));
        FormBody form = (FormBody) r.body();
        assertEquals("1234", formValue(form, "code"));
        String expected = Md5Util.md5("phone=13800000000&timestamp=" + formValue(form, "timestamp")
                + "&nonce=" + formValue(form, "nonce"));
        assertEquals(expected, formValue(form, "sign"));
        // A form request carries its sign in the body only, not in the URL.
        assertNull(r.url().queryParameter("sign"));
    }

    @Test
    public void sessionCookieOnlyWhenLoggedIn() throws IOException {
        Request request = new Request.Builder().url("http://auth.example/api/z").header("Cookie", "lang=zh").build();
        // With nobody logged in, the existing Cookie header passes through unchanged.
        assertEquals("lang=zh", send(request, new SessionInterceptor(app)).header("Cookie"));

        // a token of ten characters or fewer is not a session
        logIn("0123456789", "s1");
        assertEquals("lang=zh", send(request, new SessionInterceptor(app)).header("Cookie"));

        logIn("0123456789abcdef", "sid42");
        assertTrue(UserSession.getInstance(app).isLoggedIn());
        // With a valid session, token and sid are appended after the request's own cookie, each
        // joined with "; ".
        assertEquals("lang=zh; token=0123456789abcdef; sid=sid42",
                send(request, new SessionInterceptor(app)).header("Cookie"));
    }

    @Test
    public void commonAndAccountParamsKeepWhatTheRequestHas() throws IOException {
        Request request = new Request.Builder().url("http://auth.example/api/q?vs=custom").build();
        // CommonParamsInterceptor runs first, then AccountInterceptor, with nobody logged in.
        Request r = send(request, new CommonParamsInterceptor(), new AccountInterceptor(app));
        // A common parameter the request already has keeps its own value rather than being
        // overwritten.
        assertEquals("custom", r.url().queryParameter("vs"));
        assertEquals("android", r.url().queryParameter("os"));
        // Without a session, no username is added.
        assertFalse(r.url().queryParameterNames().contains("username"));

        // A null sid still counts as logged in for adding the account name.
        logIn("0123456789abcdef", null);
        r = send(new Request.Builder().url("http://auth.example/api/q").post(new FormBody.Builder().build()).build(),
                new AccountInterceptor(app));
        // For a POST form, username is added as a body field.
        assertEquals("doctor_li", formValue((FormBody) r.body(), "username"));
    }
}
