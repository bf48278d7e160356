/*
 * Shows one calculator, chosen by the "position" extra from the list CalculationDataUtil.loadItems
 * returns, and builds its screen from that item's plist dictionaries: an optional radio chooser,
 * one row per input entry and an output row. Input rows and the Calculator get this activity and
 * read back through getCurrentItem, getInputViews, getChooser and getKeyboardHelper. Each input
 * change calls updateOutput, which clears the result unless every input holds valid text and
 * otherwise shows calculator.calculate(). A custom KeyboardView is used for input, and the back
 * key hides it before leaving. The toolbar toggles the item as favorite type 4, and the
 * FavoriteEvent subscription keeps its icon in step.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.event.FavoriteEvent;
import cn.sylatec.medicinehelper.module.calculate.CalculationData;
import cn.sylatec.medicinehelper.module.calculate.Calculator;
import cn.sylatec.medicinehelper.module.calculate.InputItemView;
import cn.sylatec.medicinehelper.module.calculate.KeyboardHelper;
import cn.sylatec.medicinehelper.util.CalculationDataUtil;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CalculateActivity extends BaseActivity2 {

    /**
     * Set once in onCreate; the toolbar, chooser, inputs and output are all built from it.
     */
    private CalculationData.CalculationItem currentItem;

    private KeyboardView keyboardView;
    private KeyboardHelper keyboardHelper;
    private RadioGroup chooserGroup;
    private TextView outputValueView;
    private LinearLayout focusArea;
    private Calculator calculator;

    /**
     * One entry per input name in allKeys order, null where no view was built; the list stays null
     * until initInputFields creates it.
     */
    private ArrayList<View> inputViews;
    private String pageName;

    public static Intent createIntent(Context context, int position) {
        Intent intent = new Intent(context, CalculateActivity.class);
        intent.putExtra("position", position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculate);
        activity = this;
        pageName = "calculation_main";
        Bundle bundle = getIntent().getExtras();
        int position = 0;
        if (bundle != null && bundle.containsKey("position")) {
            position = bundle.getInt("position");
        }
        // Negative positions are clamped to 0, so -1 opens the first calculator.
        if (position < 0) {
            position = 0;
        }
        currentItem = (CalculationData.CalculationItem) CalculationDataUtil.loadItems(this).get(position);
        initToolbar();
        initInputFields();
        // Registered here; onResume registers again only when onStop has removed the subscription.
        EventBus.getDefault().register(this);
    }

    /**
     * 初始化标题栏
     */
    private void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHelper = new ToolbarHelper(this, 16) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onCalculateInfoClick() {
                AnalyticsUtil.logEvent(activity, pageName,
                        "open_calculate_method");
                startActivity(CalculateInfo.createIntent(activity,
                        currentItem.getFormula(), currentItem.getResource()));
            }

            @Override
            protected void onFavoriteClick() {
                // The state is read before toggling, so the event logged names the action being
                // taken: a cancel when the item is already a favorite.
                if (FavoriteUtil
                        .isFavorite(activity, 4,
                                currentItem.getId())) { // 取消收藏
                    AnalyticsUtil.logItemEvent(activity, pageName,
                            "calculator_favorite_cancel", "",
                            currentItem.getName());
                } else { // 执行收藏
                    AnalyticsUtil.logItemEvent(activity, pageName,
                            "calculator_favorite", "",
                            currentItem.getName());
                }
                FavoriteUtil.toggleFavorite(activity, 4,
                        currentItem.getId());
            }
        };
        // The title is set from a queued runnable, which runs after onCreate has finished and
        // setupToolbar has been applied.
        toolbarHelper.post(new Runnable() {
            @Override
            public void run() {
                toolbarHelper.setMenuItemText(0, currentItem.getName());
            }
        });
        // The starting icon reflects whether this calculator is already a favorite.
        if (FavoriteUtil.isFavorite(this, 4,
                currentItem.getId())) {
            toolbarHelper.setToTopIconImgRes(R.drawable.top_to_top_sel);
        } else {
            toolbarHelper.setToTopIconImgRes(R.drawable.top_to_top);
        }
        super.setupToolbar(toolbar, toolbarHelper);
    }

    /**
     * 初始化各种输入和选择框
     */
    private void initInputFields() {
        focusArea = (LinearLayout) findViewById(R.id.ll_focus_area);
        // The chooser is built before inputViews exists, so the listener call fired by its initial
        // check meets a null list and is skipped by the listener's guard.
        initChooser();
        TableLayout inputField = (TableLayout) findViewById(R.id.tl_cal_input_field);
        inputViews = new ArrayList<>();
        keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
        keyboardHelper = new KeyboardHelper(keyboardView, this);
        calculator = new Calculator(this);
        // keyboardHelper and calculator are created first, so both exist when each input row is
        // built with this activity.
        addInputViews(inputField); // 添加输入框
        initOutputField();
    }

    /**
     * 初始化选择器
     */
    private void initChooser() {
        ViewStub chooser = (ViewStub) findViewById(R.id.vs_cal_chooser);
        NSDictionary chooserData = currentItem.getChooser();
        if (chooserData != null) {
            final String ITEM_KEY = "itemsKey";
            final String ITEM_NAME = "itemsName";
            // Weight 1 for every button gives each an equal share of the group's width.
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT, 1);

            chooserGroup = (RadioGroup) chooser.inflate();
            chooserGroup.setOnCheckedChangeListener(checkedChangeListener);
            NSArray itemsKey = (NSArray) chooserData.objectForKey(ITEM_KEY);
            NSArray itemsName = (NSArray) chooserData.objectForKey(ITEM_NAME);
            // itemsName must have at least as many entries as itemsKey. Each button carries its
            // key as the tag and its name as the text.
            for (int i = 0; i < itemsKey.count(); i++) {
                RadioButton rb = createChooserButton();
                rb.setTag(itemsKey.objectAtIndex(i).toString());
                rb.setText(itemsName.objectAtIndex(i).toString());
                chooserGroup.addView(rb, lp);
            }
            // Checking the first button fires checkedChangeListener once during setup.
            chooserGroup.check(chooserGroup.getChildAt(0).getId());
            chooserGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 添加输入框
     */
    private void addInputViews(ViewGroup parent) {
        NSDictionary inputFields = currentItem.getInputs();
        // Rows appear in the order that allKeys returns the input names.
        String[] names = inputFields.allKeys();
        int total = names.length;
        if (parent != null) {
            String name;
            InputItemView tempView;
            View view;
            View line;
            for (int i = 0; i < total; i++) {
                name = names[i];
                tempView = InputItemView.create(name,
                        (NSDictionary) inputFields.objectForKey(name), this);
                view = null;
                if (tempView != null) {
                    view = tempView.getView();
                }
                // 最后一个输入项隐藏分割线
                if (parent.getChildCount() == total - 1 && view != null) {
                    line = view.findViewById(R.id.line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                }
                // A null is still added, so each inputViews index lines up with its position in
                // names.
                inputViews.add(view);
                if (view != null) {
                    parent.addView(view);
                }
            }
        }
    }

    /**
     * 初始化输出框
     */
    private void initOutputField() {
        RelativeLayout outputField = (RelativeLayout) findViewById(R.id.rl_cal_output_field);
        outputValueView = (TextView) outputField.findViewById(R.id.out_value);
        TextView titleView = (TextView) outputField.findViewById(R.id.out_name);
        TextView unitView = (TextView) outputField.findViewById(R.id.out_unit);
        TextView promptView = (TextView) outputField
                .findViewById(R.id.out_instruction);

        NSDictionary data = currentItem.getOutput();
        titleView.setText(data.objectForKey("title").toString());

        // The recommendation text is shown only when it is non-empty; otherwise the view keeps its
        // layout visibility.
        if (!data.objectForKey("recomment").toString().equals("")) {
            promptView.setText(data.objectForKey("recomment").toString());
            promptView.setVisibility(View.VISIBLE);
        }
        NSArray unitData = (NSArray) data.objectForKey("unit");
        // Only the first unit in the unit array is displayed.
        unitView.setText(unitData.objectAtIndex(0).toString());
    }

    /**
     * 输入数值时更新输出结果
     */
    public void updateOutput(EditText view) {
        // 任一输入为空或有错误内容时清空结果
        if (isEmptyInput(view)) {
            // A null view counts as not empty here, so the chooser listener's call with null falls
            // through to checking every input row.
            outputValueView.setText("");
        } else {
            View inputView;
            for (int i = 0; i < inputViews.size(); i++) {
                // Each row's et_cal_input_value field is checked; a single empty or red field
                // clears the result and stops.
                inputView = inputViews.get(i) == null ? null : inputViews.get(i).findViewById(R.id.et_cal_input_value);
                if (isEmptyInput(inputView)) {
                    outputValueView.setText("");
                    return;
                }
            }
            // Reached only when every input holds valid text.
            outputValueView.setText(calculator.calculate());
        }
    }

    /**
     * Returns true when the EditText text color is exactly Color.RED or its trimmed text is blank.
     * A null or non-EditText view returns false, so rows without a view never block the result.
     */
    private boolean isEmptyInput(View view) {
        boolean flag = false;
        if (view != null && view instanceof EditText) {
            EditText editText = (EditText) view;
            int color = editText.getCurrentTextColor();
            String value = editText.getEditableText().toString().trim();
            if (color == Color.RED || value.equals("")) {
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 选择器状态改变
     */
    private final RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Recalculates when the choice changes, but only once input rows exist.
            if (inputViews != null && inputViews.size() > 0) {
                updateOutput((EditText) null);
            }
        }
    };

    private RadioButton createChooserButton() {
        RadioButton rb;
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; its layout params come from the addView call in initChooser.
        rb = (RadioButton) inflater.inflate(R.layout.view_cal_radio_btn,
                null);
        return rb;
    }

    /**
     * 隐藏自定义键盘
     */
    private void hideKeyboard() {
        if (keyboardView.getVisibility() == View.VISIBLE) {
            keyboardView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        // Only the back key is handled. Other keys return false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 隐藏自定义键盘
            if (keyboardView.getVisibility() == View.VISIBLE) {
                // Focus moves to the neutral area before the keyboard hides, so no input field
                // keeps it.
                focusArea.requestFocus();
                hideKeyboard();
                processed = true;
            } else {
                processed = super.onKeyDown(keyCode, event);
            }
        }
        return processed;
    }

    public CalculationData.CalculationItem getCurrentItem() {
        return currentItem;
    }

    public KeyboardHelper getKeyboardHelper() {
        return keyboardHelper;
    }

    public ArrayList<View> getInputViews() {
        if (inputViews == null)
            System.out.println("请保证已实例化该对象");
        return inputViews;
    }

    public RadioGroup getChooser() {
        return chooserGroup;
    }

    /**
     * 更新收藏图标 EventBus onEvent
     */
    @Subscribe
    public void onEvent(FavoriteEvent event) {
        // Events for other favorite types are ignored; only type 4 refreshes this calculator's
        // icon.
        if (event.type == 4) {
            if (FavoriteUtil
                    .isFavorite(this, 4, currentItem.getId())) {
                toolbarHelper.setToTopIconImgRes(R.drawable.top_to_top_sel);
            } else {
                toolbarHelper.setToTopIconImgRes(R.drawable.top_to_top);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        AnalyticsUtil.onPageStart(this, pageName);
        // 计算器浏览总量
        AnalyticsUtil.logDetailEvent(this, "show_calculation", "", "", "");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
        // Unregistered on every stop; onResume registers again when the activity returns.
        EventBus.getDefault().unregister(this);
    }
}
