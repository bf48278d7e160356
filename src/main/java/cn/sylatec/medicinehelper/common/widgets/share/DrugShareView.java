/*
 * Builds a share panel from the layout_drug_share layout. init keeps the content row and wires the
 * cancel text, and setupCalculateShare stores the ShareListener and fills the row with four share
 * targets. createShareItem makes each target as a TextView with its icon above its label. Target
 * clicks report their ShareItem and cancel clicks report onCancel, both through the one stored
 * listener.
 */
package cn.sylatec.medicinehelper.common.widgets.share;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.R;
import cn.sylatec.medicinehelper.common.util.DensityUtil;

/**
 * DrugShareView
 * 分享组件
 */
public class DrugShareView extends FrameLayout {

  private LinearLayout contentLayout;
  private Context context;
  private ShareListener listener;
  private TextView cancelView;

  public DrugShareView(Context context) {
    super(context);
    init(context);
  }

  public DrugShareView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public DrugShareView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    inflate(context, R.layout.layout_drug_share, this);
    contentLayout = (LinearLayout) this.findViewById(R.id.ll_content);
    this.context = context;
    cancelView = (TextView) findViewById(R.id.tv_share_cancel);

    // The listener is read at click time, so cancel clicks before setupCalculateShare is called do
    // nothing.
    cancelView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onCancel();
        }
      }
    });

  }

  public void setupCalculateShare(ShareListener listener) {
    this.listener = listener;
    // Zero width with weight 1 splits the row equally among the four items, which all share this
    // one params object. Each call appends four more items.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
    contentLayout.addView(createShareItem(new ShareItem(ShareItem.WEIXIN, 3)), layoutParams);
    contentLayout.addView(createShareItem(new ShareItem(ShareItem.FRIEND_CROLE, 3)), layoutParams);
    contentLayout.addView(createShareItem(new ShareItem(ShareItem.QQ, 3)), layoutParams);
    contentLayout.addView(createShareItem(new ShareItem(ShareItem.LOCD, 3)), layoutParams);

  }

  public TextView createShareItem(final ShareItem item) {
    TextView textView = new TextView(context);
    textView.setText(item.getLabel());

    textView.setCompoundDrawablePadding(DensityUtil.dp2px(context, 5.0f));

    textView.setTextSize(11);
    textView.setTextColor(getResources().getColor(R.color.color_999999));
    Drawable drawable = getResources().getDrawable(item.getIconRes());
    // setCompoundDrawables uses the drawable's bounds as they are, so they are set to its minimum
    // size first; 5dp separates icon and text.
    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
    textView.setCompoundDrawables(null, drawable, null, null);
    textView.setGravity(Gravity.CENTER_HORIZONTAL);
    textView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onShareClick(item);
        }
      }
    });

    return textView;
  }

  public interface ShareListener {
    void onShareClick(ShareItem item);

    void onCancel();
  }

}
