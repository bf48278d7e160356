/*
 * A top bar that inflates one of five layouts, chosen by a ToolbarButton argument or by the
 * toolbarButton XML attribute, then looks up the back icon, title and underline that every variant
 * shares. Each init method binds only its own layout's extra views, so right icons, right texts,
 * the close icon or the spinner exist only in the matching variant. Every clickable view routes to
 * onClick, which turns the view id into a ToolbarTarget and passes it to the single
 * ToolbarListener set by setToolbarListener.
 */
package cn.sylatec.medicinehelper.common.widgets.standard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.R;
import cn.sylatec.medicinehelper.common.util.DensityUtil;

public class DrugsToolbarView extends RelativeLayout implements View.OnClickListener {

  private ImageView leftIcon;
  private TextView titleView;
  private ImageView firstRightIcon;
  private ImageView secondRightIcon;
  private TextView firstTextView;
  private TextView secondTextView;
  private Context context;
  private ToolbarListener toolbarListener;
  private AppCompatSpinner sortSpinner;
  private View underlineView;

  /**
   * code is the integer that buttonFromType compares against the value read from the toolbarButton
   * attribute.
   */
  public enum ToolbarButton {
    IMAGE(0), TEXT(1), SPINNER(2), BACK_CLOSE(3), TITLE_CLICK(4);
    int code;

    ToolbarButton(int type) {
      this.code = type;
    }
  }

  public DrugsToolbarView(Context context) {
    this(context, null, ToolbarButton.IMAGE);
  }

  public DrugsToolbarView(Context context, AttributeSet attrs) {
    this(context, attrs, 0, ToolbarButton.IMAGE);
  }

  public DrugsToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, ToolbarButton.IMAGE);
  }

  public DrugsToolbarView(Context context, ToolbarButton button) {
    this(context, null, button);
  }

  public DrugsToolbarView(Context context, AttributeSet attrs, ToolbarButton button) {
    this(context, attrs, 0, button);
  }

  public DrugsToolbarView(Context context, AttributeSet attrs, int defStyleAttr, ToolbarButton button) {
    super(context, attrs, defStyleAttr);
    this.context = context;

    // With attributes present the XML value overrides the button argument, and a missing attribute
    // means IMAGE (code 0); a code with no matching constant yields null.
    if (attrs != null) {
      TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DrugsToolbarView);
      int buttonType = typedArray.getInt(R.styleable.DrugsToolbarView_toolbarButton, ToolbarButton.IMAGE.code);
      typedArray.recycle();
      button = buttonFromType(buttonType);
    }

    // With a null button nothing is inflated and every view field stays null, so the setters below
    // need a non-null button.
    if (button == null) {
      return;
    }

    switch (button) {
      case SPINNER: {
        inflate(context, R.layout.layout_tool_bar_spinner, this);
        initSpinner();
        break;
      }
      case TEXT: {
        inflate(context, R.layout.layout_tool_bar_text, this);
        initTextButtons();
        break;
      }
      case IMAGE: {
        inflate(context, R.layout.layout_tool_bar_image, this);
        initImageButtons();
        break;
      }
      case BACK_CLOSE: {
        inflate(context, R.layout.layout_tool_bar_back_close, this);
        initBackClose();
        break;
      }
      case TITLE_CLICK: {
        inflate(context, R.layout.layout_tool_bar_title_click, this);
        initTitleClickButtons();
        break;
      }
    }

    // Looked up after inflation in every variant, so each of the five layouts must hold leftIcon
    // and title; both get this class as click listener.
    leftIcon = (ImageView) this.findViewById(R.id.leftIcon);
    titleView = (TextView) this.findViewById(R.id.title);
    underlineView = this.findViewById(R.id.underline);

    leftIcon.setOnClickListener(this);
    titleView.setOnClickListener(this);
    setToolbarBackground(ContextCompat.getColor(context, R.color.white));
  }

  private void initImageButtons() {
    firstRightIcon = (ImageView) this.findViewById(R.id.firstIconFromRight);
    secondRightIcon = (ImageView) this.findViewById(R.id.secondIconFromRight);

    firstRightIcon.setOnClickListener(this);
    secondRightIcon.setOnClickListener(this);
  }

  private void initTextButtons() {
    firstTextView = (TextView) this.findViewById(R.id.firstTextFromRight);
    secondTextView = (TextView) this.findViewById(R.id.secondTextFromRight);

    firstTextView.setOnClickListener(this);
    secondTextView.setOnClickListener(this);
  }

  /**
   * Binds the same two right-hand text ids as the TEXT variant, so setRightTexts works for both.
   */
  private void initTitleClickButtons() {
    firstTextView = (TextView) this.findViewById(R.id.firstTextFromRight);
    secondTextView = (TextView) this.findViewById(R.id.secondTextFromRight);

    firstTextView.setOnClickListener(this);
    secondTextView.setOnClickListener(this);
  }

  /**
   * The spinner gets no click listener here; callers reach it through getSpinner, which returns
   * null for the other variants.
   */
  private void initSpinner() {
    sortSpinner = (AppCompatSpinner) this.findViewById(R.id.spinner_sort);
  }

  /**
   * Kept only as a local; its clicks still reach onClick and come out as BACK_CLOSE.
   */
  private void initBackClose() {
    ImageView closeIcon = (ImageView) this.findViewById(R.id.closeIcon);
    closeIcon.setOnClickListener(this);
  }

  public AppCompatSpinner getSpinner() {
    return sortSpinner;
  }

  public void setTitle(String titleString) {
    titleView.setText(titleString);
  }

  public void setTitleDrawable(int drawableId) {
    setTitleDrawables(0, 0, drawableId, 0);
  }

  /**
   * A zero id means no drawable on that side, and intrinsic bounds size each drawable. Example:
   * setTitleDrawable(id) puts one drawable on the right only, 4dp from the text.
   */
  public void setTitleDrawables(int leftId, int topId, int rightId, int bottomId) {
    Drawable left = (leftId != 0) ? ContextCompat.getDrawable(context, leftId) : null;
    Drawable top = (topId != 0) ? ContextCompat.getDrawable(context, topId) : null;
    Drawable right = (rightId != 0) ? ContextCompat.getDrawable(context, rightId) : null;
    Drawable bottom = (bottomId != 0) ? ContextCompat.getDrawable(context, bottomId) : null;
    titleView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    titleView.setCompoundDrawablePadding(DensityUtil.dp2px(context, 4.0f));
  }

  public void setTitleTextColor(int color) {
    titleView.setTextColor(color);
  }

  public void setBackIcon(int resId) {
    leftIcon.setImageResource(resId);
  }

  /**
   * Shows one right icon and hides the second, since 0 is passed for it.
   */
  public void setToolbarIcon(int resId) {
    setRightIcons(resId, 0);
  }

  public void setToolbarText(CharSequence charSequence) {
    setRightTexts(charSequence, "");
  }

  /**
   * Works only in the IMAGE variant, the one that binds the right icons. A zero id hides that icon
   * but keeps its earlier image.
   */
  public void setRightIcons(int firstId, int secondId) {
    if (firstId != 0) {
      firstRightIcon.setImageResource(firstId);
    }
    if (secondId != 0) {
      secondRightIcon.setImageResource(secondId);
    }

    firstRightIcon.setVisibility(firstId != 0 ? VISIBLE : GONE);
    secondRightIcon.setVisibility(secondId != 0 ? VISIBLE : GONE);
  }

  /**
   * Works only in the TEXT and TITLE_CLICK variants. Null or empty text hides that view without
   * clearing it, so ("Save", null) shows only the first text.
   */
  public void setRightTexts(CharSequence firstText, CharSequence secondText) {
    if (!TextUtils.isEmpty(firstText)) {
      firstTextView.setText(firstText);
    }
    if (!TextUtils.isEmpty(secondText)) {
      secondTextView.setText(secondText);
    }

    firstTextView.setVisibility(!TextUtils.isEmpty(firstText) ? VISIBLE : GONE);
    secondTextView.setVisibility(!TextUtils.isEmpty(secondText) ? VISIBLE : GONE);
  }

  /**
   * The argument is a colour value passed to setBackgroundColor, not a resource id;
   * setToolbarBackgroundDrawable is the one that resolves a drawable resource.
   */
  public void setToolbarBackground(int resId) {
    setBackgroundColor(resId);
  }

  public void setToolbarBackgroundDrawable(int resId) {
    setBackground(ContextCompat.getDrawable(context, resId));
  }

  /**
   * GONE is used when hidden, so the underline then takes no space.
   */
  public void setUnderlineVisible(boolean visible) {
    if (visible) {
      underlineView.setVisibility(VISIBLE);
    } else {
      underlineView.setVisibility(GONE);
    }
  }

  /**
   * The target follows the view id, not the variant: a closeIcon click gives BACK_CLOSE. Unlisted
   * ids, or a click with no listener set, produce no callback.
   */
  @Override
  public void onClick(View v) {
    ToolbarTarget target = null;
    int vId = v.getId();
    if (vId == R.id.leftIcon) {
      target = ToolbarTarget.BACK;
    } else if (vId == R.id.title) {
      target = ToolbarTarget.TITLE;
    } else if (vId == R.id.firstIconFromRight) {
      target = ToolbarTarget.RIGHT_IMAGE_1;
    } else if (vId == R.id.secondIconFromRight) {
      target = ToolbarTarget.RIGHT_IMAGE_2;
    } else if (vId == R.id.firstTextFromRight) {
      target = ToolbarTarget.RIGHT_TEXT_1;
    } else if (vId == R.id.secondTextFromRight) {
      target = ToolbarTarget.RIGHT_TEXT_2;
    } else if (vId == R.id.spinner_sort) {
      target = ToolbarTarget.SPINNER;
    } else if (vId == R.id.closeIcon) {
      target = ToolbarTarget.BACK_CLOSE;
    }
    if (toolbarListener != null && target != null) {
      toolbarListener.onToolbarClick(target);
    }
  }

  /**
   * Returns null unless the IMAGE variant was inflated.
   */
  public View getFirstIconFromRight() {
    return firstRightIcon;
  }

  public void setToolbarListener(ToolbarListener toolbarListener) {
    this.toolbarListener = toolbarListener;
  }

  public enum ToolbarTarget {
    BACK, TITLE, RIGHT_IMAGE_1, RIGHT_IMAGE_2, RIGHT_TEXT_1, RIGHT_TEXT_2, SPINNER, BACK_CLOSE
  }

  public interface ToolbarListener {
    void onToolbarClick(ToolbarTarget target);
  }

  /**
   * Checks each constant's code in turn; any other value returns null, which makes the constructor
   * inflate nothing.
   */
  private ToolbarButton buttonFromType(int type) {
    if (ToolbarButton.IMAGE.code == type) {
      return ToolbarButton.IMAGE;
    } else if (ToolbarButton.TEXT.code == type) {
      return ToolbarButton.TEXT;
    } else if (ToolbarButton.SPINNER.code == type) {
      return ToolbarButton.SPINNER;
    } else if (ToolbarButton.BACK_CLOSE.code == type) {
      return ToolbarButton.BACK_CLOSE;
    } else if (ToolbarButton.TITLE_CLICK.code == type) {
      return ToolbarButton.TITLE_CLICK;
    }
    return null;
  }

}
