/*
 * Shows one medical calculation formula, chosen by the "position" extra. It builds an input row
 * per formula variable, an optional unit radio group, a result table, a custom keyboard, and an
 * explanation page in an end-side drawer. updateResult, called by the radio listener and public
 * for other callers, clears the result when any input is blank or red and otherwise shows
 * ResultCalculator's output. Helpers reach the views through getInputViews, getTypeGroup and
 * getKeyboardHelper, so initViews must finish before they use them. The options menu toggles the
 * drawer and a favorite flag stored under category 4.
 */
package cn.sylatec.medicinehelper.activity;

import android.graphics.Color;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.module.calculate.CalculateItem;
import cn.sylatec.medicinehelper.module.calculate.InputItemHandler;
import cn.sylatec.medicinehelper.module.calculate.KeyboardHelper;
import cn.sylatec.medicinehelper.module.calculate.ResultCalculator;
import cn.sylatec.medicinehelper.util.AnalyticsHelper;
import cn.sylatec.medicinehelper.util.CalculateDataHelper;
import cn.sylatec.medicinehelper.util.FavoriteHelper;
import cn.sylatec.medicinehelper.util.ToastUtil;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Calculate extends BaseActivity {

    private DrawerLayout drawerLayout;
    /**
     * True only between opening the drawer from the menu and closing it, so the
     * "calculation_detail" page end is recorded only after a matching start.
     */
    private boolean drawerOpened = false;

    /**
     * The entry at the "position" index of CalculateDataHelper's list. Every init step and menu
     * action reads it.
     */
    private CalculateItem formula;
    //输入框的集合
    ArrayList<View> inputViews;

    //键盘
    private KeyboardView keyboardView;
    private KeyboardHelper keyboardHelper;

    /**
     * Takes focus when the back key hides the custom keyboard.
     */
    private LinearLayout resultLayout;
    //结果
    private ResultCalculator resultCalculator;
    private TextView resultText;
    //单位类型选项
    private RadioGroup typeGroup;

    private String pageName;

    /**
     * RadioBUtton选中的文字改变侦听
     */
    private final RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // initTypeGroup attaches this listener and checks the first button before inputViews
            // exists. Without this guard, that first check would reach updateResult with no input
            // list and no result view.
            if (inputViews == null || inputViews.size() <= 0) {// 如果Activity中的控件未初始化或未实例化，则retrun
                return;
            }
            // Passing null means there is no single edited field to test first, so only the full
            // scan of all rows runs.
            updateResult(null);
        }

    };

    /**
     * Inflated with no parent. Its layout params come from the addView call in initTypeGroup.
     */
    private RadioButton createRedioButton() {
        return (RadioButton) this.getLayoutInflater().inflate(
                R.layout.button_radio, null);
    }

    /**
     * Creates one handler per variable key, in allKeys order. A key whose handler is null still
     * adds a null entry to inputViews, keeping the list aligned with the keys, but adds nothing to
     * the layout.
     */
    private void addInputViews(ViewGroup alllayout) {//往layout中添加输入框
        NSDictionary variablesOb = formula.getVariables();// 获得输入项
        View inputItem = null;
        for (String key : variablesOb.allKeys()) {
            InputItemHandler inputHandler = InputItemHandler.create(key,
                    (NSDictionary) variablesOb.objectForKey(key), this);
            if (inputHandler != null) {
                inputItem = inputHandler.getView();
            } else {
                inputItem = null;
            }
            inputViews.add(inputItem);
            if (inputItem != null) {
                alllayout.addView(inputItem);
            }
        }
    }

    /**
     * A null view counts as valid, so rows without a view never block the result. An EditText is
     * invalid when its text color is red or its trimmed text is empty. Any other view type is
     * valid.
     */
    private boolean isInvalidInput(View inputItem) {//判断输入框输入是否非法
        if (inputItem == null) return false;

        if ((inputItem instanceof EditText)) {
            EditText inputValue = (EditText) inputItem;
            if ((inputValue.getCurrentTextColor() == Color.RED) || (inputValue.getEditableText().toString().trim().equals("")))
                return true;
        }
        return false;
    }

    /**
     * Order matters. The type group is built before inputViews exists, which is why its listener
     * guards against null. The keyboard helper and result calculator exist before addInputViews
     * creates handlers that receive this activity.
     */
    private void initViews() {
        resultLayout = (LinearLayout) findViewById(R.id.result_test);//结果
        setTitle(formula.getTitle());
        //初始化typeGroup
        initTypeGroup();
        TableLayout alllayout = (TableLayout) findViewById(R.id.result_table);//表格布局
        inputViews = new ArrayList<View>();
        keyboardView = (KeyboardView) findViewById(R.id.keyboardview);
        keyboardHelper = new KeyboardHelper(keyboardView, this);

        resultCalculator = new ResultCalculator(this);
        addInputViews(alllayout);
        initResultViews();
    }

    /**
     * Runs only when the formula defines types. Each itemsKey entry becomes a radio button tagged
     * with the key and labelled with the itemsName entry at the same index, so itemsName needs at
     * least as many entries. Checking the first button fires checkedListener at once.
     */
    private void initTypeGroup() {
        ViewStub typeStub = (ViewStub) findViewById(R.id.stub_typeRadioGroup);
        NSDictionary typeOb = formula.getTypes();//单位
        if (typeOb != null) {
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1f);
            typeGroup = (RadioGroup) typeStub.inflate();
            typeGroup.setOnCheckedChangeListener(checkedListener);
            NSArray itemsKey = (NSArray) typeOb.objectForKey("itemsKey");
            NSArray itemsValue = (NSArray) typeOb.objectForKey("itemsName");
            //添加RadioGroup选项
            for (int i = 0; i < itemsKey.count(); i++) {
                RadioButton radio = createRedioButton();
                radio.setTag(itemsKey.objectAtIndex(i).toString());
                radio.setText(itemsValue.objectAtIndex(i).toString());
                typeGroup.addView(radio, layoutParams);
            }
            //默认选中第一项
            typeGroup.check(typeGroup.getChildAt(0).getId());
            typeGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the fixed result labels from the formula's result dictionary. The recommendation row
     * is shown only when the "recomment" value is non-empty, and only the first entry of the
     * "unit" array is displayed.
     */
    private void initResultViews() {

        TableLayout resultsLayout = (TableLayout) findViewById(R.id.table_output_values);

        resultText = (TextView) resultsLayout.findViewById(R.id.text_result);
        TextView testItem = (TextView) resultsLayout.findViewById(R.id.text_item);
        TextView testUnit = (TextView) resultsLayout.findViewById(R.id.text_unit);
        TextView testRecommend = (TextView) resultsLayout
                .findViewById(R.id.text_recommend);

        NSDictionary resultOb = formula.getResult();//结果标题，建议范围，结果单位

        testItem.setText(resultOb.objectForKey("title").toString());
        if (!resultOb.objectForKey("recomment").toString().equals("")) {
            testRecommend.setText(resultOb.objectForKey("recomment").toString());
            testRecommend.setVisibility(View.VISIBLE);
        }

        NSArray units = (NSArray) resultOb.objectForKey("unit");
        testUnit.setText(units.objectAtIndex(0).toString());

    }

    /**
     * 加载说明html文件并显示.
     */
    private void loadIntroHtml() {
        // Joins the asset's lines into one string, dropping the line breaks, then uses it as a
        // String.format template filled with the expression and the explanation. A read error
        // leaves the template empty. The asset base URL lets relative references in the page
        // resolve.
        BufferedReader reader = null;
        WebView webView = (WebView) findViewById(R.id.web_info);

        String html = "";
        try {
            InputStream in = getAssets().open("formulaIntro.html");// 加载到输入流
            reader = new BufferedReader(new InputStreamReader(in));// 读取html文件
            String line = null;
            while ((line = reader.readLine()) != null) {
                html += line;
            }
        } catch (IOException ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        webView.loadDataWithBaseURL("file:///android_asset/", String.format(
                html, formula.getExpression(), formula.getExplanation()),
                "text/html", "utf-8", null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back first closes an open end drawer and consumes the event. Otherwise normal dispatch
        // continues.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculate_detail);
        pageName = "calculation_main";
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout);
        // Without a "position" extra the first formula in the list is shown.
        int pos = 0;
        Bundle data = getIntent().getExtras();
        if (data != null && data.containsKey("position")) {
            pos = data.getInt("position");
        }
        formula = (CalculateItem) CalculateDataHelper.getCalculateItems(this).get(pos);

        // An exception while building the views closes the screen with a message, as a partly built
        // screen would crash on later taps.
        try {
            initViews();

            loadIntroHtml();
        } catch (Exception e) {
            ToastUtil.showShort(this, "暂无该医学计算信息");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webpage, menu);
        getMenuInflater().inflate(R.menu.favorite, menu);
        return true;
    }

    public CalculateItem getFormula() {
        return formula;
    }

    /**
     * Back with the custom keyboard visible hides it and moves focus to the result layout. Back
     * with the keyboard hidden goes to the superclass, while every other key returns false without
     * reaching it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //处理用户按下手机后退键的情况
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //如果键盘可见
            if (keyboardView.getVisibility() == View.VISIBLE) {
                resultLayout.requestFocus();
                hideKeyboard();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up records the detail page end only if the drawer had been opened. The
                // superclass then handles the navigation.
                if (drawerOpened) {
                    AnalyticsHelper.onPageEnd(this, "calculation_detail");
                }
                break;
            case R.id.menu:
                if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.openDrawer(Gravity.END);
                    drawerOpened = true;
                    AnalyticsHelper.onPageStart(this, "calculation_detail");
                    AnalyticsHelper.onEvent(this, "calculation_detail", "open_calculate_method", "", formula.getTitle());
                } else {
                    drawerLayout.closeDrawer(Gravity.END);
                    if (drawerOpened) {
                        AnalyticsHelper.onPageEnd(this, "calculation_detail");
                        drawerOpened = false;
                    }
                }
                break;
            case R.id.menu_favorite:
                // Favorites are keyed by category 4 and the formula id. invalidateOptionsMenu
                // makes onPrepareOptionsMenu run again to swap the icon.
                if (FavoriteHelper.isFavorite(this, 4, (formula.getId()))) {
                    FavoriteHelper.removeFavorite(this, 4, (formula.getId()));
                    ToastUtil.showShort(this, R.string.favorite_delete);
                } else {
                    AnalyticsHelper.onEvent(this, pageName, "calculator_favorite", "", formula.getTitle());
                    FavoriteHelper.addFavorite(this, 4, (formula.getId()));
                    ToastUtil.showShort(this, R.string.favorite_add);
                }
                invalidateOptionsMenu();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem favoriteItem = menu.findItem(R.id.menu_favorite);
        if (FavoriteHelper.isFavorite(this, 4, formula.getId())) {
            favoriteItem.setIcon(R.drawable.action_favorite_highlight);
        } else {
            favoriteItem.setIcon(R.drawable.action_favorite);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.onPageStart(this, pageName);
    }

    /**
     * The page end is recorded in onStop, while the page start is recorded in onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.onPageEnd(this, pageName);
    }

    private void hideKeyboard() {
        if (keyboardView.getVisibility() == View.VISIBLE) {
            keyboardView.setVisibility(View.GONE);
        }
    }

    /**
     * 更新结果
     */
    public void updateResult(EditText editText) {
        // Checks the just-edited field first, then each row's R.id.text_value view, skipping null
        // rows. The first invalid field clears the result. For example, with two inputs where the
        // second is blank, the text becomes "" and the calculator never runs.
        if (isInvalidInput(editText)) {
            resultText.setText("");
            return;
        } else {
            for (int i = 0; i < inputViews.size(); i++) {
                View inputValueText = inputViews.get(i) == null ? null : inputViews.get(i).findViewById(R.id.text_value);

                if (isInvalidInput((inputValueText))) {
                    resultText.setText("");
                    return;
                }
            }
            //本地输入，直接显示结果
            resultText.setText(resultCalculator.calculate());
        }
    }

    public KeyboardHelper getKeyboardHelper() {
        return keyboardHelper;
    }

    public ArrayList<View> getInputViews() {
        // Called before initViews, this prints a warning and still returns null.
        if (inputViews == null)
            System.out.println("请保证已实例化该对象");
        return inputViews;
    }

    public RadioGroup getTypeGroup() {
        return typeGroup;
    }
}
