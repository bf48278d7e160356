/*
 * Tests response handling without a network. A Gson instance carrying RetrofitProvider's
 * NullSafeResponseAdapterFactory parses envelope strings straight into Init, and an ErrorConsumer
 * is fed ApiExceptions directly. The first test covers a success envelope, a null data, a bare
 * object and an error code. The second checks that only the unauthorized code produces the
 * re-login toast, while every error still reaches onError.
 */
package cn.sylatec.medicinehelper.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.model.Init;
import cn.sylatec.medicinehelper.common.network.callback.ErrorConsumer;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.exception.ApiException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules every REST answer goes through: the new-drugs envelope {code, data, message} is unwrapped,
 * a code other than "success" becomes an ApiException, and an unauthorized error tells the user to log in.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseRulesTest {

    /**
     * Only this factory is registered, so any unwrapping or exception seen below comes from it
     * rather than from Gson's defaults.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new RetrofitProvider.NullSafeResponseAdapterFactory()).create();

    @Test
    public void envelopeIsUnwrappedAndErrorCodesThrow() {
        Init init = gson.fromJson(
                "{\"code\":\"success\",\"data\":{\"version\":\"3.1\",\"new_message\":true},\"message\":\"\"}", Init.class);
        assertEquals("3.1", init.version);
        assertTrue(init.new_message);

        // a null data becomes an empty object, not null
        Init empty = gson.fromJson("{\"code\":\"success\",\"data\":null,\"message\":\"\"}", Init.class);
        assertNull(empty.version);

        // an object without the three keys is taken as it is
        assertEquals("2.0", gson.fromJson("{\"version\":\"2.0\"}", Init.class).version);

        try {
            // The catch expects the factory's ApiException itself to leave fromJson; fail() runs
            // only if parsing returns normally.
            gson.fromJson("{\"code\":\"unauthorized\",\"data\":null,\"message\":\"请登录\"}", Init.class);
            fail();
        } catch (ApiException e) {
            assertEquals("unauthorized", e.code);
            assertEquals("请登录", e.message);
            assertTrue(e.isUnauthorized());
            // The code "unauthorized" answers true to isUnauthorized but false to isTokenInvalid,
            // so the two checks tell different codes apart.
            assertFalse(e.isTokenInvalid());
        }
    }

    @Test
    public void unauthorizedErrorAsksToLogInAgain() {
        // Set before the consumer runs, because the unauthorized case shows a toast.
        CommonApplication.appContext = RuntimeEnvironment.getApplication();
        List<Throwable> errors = new ArrayList<>();
        ErrorConsumer<Init> consumer = new ErrorConsumer<>();
        consumer.setCallback(new ResultCallback<Init>() {
            @Override
            public void onSuccess(Init init) {
            }

            @Override
            public void onError(Throwable throwable) {
                errors.add(throwable);
            }
        });

        // A signing error code is forwarded to onError without a toast, so the latest toast is
        // still null.
        ApiException other = new ApiException("TD0101010001", "签名错误");
        consumer.accept(other);
        assertNull(ShadowToast.getLatestToast());

        ApiException unauthorized = new ApiException("unauthorized", "");
        consumer.accept(unauthorized);
        assertEquals("登陆信息失效，请重新登陆", ShadowToast.getTextOfLatestToast());
        assertEquals(2, errors.size());
        // The very instance passed in reaches the callback, not a rewrapped copy.
        assertSame(unauthorized, errors.get(1));
    }
}
