/*
 * Tests Alipay's pay call with a PayCallback that records each outcome as a string, so a test can
 * check which callback fired and how many times. One test waits for the asynchronous result to
 * arrive on the main thread and expects a single result that is not a success. The other checks
 * that a null activity and an empty order are each refused with their own error code.
 */
package cn.sylatec.library.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Alipay: the pay call runs the cashier off the main thread and reports back on it; the payment host
 * here never takes money, so an order ends unpaid. Missing arguments are refused at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobTest {

    /**
     * Holds "success", "error <code>" or "cancel" in the order they are called; JUnit builds a new
     * instance for each test, so every test starts with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    private final PayCallback callback = new PayCallback() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onError(int code, String msg) {
            results.add("error " + code);
        }

        @Override
        public void onCancel() {
            results.add("cancel");
        }
    };

    @Test
    public void orderEndsUnpaid() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Alipay(activity, "app_id=2016&biz_content=%7B%22out_trade_no%22%3A%221001%22%7D&sign=x").pay(callback);
        // Polls up to 100 times, 20 ms apart (about 2 s), idling the main looper each round so a
        // result posted from the background thread is delivered; the loop stops at the first
        // result.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        // The recorded result is also the assertion message, so a failure shows which outcome came
        // back.
        assertTrue(results.get(0), !"success".equals(results.get(0)));
    }

    @Test
    public void missingActivityOrOrderIsRefused() {
        new Alipay(null, "order").pay(callback);
        new Alipay(Robolectric.buildActivity(Activity.class).setup().get(), "").pay(callback);
        // Expects code 1 for the null activity and code 2 for the empty order, in call order; both
        // arrive before pay returns, since no looper is idled here.
        assertEquals("[error 1, error 2]", results.toString());
    }
}
