/*
 * Builds a search screen whose action bar holds a text input, a cancel/clear button, a submit
 * button and a two-option popup. The actual searching, result list and history list are run by a
 * SearchController, which receives the input, both lists and the callbacks below. The "searchType"
 * intent extra picks the input hint and whether the clear button or a search icon is shown.
 * onCreate must call initActionBar before initViews, because initViews uses searchInput and
 * clearButton, which initActionBar assigns. onRestart redraws the result list, and touches that no
 * view consumes close the popup.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.sylatec.android.medicinehelper.api.model.SearchParams;
import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.android.medicinehelper.ui.base.SearchController;
import cn.sylatec.android.medicinehelper.ui.base.SearchCallback;
import cn.sylatec.android.medicinehelper.ui.base.ListCallback;
import cn.sylatec.medicinehelper.R;

public class SearchActivity extends BaseActivity {
    EditText searchInput;
    // 搜索结果
    PullToRefreshListView pullToRefreshList;
    ListView resultListView;
    // 搜索历史
    ListView historyListView;

    PopupWindow popupWindow;
    /**
     * Set to 1 by initPopupWindow, together with the second option being highlighted as selected.
     */
    int popupMode;

    SearchController searchController;

    /**
     * Read from the "searchType" intent extra; defaults to 0 when the extra is absent.
     */
    int searchType;

    TextView clearButton;
    TextView firstOption;
    TextView secondOption;
    Integer selectedIndex = 0;

    /**
     * 搜索列表的点击
     */
    AdapterView.OnItemClickListener searchItemClickListener = new SearchItemClickListener(this);

    /**
     * 搜索结果回调
     */
    SearchCallback resultCallback = new SearchResultCallback(this);

    /**
     * 列表项回调
     */
    ListCallback listCallback = new SearchListCallback(this);

    /**
     * 点击历史列表项
     */
    private AdapterView.OnItemClickListener historyItemClickListener = new HistoryItemClickListener(this);
    /**
     * 长按历史列表项
     */
    private AdapterView.OnItemLongClickListener historyItemLongClickListener = new HistoryItemLongClickListener(this);

    /**
     * 初始化导航栏
     */
    private void initActionBar() {
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            // All views used later by initPopupWindow and initViews come from this custom layout,
            // so it is inflated before anything else.
            View searchView = inflater.inflate(R.layout.view_actionbar_search,
                    null);
            clearButton = (TextView) searchView
                    .findViewById(R.id.tv_actionbar_search_back);
            searchInput = (EditText) searchView
                    .findViewById(R.id.et_search_input);
            TextView searchButton = (TextView) searchView
                    .findViewById(R.id.btn_search_submit);
            // Called only after searchInput and clearButton are assigned, since initPopupWindow
            // sets the hint and the button text on them.
            initPopupWindow();
            actionBar.setCustomView(searchView);
            //搜索按钮的点击
            searchButton.setOnClickListener(new SearchSubmitClickListener(this));
            searchInput.requestFocus();
        }
    }

    /**
     * 初始化弹出窗口
     */
    private void initPopupWindow() {
        View view = inflater.inflate(R.layout.pw_search, null);
        popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // On older Android versions a PopupWindow needs a background, even an empty one, for
        // outside touches to dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        int w = getResources().getDisplayMetrics().widthPixels;
        // The popup is one third of the screen width, e.g. 1080 px wide gives 360 px.
        popupWindow.setWidth(w / 3);
        popupMode = 1;
        searchInput.setHint(getString(R.string.search_all_hint));
        clearButton.setText(getString(R.string.cancel));

        firstOption = (TextView) view.findViewById(R.id.tv_pw_search_doc);
        secondOption = (TextView) view.findViewById(R.id.tv_pw_search_all);
        // Starts with the second option in the highlight colour and the first in grey, matching
        // popupMode 1.
        secondOption.setTextColor(0xFF3D6399);
        firstOption.setTextColor(0xFF666666);
        firstOption.setOnClickListener(new FirstOptionClickListener(this));

        secondOption.setOnClickListener(new SecondOptionClickListener(this));
    }



    /**
     * 初始化视图
     */
    private void initViews() {
        pullToRefreshList = (PullToRefreshListView) findViewById(R.id.ptr_search_result_list);
        historyListView = (ListView) findViewById(R.id.list_search_history);
        resultListView = pullToRefreshList.getRefreshableView();
        resultListView.setOnItemClickListener(searchItemClickListener);
        historyListView.setOnItemClickListener(historyItemClickListener);

        historyListView
                .setOnItemLongClickListener(historyItemLongClickListener);

        Intent i = getIntent();
        searchType = i.getIntExtra("searchType", 0);

        // Types 0 and 4 share the general hint; any other value keeps the general hint already set
        // in initPopupWindow.
        switch (searchType) {
            case 0:
                searchInput.setHint(R.string.search_all_hint);
                break;
            case 1:
                searchInput.setHint(R.string.search_disease_hint);
                break;
            case 2:
                searchInput.setHint(R.string.search_knowledge_hint);
                break;
            case 3:
                searchInput.setHint(R.string.biji_fragment_search);
                break;
            case 4:
                searchInput.setHint(R.string.search_all_hint);
                break;
        }

        SearchParams search_param = new SearchParams();
        // The controller takes over the input, both lists and all callbacks; init() is called
        // straight after construction and before the listeners below depend on its state.
        searchController = new SearchController(context, searchInput,
                pullToRefreshList, search_param, resultCallback, listCallback,
                searchType, historyListView);
        searchController.init();

        // Only type 0 gets a visible clear button and no icon; every other type hides the button
        // and shows a search icon at the left of the input.
        if (searchType == 0) {
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setOnClickListener(new ClearButtonClickListener(this));
            searchInput.setCompoundDrawables(null, null, null, null);
        } else {
            clearButton.setVisibility(View.GONE);
            Drawable search_refresh = getResources()
                    .getDrawable(R.drawable.icon_search);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // intrinsic size first or the icon would not appear.
            search_refresh.setBounds(0, 0,
                    search_refresh.getIntrinsicWidth(),
                    search_refresh.getIntrinsicHeight());
            searchInput.setCompoundDrawables(search_refresh, null, null, null);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initActionBar();
        initViews();

    }

    /**
     *  返回时刷新搜索结果列表
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the result list when the user comes back, so changes made on other screens
        // show; searchController always exists here because onCreate creates it.
        searchController.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity receives only touches that no view handled, so tapping empty space closes
        // an open popup before the default handling.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        return super.onTouchEvent(event);
    }
}
