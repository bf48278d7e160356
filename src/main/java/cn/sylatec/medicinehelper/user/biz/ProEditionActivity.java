/*
 * Shows the signed-in user's professional-edition status and the subscription plans they can buy,
 * and starts a purchase when a plan row is tapped. onCreate fetches status and plans in parallel
 * through ProApiClient; the status callback writes a status code (0 none, 1 active, -1
 * server-reported error) into UserInfo.ProPreferences and updates the badge and expiry text. Plan
 * rows read that stored status whenever they are bound or tapped, so applyProStatus refreshes the
 * adapter after each update. A successful payment result reloads both, passing afterPurchase=true
 * so an active status brings up a confirmation dialog.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.UserInfo;
import cn.sylatec.medicinehelper.common.adapter.SimpleListAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.model.ActivePro;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.ProOrderType;
import cn.sylatec.medicinehelper.common.network.ProApiClient;
import cn.sylatec.medicinehelper.common.util.ApiParams;
import cn.sylatec.medicinehelper.common.util.DateUtils;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.DialogUtils;
import cn.sylatec.medicinehelper.common.util.EventTracker;
import cn.sylatec.medicinehelper.common.viewholder.ItemHolder;
import cn.sylatec.medicinehelper.common.widgets.TitleToolbar;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.widgets.PrivilegeViewPager;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import rx.l;

/**
 * Handles clicks on the related-questions row itself and receives clicks forwarded from the
 * privilege pager.
 */
public class ProEditionActivity extends BaseActivity implements
        View.OnClickListener, PrivilegeViewPager.PrivilegeClickListener {

    private TextView nameView;
    private TextView expireDateView;
    private RecyclerView proRecyclerView;
    private int proStatusCode = 0;
    /**
     * Holds the server message from an error response with code 20003; a plan tap shows it instead
     * of opening payment while the stored status is -1.
     */
    private String errorMessage = "";


    /**
     * Factory for callers that need an Intent for this screen; it puts no extras on it.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, ProEditionActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initToolbar and initViews look up their views.
        setContentView(R.layout.activity_pro_edition);
        // pageName must be set before any tracking call, since every event and
        // ProPayActivity.createIntent pass it along.
        this.pageName = "subscribe_pro";
        initToolbar();
        // initViews must run before the loads, because both callbacks write to nameView,
        // expireDateView and proRecyclerView.
        initViews();
        initPage();
        findViewById(R.id.rl_related_qa).setOnClickListener(this);
        ((PrivilegeViewPager)
                findViewById(R.id.pager_proedition_privilege))
                .setPrivilegeClickListener(this);
        // false means a first load: an active status here does not show the purchase-success
        // dialog.
        loadProStatus(false);
        loadProOrders();
    }

    /**
     * Fetches the purchasable plan types and binds them sorted by duration; a failed request
     * leaves the list as it was.
     */
    private void loadProOrders() {
        Map<String, String> all = ApiParams.createParams(context);
        ProApiClient.getInstance().getProOrderTypes(all, new l() {
                    @Override
                    public void onCompleted() {
                        // Do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Do nothing
                    }

                    @Override
                    public void onNext(Object o) {
                        // The client hands back an untyped Object, so the callback casts it to the
                        // expected results wrapper.
                        CommonResults<ProOrderType> retOrderList
                                = (CommonResults<ProOrderType>) o;
                        handleProOrders(retOrderList);
                    }


                    public void handleProOrders(CommonResults<ProOrderType>
                                                         retOrderList) {
                        ArrayList<ProOrderType> proList =
                                retOrderList.results.items;
                        // With a null or empty item list the whole plan list is hidden rather than
                        // shown empty.
                        if ((proList != null) && (!proList.isEmpty())) {
                            sortProOrders(proList);
                            bindProList(proList);
                        } else {
                            proRecyclerView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Sorts in place in ascending order of origin.time, e.g. plans of 12 and 3 months end up as 3
     * then 12.
     */
    private void sortProOrders(ArrayList<ProOrderType> proList) {
        Collections.sort(proList, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareTime((ProOrderType) a, (ProOrderType) b);
            }

            public int compareTime(ProOrderType a, ProOrderType b) {
                // A negative difference puts a before b, which gives the ascending order.
                return a.origin.time - b.origin.time;
            }
        });
    }

    /**
     * Binds each plan row: duration and effective price as styled text, a struck-through original
     * price when discounted, and a button label that depends on the current pro status.
     */
    private void bindProList(final ArrayList<ProOrderType> proList) {
        SimpleListAdapter<ProOrderType> adapter =
                new SimpleListAdapter<ProOrderType>(
                        context, proList, R.layout.item_choose_pro_time_type
                ) {
                    @Override
                    public void bindItem(ItemHolder holder, int position) {
                        final ProOrderType type = proList.get(position);
                        StringBuilder stringBuilder = new StringBuilder();
                        // Rows without origin data are left as they were recycled, since both the
                        // text and the click handler depend on origin.
                        if (type.origin == null) {
                            return;
                        }
                        // The text has the form "<months>个月 <price> 元"; the span offsets below
                        // depend on this exact layout.
                        stringBuilder.append(type.origin.time).append("个月").append(" ");
                        // Without a discount the origin price is the price shown and the
                        // strike-through view is hidden; with one, the discount price is shown and
                        // the origin price appears struck through.
                        if (type.discount == null) {
                            stringBuilder.append(formatPrice(type.origin.price))
                                    .append(" ").append("元");
                            holder.setVisibility(R.id.tv_origin, View.GONE);
                        } else {
                            stringBuilder.append(formatPrice(type.discount.price))
                                    .append(" ").append("元");
                            TextView tvOrigin = (TextView) holder.itemView.findViewById(R.id.tv_origin);
                            // The strike-through flag is OR-ed into the paint's existing flags so
                            // the other paint settings are kept.
                            tvOrigin.getPaint().setFlags(tvOrigin.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            tvOrigin.setVisibility(View.VISIBLE);
                            tvOrigin.setText(formatPrice(type.origin.price) + "元");
                        }
                        String str = stringBuilder.toString();
                        SpannableString spannableString = new SpannableString(str);
                        // The span starts after the month digits plus the two unit characters and
                        // a space. For 12 months at 9900: "12个月 99 元" has length 9, start=2+3=5
                        // and end=8, so "99 " is enlarged and coloured and "元" is not.
                        int start = String.valueOf(type.origin.time).length() + 3;
                        int end = str.length() - 1;
                        spannableString.setSpan(new AbsoluteSizeSpan(
                                        DensityUtil.spToPx(context, 18.0F)), start,
                                end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9b3d")),
                                start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        holder.setText(R.id.tv_desc, spannableString);
                        // The label is worked out at bind time, which is why applyProStatus calls
                        // notifyDataSetChanged after the status changes.
                        if (UserInfo.ProPreferences.isPro()) {
                            holder.setText(R.id.tv_btn, "续费");
                        } else {
                            holder.setText(R.id.tv_btn, "开通");
                        }
                        holder.itemView.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // A stored status of -1 blocks payment and shows the saved
                                        // server message instead; any other value goes on to
                                        // tracking and payment.
                                        if (UserInfo.ProPreferences.getProStatus(UserInfo.userId) == -1) {
                                            ProEditionActivity.this.showMessage(errorMessage);
                                        } else {
                                            if (UserInfo.ProPreferences.isPro()) {
                                                EventTracker.trackEvent(context, pageName, "renew_pro", "",
                                                        "", String.valueOf(type.origin.time), null);
                                            } else {
                                                EventTracker.trackEvent(context, pageName, "open_pro", "",
                                                        "", String.valueOf(type.origin.time), null);
                                            }
                                            // Request code 1 starts payment; onActivityResult
                                            // reloads only on RESULT_OK and does not check the
                                            // request code.
                                            startActivityForResult(
                                                    ProPayActivity.createIntent(ProEditionActivity.this, type, pageName), 1
                                            );
                                        }
                                    }
                                });
                    }

                };
        proRecyclerView.setAdapter(adapter);
    }

    /**
     * Prices are in hundredths of a unit: 9900 gives "99", while 9950 is not a whole multiple and
     * goes through float division to "99.5".
     */
    private String formatPrice(int price) {
        return price % 100 == 0 ? String.valueOf(price / 100) : String.valueOf(price / 100.F);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's back action simply closes this screen.
        TitleToolbar titleToolbar
                = new TitleToolbar(this, 10) {
            @Override
            protected void onBack() {
                finish();
            }
        };
        titleToolbar.setTitle(0, getString(R.string.pro_manage));
        super.setupToolbar(toolbar, titleToolbar);
    }

    private void initViews() {
        ImageView imageView = (ImageView) findViewById(R.id.iv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        expireDateView = (TextView) findViewById(R.id.tv_expire_date);
        // Shows the nickname if there is one and falls back to the user id.
        String userName = UserInfo.nickname;
        if (!TextUtils.isEmpty(userName)) {
            nameView.setText(userName);
        } else {
            nameView.setText(UserInfo.userId);
        }
        // The avatar is loaded only for a non-empty URL; otherwise the ImageView keeps what the
        // layout gives it.
        String iconUrl = UserInfo.avatarUrl;
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.display(context, iconUrl, imageView);
        }
        proRecyclerView = (RecyclerView) findViewById(R.id.rv_pro_list);
        proRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Fetches the active pro status; afterPurchase is true only when called from a successful
     * payment result, so the success dialog appears only then.
     */
    private void loadProStatus(final boolean afterPurchase) {
        ProApiClient.getInstance().getActiveProStatus(
                new l() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is treated as not subscribed: the badge is cleared and
                        // status 0 is stored.
                        DialogUtils.dismiss(context);
                        expireDateView.setText("未开通专业版");
                        updatePrivilegeBadge(true, "立即开通(%s)", 0x00);
                        UserInfo.ProPreferences.setProStatus(UserInfo.userId, 0x00);
                    }

                    @Override
                    public void onNext(Object o) {
                        CommonResults<ActivePro> proStatusItemCommonResults
                                = (CommonResults<ActivePro>) o;
                        handleProStatus(proStatusItemCommonResults);
                    }

                    public void handleProStatus(CommonResults<ActivePro>
                                                        proStatusItemCommonResults) {
                        // An expired token clears the session and sends the user to log in instead
                        // of updating any views; a null result still goes to applyProStatus, which
                        // treats it as not subscribed.
                        if (proStatusItemCommonResults != null && proStatusItemCommonResults.tokenExpire()) {
                            handleTokenExpired();
                        } else {
                            applyProStatus(proStatusItemCommonResults, afterPurchase);
                        }
                    }
                },
                ApiParams.createParams(context));
    }

    /**
     * Clears the stored session and starts the SSO login screen; the current screen stays open
     * underneath.
     */
    private void handleTokenExpired() {
        UserSession.getInstance(context).clear();
        SSOLoginActivity.start(context);
    }

    /**
     * Turns a status response into expiry text, a badge level (0 none, 1 active, 2 expired) and a
     * stored status code, then refreshes the plan rows so they pick up the new status.
     */
    private void applyProStatus(CommonResults<ActivePro> target,
                                boolean afterPurchase) {
        String expireDate;
        // Only the first item of a valid result is used; a null item counts as not subscribed.
        if (target != null && target.resultsValid()) {
            ActivePro status = target.results.items.get(0);
            if (status == null) {
                expireDate = "未开通专业版";
                UserInfo.ProPreferences.setProStatus(UserInfo.userId, 0x00);
                updatePrivilegeBadge(true, "立即开通(%s)", 0x00);
            } else {
                if (status.isActive) {
                    if (afterPurchase) {
                        showPurchaseSuccess();
                    }
                    // isActive with an empty, unparseable or past expiry date shows "已到期" with the
                    // grey badge, yet status 1 is still stored below.
                    if (!TextUtils.isEmpty(status.expireDate)) {
                        Date date =
                                DateUtils.parseDate(status.expireDate);
                        if (date != null) {
                            long expireTime = date.getTime();
                            // The date is shown only if it is still in the future; one at or
                            // before the current moment counts as expired.
                            if (expireTime > System.currentTimeMillis()) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(expireTime);
                                int year = calendar.get(Calendar.YEAR);
                                // Calendar.MONTH is zero-based, so an expiry in March reads 2 and
                                // is shown as 3.
                                int month = calendar.get(Calendar.MONTH) + 1;
                                int day = calendar.get(Calendar.DAY_OF_MONTH);
                                expireDate = String.format(Locale.CHINA,
                                        "有效期  %s 年 %s 月 %s 日",
                                        year, month, day);
                                updatePrivilegeBadge(false, "", 0x01);
                            } else {
                                expireDate = "已到期";
                                updatePrivilegeBadge(true, "续费升级（%s）", 0x02);
                            }
                        } else {
                            expireDate = "已到期";
                            updatePrivilegeBadge(true, "续费升级（%s）", 0x02);
                        }
                        // The raw expiry string is saved whenever it is non-empty, even when it
                        // could not be parsed.
                        UserInfo.ProPreferences.setExpireDate(
                                UserInfo.userId,
                                status.expireDate);
                    } else {
                        expireDate = "已到期";
                        updatePrivilegeBadge(true, "续费升级（%s）", 0x02);
                    }
                    // Any isActive response stores status 1, whether or not the expiry date was
                    // shown.
                    UserInfo.ProPreferences.setProStatus(
                            UserInfo.userId,
                            0x01);
                } else {
                    expireDate = "未开通专业版";
                    UserInfo.ProPreferences.setProStatus(
                            UserInfo.userId,
                            0x00);
                    updatePrivilegeBadge(true, "立即开通(%s)", 0x00);
                }
            }
        } else {
            // Only error code 20003 with a non-empty message counts as a server-reported error;
            // any other failure falls through to plain not-subscribed status 0.
            boolean isServerError = false;
            if (target != null
                    && !target.success
                    && target.errorCode
                    == 20003) {
                if (!TextUtils.isEmpty(target.message)) {
                    isServerError = true;
                }
            }
            // For the server error, status -1 and the message are saved so that plan taps show the
            // message instead of opening payment.
            if (isServerError) {
                expireDate = "未开通专业版";
                updatePrivilegeBadge(true, "立即开通(%s)", 0x00);
                proStatusCode = -1;
                errorMessage = target.message;
                UserInfo.ProPreferences.setProStatus(
                        UserInfo.userId,
                        -1);
            } else {
                expireDate = "未开通专业版";
                updatePrivilegeBadge(true, "立即开通(%s)", 0x00);
                UserInfo.ProPreferences.setProStatus(
                        UserInfo.userId,
                        0);
            }
        }
        // Each branch above sets expireDate, so the text is always replaced.
        expireDateView.setText(expireDate);
        // The adapter exists only after the plan request has returned; if status returns first
        // there is nothing to refresh yet.
        if (proRecyclerView.getAdapter() != null) {
            proRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Sets the badge beside the user's name from userLevel (1 active, 2 expired, anything else
     * none) and picks the privilege header text from isAttached.
     */
    private void updatePrivilegeBadge(boolean isAttached,
                                      String terminalStatus,
                                      int userLevel) {
        switch (userLevel) {
            case 0x01:
                nameView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        ContextCompat.getDrawable(context, R.drawable.small_member),
                        null);
                break;
            case 0x02:
                nameView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        ContextCompat.getDrawable(context, R.drawable.grey_member),
                        null);
                break;
            case 0x00:
            default:
                nameView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, null, null);
                break;
        }
        // isAttached is false only for the active, unexpired case, which shows the user's own
        // privileges title; every other case shows the general member privileges title.
        if (isAttached) {
            ((TextView) findViewById(R.id.tv_privilege)).setText(getString(R.string.member_privilege));
        } else {
            ((TextView) findViewById(R.id.tv_privilege)).setText(getString(R.string.my_privilege));
        }
    }

    /**
     * A dismissable dialog telling the user their pro period has been extended; it is shown only
     * on the afterPurchase path.
     */
    private void showPurchaseSuccess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("购买成功");
        builder.setMessage("您的专业版使用期限已自动延长");
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Only the related-questions row is registered with this listener; it logs an event and opens
     * the Q&A screen.
     */
    @Override
    public void onClick(View view) {
        int n = view.getId();
        if (n == R.id.rl_related_qa) {
            EventTracker.trackEvent(context, pageName, "open_related_qa");
            startActivity(ProRelatedQAActivity.newIntent(context));
        }
    }

    /**
     * Maps the seven privilege views to detail pages 0 through 6, logging a separate event name
     * for each; any other view id is ignored.
     */
    @Override
    public void onPrivilegeClick(View privilegeChildView) {
        int n = privilegeChildView.getId();
        if (n == R.id.tv_privilege_1) {
            EventTracker.trackEvent(context, pageName, "priority_pregnant");
            startActivity(PrivilegeDetailActivity.newIntent(context, 0));
        } else if (n == R.id.tv_privilege_2) {
            EventTracker.trackEvent(context, pageName, "priority_clincal");
            startActivity(PrivilegeDetailActivity.newIntent(context, 1));
        } else if (n == R.id.tv_privilege_3) {
            EventTracker.trackEvent(context, pageName, "priority_guide");
            startActivity(PrivilegeDetailActivity.newIntent(context, 2));
        } else if (n == R.id.tv_privilege_4) {
            EventTracker.trackEvent(context, pageName, "priority_professionalMark");
            startActivity(PrivilegeDetailActivity.newIntent(context, 3));
        } else if (n == R.id.tv_privilege_5) {
            EventTracker.trackEvent(context, pageName, "priority_collection");
            startActivity(PrivilegeDetailActivity.newIntent(context, 4));
        } else if (n == R.id.tv_privilege_6) {
            EventTracker.trackEvent(context, pageName, "priority_medical_examination");
            startActivity(PrivilegeDetailActivity.newIntent(context, 5));
        } else if (n == R.id.tv_privilege_7) {
            EventTracker.trackEvent(context, pageName, "priority_multiDevice");
            startActivity(PrivilegeDetailActivity.newIntent(context, 6));
        }
    }

    /**
     * A payment screen started from a plan row returns here; on success both status and plans are
     * reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // true makes an active status in the reply show the purchase-success dialog.
            loadProStatus(true);
            loadProOrders();
        }
    }

}
