/*
 * Calls real REST facades against ServerRule's server and checks what reaches their callbacks.
 * awaitAny turns a callback-style call into a value: it stores whichever of result or throwable
 * arrives in an AtomicReference and idles the main looper until one is set or 60 seconds pass.
 * await builds on it and fails the test when a throwable comes back. The sign-in test runs the
 * init call twice: first without a token, expecting an unauthorized ApiException and the re-login
 * toast, then with a fresh token, expecting a decoded Init. signOut resets the static token and
 * the session's login type after each test.
 */
package cn.sylatec.medicinehelper.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.Init;
import cn.sylatec.medicinehelper.common.model.MainSearchItem;
import cn.sylatec.medicinehelper.common.network.api.DrugSearchApi;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.exception.ApiException;
import cn.sylatec.medicinehelper.common.network.model.DataList;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.testing.ServerRule;

import com.google.gson.JsonParser;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * REST facades answered by the server stand-in: the headers, signing and response unwrapping the
 * facades add on their way there and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class FacadeCallTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void signOut() {
        CommonApplication.ssoAccessToken = null;
        UserSession.getInstance(RuntimeEnvironment.getApplication())
                .setClientInfo(null, null, null, UserSession.LoginType.USER_NAME);
    }

    @Test
    public void drugSearchIsAnsweredAndUnwrapped() {
        // The loop checks nothing when the result list is empty; only resultsValid and the page
        // number assert on the page itself.
        DataList<MainSearchItem> page = await(cb -> DrugSearchApi.getInstance().searchMain(1, "阿莫西林", 1, 20, null, cb));
        assertTrue(page.resultsValid());
        assertEquals(1, page.pageNum);
        for (MainSearchItem item : page.result) {
            assertTrue(item.showName, item.showName.contains("阿莫西林"));
        }
    }

    @Test
    public void signedInCallNeedsTheSessionToken() {
        // The explicit <Init> witness is needed because awaitAny returns Object. An implicitly
        // typed lambda cannot fix T on its own, and the facade takes a ResultCallback<Init>.
        Object denied = FacadeCallTest.<Init>awaitAny(cb -> DrugService.getInstance().subscribeInitData(0, 0, "android", cb));
        assertTrue(denied instanceof ApiException);
        assertTrue(((ApiException) denied).isUnauthorized());
        assertEquals("登陆信息失效，请重新登陆", ShadowToast.getTextOfLatestToast());

        // what the login screen leaves behind: the session token the requests carry
        CommonApplication.ssoAccessToken = JsonParser.parseString(ServerRule.signIn("doctor_li", "Passw0rd1"))
                .getAsJsonObject().get("token").getAsString();
        Init init = await(cb -> DrugService.getInstance().subscribeInitData(0, 0, "android", cb));
        assertNotNull(init.version);
    }

    /**
     * Wraps any call that takes a ResultCallback, so the facades of both services fit one helper.
     */
    private interface Call<T> {
        void start(ResultCallback<T> callback);
    }

    private static <T> T await(Call<T> call) {
        Object result = awaitAny(call);
        if (result instanceof Throwable) {
            // Keeping the throwable as the cause puts the request's own stack trace in the test
            // report.
            throw new AssertionError((Throwable) result);
        }
        @SuppressWarnings("unchecked") T t = (T) result;
        return t;
    }

    private static <T> Object awaitAny(Call<T> call) {
        // An atomic holder is used because the callback may be invoked on a thread other than the
        // polling one.
        AtomicReference<Object> result = new AtomicReference<>();
        call.start(new ResultCallback<T>() {
            @Override
            public void onSuccess(T t) {
                result.set(t);
            }

            @Override
            public void onError(Throwable throwable) {
                result.set(throwable);
            }
        });
        // Each idle runs tasks queued on the main looper, where callbacks posted back to the main
        // thread arrive. A success value of null looks the same as no answer, so it runs to the
        // deadline and fails assertNotNull.
        long end = System.currentTimeMillis() + 60000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result.get());
        return result.get();
    }
}
