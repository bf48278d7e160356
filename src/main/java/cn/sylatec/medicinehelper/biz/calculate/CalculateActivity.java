/*
 * Shows one medical calculator, chosen by the "id" extra with "1" as the default, from the items
 * loaded by CalculateDataUtil; if no item matches, it shows a toast and finishes. onCreate sets up
 * the toolbar and then the inputs: an optional chooser radio group, one field per key of the
 * formula's inputs dictionary, and the output area. recalculate clears the result while any input
 * is blank or marked red, and otherwise shows what CalculateEngine returns. The engine and
 * KeyboardHelper are built with this activity, and the public getters expose the formula, input
 * views, chooser and keyboard helper. The favorite icon follows toggles made here and
 * FavoriteChangedEvent posts of type 4.
 */
package cn.sylatec.medicinehelper.biz.calculate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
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

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.event.FavoriteChangedEvent;
import cn.sylatec.medicinehelper.helper.calculate.CalculateEngine;
import cn.sylatec.medicinehelper.helper.calculate.CalculateFieldView;
import cn.sylatec.medicinehelper.helper.calculate.CalculateModel.CalculateItem;
import cn.sylatec.medicinehelper.helper.calculate.KeyboardHelper;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.CalculateDataUtil;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.HtmlUtil;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class CalculateActivity extends BaseActivity2 {
    private TextView resultView;
    private RadioGroup chooserGroup;
    /**
     * Set only by a match in onCreate; every later method assumes it is non-null because onCreate
     * finishes when it is not found.
     */
    private CalculateItem formula;
    /**
     * Holds one entry per input key, null entries included, in the order the keys were added.
     */
    private ArrayList<View> inputViews;
    private KeyboardView keyboardView;
    private KeyboardHelper keyboardHelper;
    private CalculateEngine calculateEngine;
    private final RadioGroup.OnCheckedChangeListener chooserListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup parent, int checkedID) {
            // buildChooser checks the first button before inputViews exists; this guard keeps that
            // first check from calculating against missing fields.
            if (CalculateActivity.this.inputViews != null && CalculateActivity.this.inputViews.size() > 0) {
                CalculateActivity.this.recalculate(null);
            }
        }
    };

    public static Intent newIntent(Context context, String calculationId) {
        Intent intent = new Intent(context, CalculateActivity.class);
        intent.putExtra("id", calculationId);
        return intent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculate);
        this.pageName = "calculation_main";
        String calculationId = "1";
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey("id")) {
            calculationId = args.getString("id");
        }
        // Only the first item whose id equals calculationId is used; a null or empty list falls
        // through to the not-found toast.
        List<CalculateItem> items = CalculateDataUtil.loadCalculateItems(this.context);
        if (items != null && !items.isEmpty()) {
            Iterator<CalculateItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                CalculateItem item = iterator.next();
                if (item != null && TextUtils.equals(item.getId(), calculationId)) {
                    this.formula = item;
                    break;
                }
            }
        }
        if (this.formula == null) {
            ToastUtil.show(this.context, "暂无该医学计算信息");
            finish();
            return;
        }
        setupToolbar();
        setupInputViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // onCollectClick logs the event from the favorite state before the toggle, so the cancel
        // event is logged when the item was already a favorite.
        this.toolbarHelper = new ToolbarHelper(this, 16) {
            @Override
            protected void onBackClick() {
                CalculateActivity.this.finish();
            }

            @Override
            protected void onInfoClick() {
                Analytics.logEvent(CalculateActivity.this.context, CalculateActivity.this.pageName, "open_calculate_method");
                CalculateActivity.this.startActivity(CalculateInfoActivity.newIntent(CalculateActivity.this.context, CalculateActivity.this.formula.getFormulaText(), CalculateActivity.this.formula.getResource(), CalculateActivity.this.formula.getFootnote()));
            }

            @Override
            protected void onCollectClick() {
                if (FavoriteUtil.isFavorite(CalculateActivity.this.context, 4, CalculateActivity.this.formula.getId())) {
                    Analytics.logItemEvent(CalculateActivity.this.context, CalculateActivity.this.pageName, "calculator_favorite_cancel", "", CalculateActivity.this.formula.getName());
                } else {
                    Analytics.logItemEvent(CalculateActivity.this.context, CalculateActivity.this.pageName, "calculator_favorite", "", CalculateActivity.this.formula.getName());
                }
                FavoriteUtil.toggleFavorite(CalculateActivity.this.context, 4, CalculateActivity.this.formula.getId());
            }
        };
        // The title is posted rather than set at once, so it is applied after this setup code
        // returns.
        this.toolbarHelper.post(new Runnable() {
            public void run() {
                CalculateActivity.this.toolbarHelper.setTitleText(7, CalculateActivity.this.formula.getName());
            }
        });
        // Sets the initial icon from the stored favorite state; onEvent keeps it in step
        // afterwards.
        if (FavoriteUtil.isFavorite(this.context, 4, this.formula.getId())) {
            this.toolbarHelper.setToTopIconImgRes(R.drawable.top_collect_sel);
        } else {
            this.toolbarHelper.setToTopIconImgRes(R.drawable.top_collect);
        }
        super.initToolbar(toolbar, this.toolbarHelper);
    }

    /**
     * buildChooser runs before inputViews is created, which the chooser listener depends on. The
     * keyboard helper and engine exist before any field is added, so a field that triggers a
     * calculation will find them.
     */
    private void setupInputViews() {
        buildChooser();
        LinearLayout inputField = (LinearLayout) findViewById(R.id.ll_cal_input_field);
        this.inputViews = new ArrayList<>();
        this.keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
        this.keyboardHelper = new KeyboardHelper(this.keyboardView, this);
        this.calculateEngine = new CalculateEngine(this);
        addInputFields(inputField);
        setupOutputField();
    }

    /**
     * The formula has a chooser only when its chooser dictionary is present; otherwise
     * chooserGroup stays null and the stub is never inflated.
     */
    private void buildChooser() {
        ViewStub stub = (ViewStub) findViewById(R.id.vs_cal_chooser);
        NSDictionary chooser = this.formula.getChooser();
        if (chooser != null) {
            // A weight of 1 shares the row width equally between buttons.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            this.chooserGroup = (RadioGroup) stub.inflate();
            this.chooserGroup.setOnCheckedChangeListener(this.chooserListener);
            NSArray items = (NSArray) chooser.objectForKey("itemsKey");
            NSArray names = (NSArray) chooser.objectForKey("itemsName");
            // names is read by the same index as items, so each button's tag holds the key and its
            // text holds the label at that position.
            for (int index = 0; index < items.count(); index++) {
                RadioButton button = createChooserButton();
                button.setTag(items.objectAtIndex(index).toString());
                button.setText(names.objectAtIndex(index).toString());
                this.chooserGroup.addView(button, params);
            }
            // Checking the first button makes one option always selected and fires chooserListener
            // once.
            this.chooserGroup.check(this.chooserGroup.getChildAt(0).getId());
            this.chooserGroup.setVisibility(View.VISIBLE);
        }
    }

    private void addInputFields(ViewGroup inputField) {
        NSDictionary input = this.formula.getInputs();
        // Fields appear in the order allKeys returns the keys.
        String[] inputItems = input.allKeys();
        int length = inputItems.length;
        if (inputField != null) {
            for (String itemKey : inputItems) {
                CalculateFieldView field = CalculateFieldView.create(itemKey, (NSDictionary) input.objectForKey(itemKey), (Context) this);
                View view = null;
                if (field != null) {
                    view = field.getView();
                }
                // The last field hides its divider line
                if (!(inputField.getChildCount() != length - 1 || view == null)) {
                    View line = view.findViewById(R.id.line);
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                }
                // Null views are still stored so the list stays aligned with the keys; recalculate
                // skips them.
                this.inputViews.add(view);
                if (view != null) {
                    inputField.addView(view);
                }
            }
        }
    }

    private void setupOutputField() {
        RelativeLayout outputField = (RelativeLayout) findViewById(R.id.rl_cal_output_field);
        this.resultView = (TextView) outputField.findViewById(R.id.out_value);
        TextView name = (TextView) outputField.findViewById(R.id.out_name);
        TextView unit = (TextView) outputField.findViewById(R.id.out_unit);
        TextView instruction = (TextView) outputField.findViewById(R.id.out_instruction);
        NSDictionary output = this.formula.getOutput();
        // The output dictionary must contain title, recomment and unit; only the first unit entry
        // is shown.
        String titleStr = output.objectForKey("title").toString();
        String recommendationStr = output.objectForKey("recomment").toString();
        name.setText(titleStr);
        // The recommendation is parsed as HTML and shown only when it has text; otherwise the
        // instruction view keeps its layout visibility.
        if (!TextUtils.isEmpty(recommendationStr)) {
            instruction.setText(HtmlUtil.fromHtml(recommendationStr));
            instruction.setVisibility(View.VISIBLE);
        }
        unit.setText(((NSArray) output.objectForKey("unit")).objectAtIndex(0).toString());
    }

    /**
     * changedET is checked first, then the value field of every input view. A single blank or red
     * field clears the result instead of calling the engine, so CalculateEngine.calculate is
     * reached only when all fields hold valid text.
     */
    public void recalculate(EditText changedET) {
        if (isInputBlank(changedET)) {
            this.resultView.setText("");
            return;
        }
        for (int index = 0; index < this.inputViews.size(); index++) {
            View inputView = this.inputViews.get(index);
            if (inputView != null && isInputBlank(inputView.findViewById(R.id.et_cal_input_value))) {
                this.resultView.setText("");
                return;
            }
        }
        this.resultView.setText(this.calculateEngine.calculate());
    }

    // Red text marks an invalid value, which counts as blank
    private boolean isInputBlank(View view) {
        // A null or non-EditText view counts as not blank.
        return view != null && (view instanceof EditText) && (((EditText) view).getCurrentTextColor() == Color.RED || ((EditText) view).getEditableText().toString().trim().equals(""));
    }

    private RadioButton createChooserButton() {
        return (RadioButton) getLayoutInflater().inflate(R.layout.view_cal_radio_btn, null);
    }

    private void hideKeyboard() {
        if (this.keyboardView.getVisibility() == View.VISIBLE) {
            this.keyboardView.setVisibility(View.GONE);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // Back first closes the custom keyboard. Other keys return false
        // without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.keyboardView.getVisibility() == View.VISIBLE) {
                hideKeyboard();
                isHandled = true;
            } else {
                isHandled = super.onKeyDown(keyCode, event);
            }
        }
        return isHandled;
    }

    public CalculateItem getFormula() {
        return this.formula;
    }

    public KeyboardHelper getKeyboardHelper() {
        return this.keyboardHelper;
    }

    public ArrayList<View> getInputViews() {
        // Prints a warning but still returns null when called before setupInputViews.
        if (this.inputViews == null) {
            System.out.println("请保证已实例化该对象");
        }
        return this.inputViews;
    }

    public RadioGroup getChooserGroup() {
        return this.chooserGroup;
    }

    @Subscribe
    public void onEvent(FavoriteChangedEvent event) {
        // The stored favorite state is read again rather than taken from the event, so the icon
        // always matches what FavoriteUtil holds.
        if (event.type == 4) {
            if (FavoriteUtil.isFavorite(this.context, 4, this.formula.getId())) {
                this.toolbarHelper.setToTopIconImgRes(R.drawable.top_collect_sel);
            } else {
                this.toolbarHelper.setToTopIconImgRes(R.drawable.top_collect);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        Analytics.logPageEvent(this, "show_calculation", "", "", "");
    }

    protected void onStop() {
        super.onStop();
        // Clears the changed flag for favorite type 4 each time the screen stops.
        FavoriteUtil.setChanged(this, 4, false);
    }
}
