package cn.sylatec.medicinehelper.user.biz.pro;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.model.ProOrderType;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.SignedInRule;
import cn.sylatec.medicinehelper.user.widgets.ProPriceView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The Pro page offers the server's three price options; an Alipay order is placed but the
 * payment host takes no money, so it ends unpaid and the account stays not Pro. A feature paywall
 * (Navigator.openProPay) opens the pay sheet and never reports a paid result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class ProPurchaseTest {

    // an account that no test makes Pro
    @Rule
    public SignedInRule signedIn = new SignedInRule("nurse_wang", "Passw0rd2");

    @Test
    public void alipayPurchaseEndsUnpaid() {
        NewProEditionActivity activity = Robolectric.buildActivity(NewProEditionActivity.class).setup().get();
        TextView finalPrice = activity.findViewById(R.id.tv_final_price);
        // the 12-month option comes first and is selected, priced for auto-renewal by default (in yuan)
        assertTrue(await(() -> "￥120".equals(finalPrice.getText().toString())));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.price_three).getVisibility());
        assertEquals("您还未开通专业版", ((TextView) activity.findViewById(R.id.tv_expire_date)).getText().toString());

        ((RadioButton) activity.findViewById(R.id.rb_alipay)).setChecked(true);
        activity.findViewById(R.id.tv_confirm_pay).performClick();

        // the cashier is left without paying
        assertTrue(await(() -> ShadowToast.showedToast("取消支付")));
        assertEquals("您还未开通专业版", ((TextView) activity.findViewById(R.id.tv_expire_date)).getText().toString());
        assertTrue(CommonApplication.userStore.getProState("nurse_wang") != 1);
    }

    @Test
    public void paywallStaysShutWithoutPayment() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Boolean> results = new ArrayList<>();
        Navigator.openProPay(activity, "drug_detail", results::add);

        assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentByTag("ProPayDialog") != null));
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("ProPayDialog");
        View view = sheet.getView();
        TextView finalPrice = view.findViewById(R.id.tv_final_price);
        assertTrue(await(() -> "￥120".equals(finalPrice.getText().toString())));

        // WeChat is the preset method and is not installed here: no order is placed
        view.findViewById(R.id.tv_confirm_pay).performClick();
        assertEquals(activity.getString(R.string.buy_error_install_weixin), ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.iv_close).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("ProPayDialog") == null);
        assertFalse(sheet.isAdded());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aTermWithoutAutoRenewalShowsAndChargesItsOwnPrice() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ProPriceView price = new ProPriceView(activity);
        // priced for auto-renewal, as the pay sheet starts
        price.setPrice(term(12, 16800, 12800, 12000));
        assertEquals("120", ((TextView) price.findViewById(R.id.tv_real_price)).getText().toString());

        // the card is given a one-month term that has no auto-renewal price
        price.setPrice(term(1, 1800, 1500, 0));
        assertEquals("15", ((TextView) price.findViewById(R.id.tv_real_price)).getText().toString());
        assertEquals(1500, price.getFinalPrice());
        assertEquals(1500, price.getSelectedType().price);
    }

    /** A term of the given months; a price of 0 leaves that slot out. */
    private static ProOrderType term(int months, int origin, int discount, int subscribe) {
        ProOrderType type = new ProOrderType();
        type.origin = slot(months, origin);
        type.discount = discount == 0 ? null : slot(months, discount);
        type.subscribe = subscribe == 0 ? null : slot(months, subscribe);
        return type;
    }

    private static ProOrderType.TypeBean slot(int months, int price) {
        ProOrderType.TypeBean slot = new ProOrderType.TypeBean();
        slot.time = months;
        slot.price = price;
        return slot;
    }
}
