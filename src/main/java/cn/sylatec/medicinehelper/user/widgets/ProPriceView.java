/*
 * Shows a selectable card with the price of one subscription period from a ProOrderType. setPrice
 * and setSubscribe both rerun bindPrice. bindPrice picks one price tier, fills the period, main
 * price and secondary price texts, and shows a tag image. It also records the chosen tier, final
 * price and discount, which the getters return. Prices are integers in hundredths of the shown ￥
 * amount and are turned into text by formatPrice. setCheckState only redraws the card border to
 * mark selection.
 */
package cn.sylatec.medicinehelper.user.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.model.ProOrderType;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.user.R2;

public class ProPriceView extends LinearLayout {

    private ImageView tagView;

    private TextView timeView;
    private TextView realPriceView;
    private TextView fakePriceView;
    private LinearLayout rootLayout;

    private ProOrderType orderType;
    private boolean checked;

    private Context context;


    /**
     * Starts as true, so subscription tiers are preferred until setSubscribe(false) is called.
     */
    private boolean subscribe = true;

    private int finalPrice;// 最终支付的价格

    private int discountPrice;// 原价与最终支付价格的差价，也即可使用的优惠额度


    /**
     * Holds the tier bindPrice chose last; the tag methods read their flags from it.
     */
    private ProOrderType.TypeBean selectedType;

    /**
     * Holds the period length in months as text; it stays empty until a price with an origin tier
     * is bound.
     */
    private String subscribeTime = "";

    public ProPriceView(Context context) {
        super(context);
        init(context);
    }

    public ProPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProPriceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // The child views must be found before setCheckState runs, because it draws on rootLayout.
        inflate(context, R2.Layout.pro_price_view, this);

        rootLayout = findViewById(R2.Id.ll_root);
        tagView = findViewById(R2.Id.iv_recommend);
        timeView = findViewById(R2.Id.tv_time);
        realPriceView = findViewById(R2.Id.tv_real_price);
        fakePriceView = findViewById(R2.Id.tv_fake_price);

        setCheckState(false);
    }

    /**
     * 计算折扣
     */
    private int computeDiscount(int price) {
            // Needs orderType.origin, which bindPrice checks before calling; e.g. an origin price
            // of 30000 and a tier price of 25000 give 5000.
            return orderType.origin.price - price;
    }

    private void bindPrice() {
        // With no order type or no origin tier, nothing is updated and the earlier texts and
        // prices stay.
        if (orderType == null || orderType.origin == null) {
            return;
        }
        // The span below colours everything except the last two characters, so only the month
        // count gets the accent colour.
        String time = orderType.origin.time + "个月";

        SpannableString spannableString = new SpannableString(time);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ff9b3d"));
        spannableString.setSpan(colorSpan, 0, time.length() - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        timeView.setText(spannableString);
        subscribeTime = String.valueOf(orderType.origin.time);

        // Priority: subscribe_discount, then subscribe when subscribing; otherwise discount, then
        // origin. If subscribing and neither exists, discount, then origin, is used.
        if (subscribe && (orderType.subscribe_discount != null || orderType.subscribe != null)) {
            if (orderType.subscribe_discount != null) {
                selectedType = orderType.subscribe_discount;
                finalPrice = orderType.subscribe_discount.price;
                discountPrice = computeDiscount(finalPrice);
                // The main price shows the subscribe tier's price while finalPrice holds the
                // subscribe_discount price; this line needs orderType.subscribe to be non-null.
                realPriceView.setText(formatPrice(orderType.subscribe.price));
                showStrikePrice();
                // Only this tier uses the new-subscriber tag; every other tier uses the recommend
                // tag.
                showSubscribeTag();
            } else if (orderType.subscribe != null) {
                selectedType = orderType.subscribe;
                finalPrice = orderType.subscribe.price;
                discountPrice = computeDiscount(finalPrice);
                realPriceView.setText(formatPrice(finalPrice));
                showStrikePrice();
                showRecommendTag();
            }
        } else {
            if (orderType.discount != null) {
                selectedType = orderType.discount;
                finalPrice = orderType.discount.price;
                discountPrice = computeDiscount(finalPrice);
                realPriceView.setText(formatPrice(finalPrice));
                showStrikePrice();
                showRecommendTag();
            } else {
                selectedType = orderType.origin;
                finalPrice = orderType.origin.price;
                // Paying the origin price leaves no discount.
                discountPrice = 0;
                realPriceView.setText(formatPrice(finalPrice));
                showRecommendTag();
                // 显示单价
                if (orderType.origin.time != 1) {
                    // For periods other than one month, the secondary text shows a monthly price
                    // instead of a crossed-out one, e.g. 10000 over 3 months is 3333 after integer
                    // division, shown as 33.33.
                    String ori = "折合 ￥" + formatPrice(finalPrice / orderType.origin.time) + "/月";
                    SpannableString price = new SpannableString(ori);
                    // Colours from index 2 to the end, leaving the first two characters in the
                    // default colour.
                    price.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")),
                            2, ori.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    fakePriceView.setTextSize(14f);
                    // Clears the paint flags, which removes any strike-through that
                    // showStrikePrice left on this reused view.
                    fakePriceView.getPaint().setFlags(0);
                    fakePriceView.setText(price);
                    fakePriceView.setVisibility(VISIBLE);
                } else {
                    fakePriceView.setVisibility(GONE);
                }
            }
        }
    }

    private void showStrikePrice() {
        // Replaces all paint flags with strike-through alone.
        fakePriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        fakePriceView.setTextSize(16);
        fakePriceView.setText("￥ " + formatPrice(orderType.origin.price));
        fakePriceView.setVisibility(VISIBLE);
    }


    public void setPrice(ProOrderType orderType) {
        this.orderType = orderType;
        bindPrice();
    }

    public void setCheckState(boolean checked) {
        this.checked = checked;
        GradientDrawable drawable = new GradientDrawable();
        // Draws a 2dp border in the checked or unchecked colour with 10dp corners; a new drawable
        // is built on every call.
        drawable.setStroke(DensityUtil.dp2px(context, 2.0F), Color.parseColor(checked ? "#d0a87c" : "#e6e6e6"));
        drawable.setCornerRadius(DensityUtil.dp2px(context, 10.0F));
        rootLayout.setBackground(drawable);
    }

    private void showSubscribeTag() {
        // selectedType must already be assigned, so bindPrice calls this only after setting it.
        if(selectedType.subscribeNew){
            tagView.setVisibility(VISIBLE);
            tagView.setImageResource(R2.Drawable2.tag_new);
        }else {
            // INVISIBLE rather than GONE keeps the tag's space, so the layout does not shift when
            // the tag hides.
            tagView.setVisibility(INVISIBLE);
        }
    }

    private void showRecommendTag() {
        if(selectedType.recommend){
            tagView.setVisibility(VISIBLE);
            tagView.setImageResource(R2.Drawable2.label);
        }else {
            tagView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Whole amounts print without decimals and others as a float: 2500 gives 25, 2550 gives 25.5
     * and 2555 gives 25.55.
     */
    private String formatPrice(int price) {
        if (price % 100 == 0) {
            return String.valueOf(price / 100);
        } else {
            return String.valueOf(price / (float)100);
        }
    }

    public int getFinalPrice() {
        return finalPrice;
    }

    public int getDiscountPrice() {
        return discountPrice;
    }

    public String getSubscribeTime() {
        return subscribeTime;
    }

    public ProOrderType getProOrderType() {
        return orderType;
    }

    /**
     * Switching reruns bindPrice, so the tier and prices change at once if an order type with an
     * origin is set.
     */
    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
        bindPrice();
    }

    public ProOrderType.TypeBean getSelectedType() {
        return selectedType;
    }

    public boolean isChecked() {
        return checked;
    }
}
