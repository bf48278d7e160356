/*
 * Shows a dialog after a daily sign-in, with layout and content chosen by the sign day number in
 * its arguments: day 3 shows a coupon, day 7 a membership gift, and day 1 or any other value the
 * gift layout. onCreateView positions the window, inflates the layout and binds the view fields;
 * onViewCreated then fills them from the SignBean when one was given. Taps on the coupon text open
 * the reward page, and a tap on the recommended task is passed to the host listener. Every tap
 * also dismisses the dialog, and each dismissal reports the updated DingDang count to the host.
 */
package cn.sylatec.medicinehelper.user.biz.task;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.activity.WebActivity;
import cn.sylatec.medicinehelper.common.network.model.sign.SignBean;
import cn.sylatec.medicinehelper.common.network.model.sign.TaskBean;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ScreenUtil;
import cn.sylatec.medicinehelper.common.util.SystemUtils;
import cn.sylatec.medicinehelper.user.R2;

public class SignSuccessDialog extends DialogFragment implements View.OnClickListener {
  /**
   * Read from the "num" argument; picks the layout in onCreateView and the content branch in
   * bindContent, where only 1, 3 and 7 have branches.
   */
  private int signDay;
  private TextView giftDesc;
  private TextView introContent;
  private TextView giftDescLine1;
  private TextView giftDescLine2;
  private ImageView giftImage;
  private TextView successDesc;
  private TextView rmbNum;
  private TextView condition;
  private TextView couponDesc;
  private TextView couponDate;
  /**
   * Null when arguments are missing; content binding and the click and dismiss actions then do
   * nothing beyond closing.
   */
  private SignBean signBean;
  /**
   * Set only when the host is a TaskCenterActivity.
   */
  private OnSignResultListener listener;
  private Context context;

  public static DialogFragment newInstance(int num, SignBean signBean) {
    Bundle args = new Bundle();
    args.putInt("num", num);
    args.putParcelable("_obj", signBean);
    SignSuccessDialog fragment = new SignSuccessDialog();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    try {
      // Any other host makes the cast fail; the exception is swallowed and listener stays null, so
      // recommend clicks and dismissals report nothing.
      listener = (TaskCenterActivity) context;
    } catch (ClassCastException cce) {

    }
  }

  /**
   * Same arithmetic as SignIntroDialog: y is half of the screen height minus dimen_400, less
   * dimen_61, or (that space minus dimen_61) / 2 when the first result is not positive.
   */
  private void setWindowPosition() {
    Dialog dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();
      if (window != null && getActivity() != null) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams attrs = window.getAttributes();
        int width = ScreenUtil.getScreenHeight(getActivity());
        int zoneheight = getResources().getDimensionPixelSize(R2.Dimen.dimen_400);
        int margin = getResources().getDimensionPixelSize(R2.Dimen.dimen_61);
        int compose = width - zoneheight;
        int moveUp = compose / 2 - margin;
        if (moveUp > 0) {
          attrs.y = moveUp;
        } else {
          attrs.y = (compose - margin) / 2;
        }
        window.setAttributes(attrs);
      }
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      signDay = bundle.getInt("num");
      signBean = bundle.getParcelable("_obj");
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    setWindowPosition();
    View view = null;
    // Day 7 and every unlisted value use the day1 layout with gift views; day 3 uses the day3
    // layout without the gift image and first line, so those two fields stay null, and
    // bindContent's day 3 branch does not touch them.
    switch (signDay) {
      case 7:
        view = inflater.inflate(R2.Layout.fragment_sign_success_day1, container, false);
        bindGiftViews(view, true);
        break;
      case 3:
        view = inflater.inflate(R2.Layout.fragment_sign_success_day3, container, false);
        bindGiftViews(view, false);
        bindCouponViews(view);
        break;
      case 1:
      default:
        view = inflater.inflate(R2.Layout.fragment_sign_success_day1, container, false);
        bindGiftViews(view, true);
        break;
    }
    return view;
  }

  /**
   * With hasGift false, giftImage and giftDescLine1 are left unassigned; the other lookups expect
   * their ids in both layouts.
   */
  private void bindGiftViews(View view, boolean hasGift) {
    if (hasGift) {
      giftImage = (ImageView) view.findViewById(R2.Id.iv_gift);
      giftDescLine1 = (TextView) view.findViewById(R2.Id.tv_gift_desc_l1);
    }
    successDesc = (TextView) view.findViewById(R2.Id.tv_success_desc);
    giftDesc = (TextView) view.findViewById(R2.Id.tv_gift_desc);
    giftDescLine2 = (TextView) view.findViewById(R2.Id.tv_gift_desc_line2);
    introContent = (TextView) view.findViewById(R2.Id.tv_intro_content);
    // Only day 3 makes the description lines clickable; onClick checks the day again before
    // acting.
    if (signDay == 3) {
      giftDesc.setOnClickListener(this);
      giftDescLine2.setOnClickListener(this);
    }
    introContent.setOnClickListener(this);
    view.findViewById(R2.Id.iv_close).setOnClickListener(this);
    view.findViewById(R2.Id.blankForClose).setOnClickListener(this);
  }

  private void bindCouponViews(View view) {
    rmbNum = (TextView) view.findViewById(R2.Id.tv_rmb_num);
    condition = (TextView) view.findViewById(R2.Id.tv_condition);
    couponDesc = (TextView) view.findViewById(R2.Id.tv_coupon_desc);
    couponDate = (TextView) view.findViewById(R2.Id.tv_coupon_date);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // bindContent relies on the fields bound in onCreateView, so it has to run after it; without a
    // bean the views keep their layout text.
    if (signBean != null) {
      bindContent();
    }
  }

  private void bindContent() {
    successDesc.setText(getString(R2.String.sign_success_desc, signBean.day, signBean.dingDangAdd));
    // A signDay outside 1, 3 and 7 matches no case, so the gift views keep their layout text while
    // the success line and the recommended task are still filled.
    switch (signDay) {
      case 7:
        giftImage.setImageResource(R2.Drawable2.task_vip);
        // The gift line shows the reward's day count, or 5 when the bean carries no reward.
        if (signBean.reward != null) {
          giftDescLine1.setText(getString(R2.String.sign_gift_desc_d7_l1,
              signBean.reward.rewardDay));
        } else {
          giftDescLine1.setText(getString(R2.String.sign_gift_desc_d7_l1, 5));
        }
        giftDescLine2.setText(getString(R2.String.sign_gift_desc_d7_l2));
        giftDesc.setVisibility(View.GONE);
        giftDescLine1.setVisibility(View.VISIBLE);
        giftDescLine2.setVisibility(View.VISIBLE);
        break;
      case 3:
        bindCouponContent();
        break;
      case 1:
        giftImage.setImageResource(R2.Drawable2.task_gift);
        giftDesc.setText(getString(R2.String.sign_gift_desc_d1));
        giftDesc.setVisibility(View.VISIBLE);
        giftDescLine1.setVisibility(View.GONE);
        giftDescLine2.setVisibility(View.GONE);
        break;
    }

    if (signBean.recommendMission != null) {
      introContent.setText(signBean.recommendMission.name);
    }
  }

  private void bindCouponContent() {
    // Without a reward the coupon fields keep their layout defaults, while the ending text and the
    // usage line below are still set.
    if (signBean.reward != null) {
      rmbNum.setText(String.valueOf(signBean.reward.amount));
      condition.setText("全场通用");
      couponDesc.setText(signBean.reward.name);
      couponDate.setText(getString(R2.String.coupon_date, signBean.reward.startDate,
          signBean.reward.endDate));
    }
    String endingText = getString(R2.String.sign_gift_desc_d3);
    giftDesc.setText(endingText);
    String text = "可在 <font color='#4169e2'>示例课堂</font> 购买课程时使用";
    giftDescLine2.setText(SystemUtils.toSpanned(text));
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R2.Id.tv_gift_desc_line2 || id == R2.Id.tv_gift_desc) {
      if (signDay == 3) {
        if (signBean != null && signBean.reward != null) {
          // Opens the reward URL only on day 3 with a reward present, then logs the class_voucher
          // event.
          context.startActivity(WebActivity.intentForH5Event(context, signBean.reward.url));
          AnalyticsUtils.trackEvent(context, "task_center", "class_voucher");
        }
      }
    } else if (id == R2.Id.tv_intro_content) {
      // Copies the recommended task's type, name and url into a new TaskBean and hands it to the
      // host with the sign day.
      if (listener != null && signBean != null && signBean.recommendMission != null) {
        TaskBean taskBean = new TaskBean();
        taskBean.type = signBean.recommendMission != null ? signBean.recommendMission.type : 8;
        taskBean.name = signBean.recommendMission.name;
        taskBean.url = signBean.recommendMission.url;
        listener.onRecommendClicked(taskBean, signBean.day);
      }
    }
    // Every click, including the close icon, the blank area and the handled taps, ends in a
    // dismissal, which triggers onDismiss.
    dismissAllowingStateLoss();
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    // Runs on any dismissal; with a host and a bean it passes the total DingDang count and the
    // amount added by this sign-in.
    super.onDismiss(dialogInterface);
    if (listener != null && signBean != null) {
      listener.onDingDangUpdated(signBean.dingDangCount, signBean.dingDangAdd);
    }
  }

  /**
   * Callbacks the host must implement; onAttach fills listener only from a TaskCenterActivity.
   */
  public interface OnSignResultListener {
    void onDingDangUpdated(double dingDangCount, int dingDangAdd);

    void onRecommendClicked(TaskBean taskBean, int day);
  }
}
