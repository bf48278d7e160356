/*
 * Looks up a calculator formula by id and builds three parts from it: an optional radio chooser,
 * one input view per entry of the formula's inputs dictionary, and a result block. Each time
 * updateOutput is called, the output is recomputed through FormulaCalculator. KeyboardController
 * and FormulaCalculator are built with this activity and reach its state through getItem,
 * getInputViews, getInputKeyboard and getChooserGroup, so initViews must run before they are used.
 * onCreate stops early when no formula matches. Because of that, toolbar setup, view setup and the
 * limit-hint logic only ever run with item set.
 */
package cn.sylatec.medicinehelper.drug.biz.calculate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.CommonApplication.MemberUtil;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.ScreenUtil;
import cn.sylatec.medicinehelper.common.util.SystemUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.calculate.input.CalculateInput;
import cn.sylatec.medicinehelper.drug.biz.calculate.input.FormulaCalculator;
import cn.sylatec.medicinehelper.drug.biz.calculate.input.FormulaList;
import cn.sylatec.medicinehelper.drug.biz.calculate.input.FormulaLoader;
import cn.sylatec.medicinehelper.drug.biz.calculate.input.KeyboardController;
import cn.sylatec.medicinehelper.drug.widgets.DrugOptionPopup;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 医学计算器输入公式的Activity
 */
public class CalculateActivity extends BaseSwipeBackActivity {
  /**
   * Extra key under which newIntent stores the formula id that onCreate looks up.
   */
  private final static String EXTRA_CALCULATE_ID = "id";

  /**
   * Formula matched by id in onCreate; the toolbar, chooser, inputs, result block and info screen
   * all read from it.
   */
  private FormulaList.Formula item;
  private DrugsToolbarView toolbarView;
  private KeyboardView keyboardView;
  private RadioGroup chooserGroup;
  /**
   * Views made by addInputFields in the order of the inputs dictionary's keys; updateOutput checks
   * the et_cal_input_value field of each one before calculating.
   */
  private ArrayList<View> inputViews;
  private KeyboardController inputKeyboard;
  private FormulaCalculator resultCalculator;
  private TextView outputValue;
  /**
   * Set from the boolean that isDrugFavorite reports for this formula id; refreshProState hides
   * the limit hint whenever it is true.
   */
  private boolean isProUser;
  /**
   * refreshProState reassigns this from MemberUtil.isMember() on every call.
   */
  private boolean hasProAccess;

  public static Intent newIntent(Context context, String id) {
    Intent intent = new Intent(context, CalculateActivity.class);
    intent.putExtra(EXTRA_CALCULATE_ID, id);
    return intent;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_calculate);

    pageName = "calculation_main";

    // Falls back to formula "1" when the intent has no id extra; a present but null extra leaves
    // id null, which TextUtils.equals matches only against a null formula id.
    String id = "1";
    Bundle extras = getIntent().getExtras();
    if (extras != null && extras.containsKey(EXTRA_CALCULATE_ID)) {
      id = extras.getString(EXTRA_CALCULATE_ID);
    }
    // Linear scan keeps the first formula whose id matches; null entries are skipped.
    List<FormulaList.Formula> formulas = FormulaLoader.getFormulas(mContext);
    if (formulas != null && !formulas.isEmpty()) {
      for (FormulaList.Formula formula : formulas) {
        if (formula == null) continue;
        if (TextUtils.equals(formula.getId(), id)) {
          this.item = formula;
          break;
        }
      }
    }

    // With no formula there is nothing to lay out, so a toast is shown and the activity closes
    // before any view setup.
    if (item == null) {
      ToastUtil.show(mContext, "暂无该医学计算信息");
      finish();
      return;
    }

    // initViews and setupToolbar read item, which is why they follow the lookup above.
    setupToolbar();
    initViews();
    loadProStatus();
  }

  private void loadProStatus() {
    // The request is registered through addDisposable; a success result drives refreshProState,
    // while an error leaves the limit hint as it is.
    addDisposable(
        DataRepository.getInstance()
            .isDrugFavorite(item.getId(),
                new ResultCallback<Boolean>() {
                  @Override public void onSuccess(Boolean isFavorite) {
                    isProUser = isFavorite;
                    refreshProState();
                  }

                  @Override public void onError(Throwable e) {

                  }
                })
    );
  }

  /**
   * The hint is hidden if either isProUser or membership is true; it is shown, with its buy
   * button, only when both are false.
   */
  private void refreshProState() {
    hasProAccess = MemberUtil.isMember();
    if (isProUser) {
      hideLimitHint();
    } else {
      if (hasProAccess) {
        hideLimitHint();
      } else {
        showLimitHint();
      }
    }
  }

  private void hideLimitHint() {
    findViewById(R.id.limit).setVisibility(View.GONE);
  }

  private void showLimitHint() {
    findViewById(R.id.limit).setVisibility(View.VISIBLE);
    findViewById(R.id.rl_goto_buy).setVisibility(View.VISIBLE);
    // Tapping logs entrance "12" and opens the pay flow; a true result re-runs refreshProState, a
    // false one changes nothing.
    findViewById(R.id.rl_goto_buy)
        .setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            HashMap<String, Object> extra = new HashMap<>();
            extra.put("entrance", "12");
            AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName,
                "click_goto_pro", "", "", extra);
            Navigator.openProPay(CalculateActivity.this, "12", new ProPayService.ProPayCallback() {
              @Override public void onResult(boolean success) {
                if (success) {
                  hasProAccess = success;
                  refreshProState();
                }
              }
            });
          }
        });
  }

  @Override public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
    super.onToolbarClick(target);

    // The first right icon opens the options popup anchored to itself; the second opens
    // CalculateInfoActivity with the formula text, source and footnote.
    if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
      AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator");
      showMoreMenu(toolbarView.getFirstIconFromRight());
    } else if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_2) {
      AnalyticsUtils.trackEvent(mContext, pageName, "open_calculate_method");
      startActivity(
          CalculateInfoActivity.newIntent(mContext, item.getFormulaText(), item.getResource(),
              item.getFootnote()
          ));
    }
  }

  private void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbarView = new DrugsToolbarView(mContext,
        DrugsToolbarView.ToolbarButton.IMAGE);
    toolbarView.setTitle(item.getName());

    int firstRes = R.drawable.icon_more;
    int secondRes = R.drawable.top_info;
    toolbarView.setRightIcons(firstRes, secondRes);

    super.initToolbar(toolbar, toolbarView);
  }

  /**
   * 显示 "更多选项" 的菜单
   */
  private void showMoreMenu(View anchorView) {
    // Both the system soft keyboard and the custom KeyboardView are hidden so neither covers the
    // popup.
    hideSoftKeyboard();
    hideKeyboard();

    // Category 4 is the same one toggled in onFavorClick and synced in onStop.
    boolean isFavor = FavoriteManager.isFavorite(mContext, 4, item.getId());
    DrugOptionPopup.INSTANCE.createOptionPopup(this, isFavor, new DrugOptionPopup.OptionPopupListener() {
      @Override public void onHomeClick() {
        backToHomePage(0);
        AnalyticsUtils.trackEvent(mContext, pageName, "click_head_navigator_back_homepage");
      }

      @Override public void onShareClick() {
        ConstraintLayout cl_root = (ConstraintLayout) findViewById(R.id.cl_root);
        // The root layout, including the current inputs and result, is captured to an image file
        // whose path the share screen receives.
        String shareImagePath = ScreenUtil.captureViewToPath(CalculateActivity.this, cl_root);
        CalculateShareActivity.start(CalculateActivity.this, item.getName(), shareImagePath);
      }

      @Override public void onFavorClick() {
        // Favorite state is read again at click time so the logged event describes the state
        // before the toggle.
        boolean isCurrentFavored = FavoriteManager.isFavorite(mContext, 4, item.getId());
        AnalyticsUtils.trackEventWithIds(mContext, pageName
            , isCurrentFavored ? "calculator_favorite_cancel" : "calculator_favorite", "", item.getName());
        FavoriteManager.toggleFavorite(mContext, 4, item.getId());
      }
    }).showAsDropDown(anchorView, 0, -DensityUtil.dp2px(this, 20.0F));
  }

  private void initViews() {
    // The chooser is inflated before inputViews is created, which matters for the listener guard
    // in checkedChangeListener.
    inflateChooser();

    LinearLayout inputLayout = (LinearLayout) findViewById(R.id.ll_cal_input_field);
    this.inputViews = new ArrayList<>();
    keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
    inputKeyboard = new KeyboardController(keyboardView, CalculateActivity.this);
    resultCalculator = new FormulaCalculator(CalculateActivity.this);

    addInputFields(inputLayout);

    initOutputField();
  }

  // 初始化 双选框
  private void inflateChooser() {
    ViewStub stub = (ViewStub) findViewById(R.id.vs_cal_chooser);
    NSDictionary chooser = item.getFunctionChoose();

    if (chooser != null) {
      RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
          RadioGroup.LayoutParams.WRAP_CONTENT,
          RadioGroup.LayoutParams.WRAP_CONTENT, 1.0F);
      chooserGroup = (RadioGroup) stub.inflate();
      chooserGroup.setOnCheckedChangeListener(checkedChangeListener);

      // itemsKey and itemsName are parallel arrays: the i-th key becomes a button's tag and the
      // i-th name its label, so itemsName needs at least as many entries as itemsKey.
      NSArray nameKeys = (NSArray) chooser.objectForKey("itemsKey");
      NSArray nameValues = (NSArray) chooser.objectForKey("itemsName");
      for (int i = 0; i < nameKeys.count(); i++) {
        final RadioButton radioButton = createRadioButton();
        radioButton.setTag(nameKeys.objectAtIndex(i).toString());
        radioButton.setText(nameValues.objectAtIndex(i).toString());
        chooserGroup.addView(radioButton, params);
      }

      // Checking the first button fires checkedChangeListener immediately, but it returns early
      // because inputViews is still null at this point.
      chooserGroup.check(chooserGroup.getChildAt(0).getId());
      chooserGroup.setVisibility(View.VISIBLE);
    }
  }

  private void addInputFields(ViewGroup inputLayout) {
    NSDictionary inputs = item.getInputs();
    String[] keys = inputs.allKeys();
    int len = keys.length;

    if (inputLayout == null) return;

    for (String key : keys) {
      View input = null;
      // CalculateInput.create can return null for a key, in which case no view is built for it.
      CalculateInput calcInput = CalculateInput.create(key, (NSDictionary) inputs.objectForKey(key), CalculateActivity.this);
      if (calcInput != null) {
        input = calcInput.createView();
      }
      // Hides the divider of the view that arrives when len-1 children are already present, i.e.
      // the last one; with 3 keys the third view (child count 2) loses its line. If an earlier key
      // produced no view, the count never reaches len-1 and no divider is hidden.
      if (inputLayout.getChildCount() == len - 1 && input != null) {
        View divider = input.findViewById(R.id.line);
        if (divider != null) {
          divider.setVisibility(View.GONE);
        }
      }
      // A field whose view could not be built is left out, so inputViews holds no null entry for
      // updateOutput, the calculator or the keyboard to call findViewById on.
      if (input != null) {
        this.inputViews.add(input);
        inputLayout.addView(input);
      }
    }
  }

  // 初始化 结果输出块
  private void initOutputField() {
    RelativeLayout outputContainer = (RelativeLayout) findViewById(R.id.rl_cal_output_field);
    outputValue = (TextView) outputContainer.findViewById(R.id.out_value);
    TextView outname = (TextView) outputContainer.findViewById(R.id.out_name);
    TextView unit = (TextView) outputContainer.findViewById(R.id.out_unit);
    TextView instruction = (TextView) outputContainer.findViewById(R.id.out_instruction);
    NSDictionary result = item.getResult();

    // The result dictionary must hold title, recomment and a unit array; only the first unit is
    // displayed.
    String outName = result.objectForKey("title").toString();
    String outInstruction = result.objectForKey("recomment").toString();

    outname.setText(outName);
    // The instruction view keeps its layout visibility unless the text is non-empty, in which case
    // it is rendered as spanned markup.
    if (!TextUtils.isEmpty(outInstruction)) {
      instruction.setText(SystemUtils.toSpanned(outInstruction));
      instruction.setVisibility(View.VISIBLE);
    }
    unit.setText(((NSArray) result.objectForKey("unit")).objectAtIndex(0).toString());
  }

  /**
   * Receives the edited field, or null from the chooser listener. The output is cleared if that
   * field or any field in inputViews counts as empty; otherwise the calculator's result is shown.
   */
  public void updateOutput(EditText inputView) {
    if (isInputEmpty(inputView)) {
      outputValue.setText("");
      return;
    }

    for (int i = 0; i < inputViews.size(); i++) {
      View view = inputViews.get(i);
      if (isInputEmpty(view.findViewById(R.id.et_cal_input_value))) {
        outputValue.setText("");
        return;
      }
    }

    outputValue.setText(resultCalculator.calculate());
  }

  private boolean isInputEmpty(View inputView) {
    // Null and non-EditText views return false, so an input without et_cal_input_value never
    // blocks calculation.
    if (inputView != null && inputView instanceof EditText) {
      EditText et_input = (EditText) inputView;
      // A field drawn in red counts as empty, so no result is computed while it is red.
      if (et_input.getCurrentTextColor() == Color.RED) {
        return true;
      }
      String content = et_input.getEditableText().toString().trim();
      if (content.equals("")) {
        return true;
      }
    }
    return false;
  }

  private final RadioGroup.OnCheckedChangeListener checkedChangeListener =
      new RadioGroup.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
          // Skips the first check made while the chooser is inflated, before inputViews exists;
          // later changes recalculate with no specific edited field.
          if (inputViews == null || inputViews.size() <= 0) return;
          updateOutput(null);
        }
      };

  private RadioButton createRadioButton() {
    return (RadioButton) getLayoutInflater()
        .inflate(R.layout.view_cal_radio_btn, null);
  }

  private void hideKeyboard() {
    if (keyboardView.getVisibility() == View.VISIBLE) {
      keyboardView.setVisibility(View.GONE);
    }
  }

  // 重载 BACK 键, 处理键盘
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // BACK first closes a visible custom keyboard and consumes the event, so only the next BACK
    // reaches super; other keys return false without calling super.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        if (keyboardView.getVisibility() == View.VISIBLE) {
          hideKeyboard();
          return true;
        } else {
          return super.onKeyDown(keyCode, event);
        }
      default:
    }
    return false;
  }

  public FormulaList.Formula getItem() {
    return this.item;
  }

  public KeyboardController getInputKeyboard() {
    return this.inputKeyboard;
  }

  public ArrayList<View> getInputViews() {
    // Prints a warning but still returns null if initViews has not run.
    if (inputViews == null) System.out.println("请保证已实例化该对象");
    return inputViews;
  }

  public RadioGroup getChooserGroup() {
    return this.chooserGroup;
  }

  @Override protected void onResume() {
    super.onResume();
    AnalyticsUtils.trackPageView(this, "show_calculation", "", "", "");
  }

  @Override protected void onStop() {
    super.onStop();
    // Favorites in category 4, which the menu may have toggled, are synced each time the screen
    // stops.
    FavoriteManager.syncFavorites(this, 4, false);
  }
}
