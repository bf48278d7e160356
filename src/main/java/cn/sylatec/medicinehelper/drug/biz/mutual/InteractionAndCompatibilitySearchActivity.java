/*
 * Activity that lets the user search drugs by keyword, collect up to ten of them in a basket, and
 * send them for either an interaction or a compatibility analysis, chosen by the type string
 * passed in the launching intent. Typed queries go from the toolbar search view through searchDrug
 * to a repository call, and onSearchResult marks drugs already in the basket before showing the
 * result list. Tapping a row's add icon puts the drug into selectedDrugs, a list that the basket
 * badge, the expandable basket list and analyze all read. analyze picks a ProDrugApi request by
 * type and either opens a result list screen or shows a hint toast. Saved history for the current
 * analysis type is shown when present, reopens detail screens, and is reloaded on resume after any
 * result or detail screen was launched.
 */
package cn.sylatec.medicinehelper.drug.biz.mutual;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.adapter.HistoryAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.DrugAction;
import cn.sylatec.medicinehelper.common.model.DrugBean;
import cn.sylatec.medicinehelper.common.model.DrugCompatibilityResult;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.GsonUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ScreenUtil;
import cn.sylatec.medicinehelper.common.util.SharedPrefsUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.R;
import cn.sylatec.medicinehelper.drug.biz.mutual.compatibility.CompatibilityDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.mutual.compatibility.CompatibilityResultListActivity;
import cn.sylatec.medicinehelper.drug.biz.mutual.interaction.InteractionResultDetailActivity;
import cn.sylatec.medicinehelper.drug.biz.mutual.interaction.InteractionResultListActivity;
import cn.sylatec.medicinehelper.drug.widgets.FlowLayoutManager;
import cn.sylatec.medicinehelper.drug.widgets.SpacingDecoration;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Relies on the inherited mContext, pageName, addDisposable and initToolbar; pageName is set in
 * onCreate before any analytics call reads it.
 */
public class InteractionAndCompatibilitySearchActivity extends BaseSwipeBackActivity {

    public static final String TAG = "InteractionAndCompatibilitySearchActivity";
    /**
     * The four STATE_ strings are the only values passed to showState, which switches on them to
     * choose between the history list, the search list, loading and empty views.
     */
    private static final String STATE_SHOW_HISTORY = "state_show_history";
    private static final String STATE_SHOW_RESULT = "state_show_result";
    private static final String STATE_SEARCH_DRUG_NAME = "state_search_drug_name";
    private static final String STATE_SHOW_NO_RESULT = "state_show_no_result";
    private RelativeLayout rootLayout;
    private DrugsSearchView searchView;
    private EditText searchEditText;
    private RelativeLayout wrapperLayout;
    private RecyclerView historyRecyclerView;
    private HistoryAdapter historyAdapter;
    /**
     * 最多选择的药品数量
     */
    private int maxSelectCount = 10;
    /**
     * 当前呈现
     */
    private String stateName = STATE_SHOW_RESULT;
    private RecyclerView searchRecyclerView;
    /**
     * 相互作用或配伍
     */
    String type = "type_interaction";
    /**
     * 搜索结果
     */
    private ArrayList<DrugBean> searchResults = new ArrayList<>();
    private BaseRecyclerAdapter<DrugBean> searchAdapter;
    /**
     * 结果显示
     */
    private RelativeLayout resultContainer;
    /**
     * 已添加药品数量
     */
    private TextView selectedCountView;
    private TextView analysisButton;
    /**
     * 已选中的药品
     */
    private ArrayList<DrugBean> selectedDrugs = new ArrayList<>();
    private RelativeLayout resultLayout;
    private RecyclerView selectedRecyclerView;
    /**
     * 已选药品提示信息
     */
    private TextView selectedHintView;
    private View maskView;
    private BaseQuickAdapter<DrugBean, BaseViewHolder> selectedAdapter;
    private ImageView basketImage;
    /**
     * Read by the search listener, which only searches while this is false, and passed to both
     * result list screens; it is reset to false after each result screen is launched.
     */
    private boolean resultFlag = false;
    /**
     * 搜索关键字
     */
    private String keyword;
    /**
     * 历史
     */
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();
    /**
     * 状态显示控制
     */
    private StatusController stateLayoutHelper;
    /**
     * First item of the latest compatibility response, stored by the two compatibility requests
     * and read by openCompatibilityResult.
     */
    private DrugCompatibilityResult compatibilityResult;
    /**
     * Created lazily by showProgress and reused afterwards, so every request shows and dismisses
     * the same dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept in a field so the listener can unregister itself once a keyboard height has been saved.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * 分析类型：药物相互作用 7  药物配伍 8
     */
    private int analysisType;
    /**
     * 是否需要在onResume时更新历史条目
     */
    private boolean needsRefreshOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_search_compatibility);
        setupToolbar();
        // The extra replaces the field default; if the intent carries no "intent_key_type" extra,
        // type is null and the equals call on the next line throws.
        type = getIntent().getStringExtra("intent_key_type");
        pageName = type.equals("type_interaction") ? "interaction_search" : "compatibility_search";
        // Must run after type is assigned, because bindViews chooses the basket image from type,
        // and before the adapter setups below, which need the recycler views it looks up.
        bindViews();
        bindClickListeners();
        setupKeyboardHeightListener();
        analysisType = type.equals("type_interaction") ? HistoryItem.TYPE_INTERACTION : HistoryItem.TYPE_COMPATIBILITY;
        setupSearchAdapter();
        setupHistory();
        setupSelectedAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set whenever a detail or result screen is started, so the history list is
        // rebuilt once on return and the flag is cleared first to avoid repeated reloads.
        if(needsRefreshOnResume) {
            needsRefreshOnResume = false;
            setupHistory();
        }
    }

    /**
     * Builds a new adapter over historyItems on every call, which is how onResume refreshes the
     * list, and then loads stored entries for the current analysisType.
     */
    private void setupHistory() {
        historyAdapter = new HistoryAdapter(this, historyItems);
        historyAdapter.setListener(new HistoryAdapter.HistoryItemListener() {
            @Override
            public void onClearAll() {
                confirmClearHistory();
            }

            @Override
            public void onItemClick(HistoryItem history) {
                // Interaction history names hold two drug names joined by "&"; for example "A & B"
                // gives innName1 "A" and innName2 "B". A name without "&" would make names[1]
                // throw ArrayIndexOutOfBoundsException.
                if (analysisType == HistoryItem.TYPE_INTERACTION) {
                    DrugAction item = new DrugAction();
                    String[] names = history.name.split("&");
                    item.innName1 = names[0].trim();
                    item.innName2 = names[1].trim();
                    item.drugActionId = history.id + "";
                    startActivity(InteractionResultDetailActivity.createIntent(InteractionAndCompatibilitySearchActivity.this, item));
                    needsRefreshOnResume = true;
                } else {
                    startActivity(CompatibilityDetailActivity.createIntentFromHistory(InteractionAndCompatibilitySearchActivity.this, history));
                    needsRefreshOnResume = true;
                }

            }

            @Override
            public void onItemDelete(HistoryItem item) {
                // Removes the stored entry for this id and analysis type through HistoryItem.
                HistoryItem.removeHistory(InteractionAndCompatibilitySearchActivity.this, item.id, analysisType);
            }
        });
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(InteractionAndCompatibilitySearchActivity.this));
        historyRecyclerView.setAdapter(historyAdapter);

        loadHistory();
    }

    /**
     * Replaces the historyItems field with the stored list, so later clears act on this list; the
     * history view is only switched to when at least one item exists, and a null or empty result
     * leaves the current state unchanged.
     */
    private void loadHistory() {
        historyItems = HistoryItem.getHistoryMap(mContext, analysisType, 10);
        if (historyItems != null && !historyItems.isEmpty()) {
            historyAdapter.updateHistory(mContext, historyItems);
            showState(STATE_SHOW_HISTORY);
        }
    }

    /**
     * 记录键盘高度
     */
    private void setupKeyboardHeightListener() {
        // A saved non-zero height means it was measured earlier, so the listener is only installed
        // until one measurement succeeds.
        int keyboardHeight = (int) SharedPrefsUtils.getSharedData(mContext, "sp_key_keyboard_height", 0);
        if (keyboardHeight != 0) {
            return;
        }
        // removeOnGlobalLayoutListener only exists from API 16, which is why the whole listener
        // sits behind this version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    int screenHeight = ScreenUtil.getScreenHeight(InteractionAndCompatibilitySearchActivity.this);
                    // Keyboard height is the screen height minus the visible frame height minus
                    // the status bar; for example 1920 − 1000 − 60 = 860 pixels.
                    int currentKeyboardHeight = screenHeight - (r.bottom - r.top) - ScreenUtil.getStatusBarHeight(InteractionAndCompatibilitySearchActivity.this);
                    // Despite the variable name, the threshold is one third of the screen height;
                    // 860 > 1920 / 3 = 640 passes, so smaller layout changes without an open
                    // keyboard are ignored.
                    boolean aboveThreeFourth = currentKeyboardHeight > (screenHeight / 3);
                    if (aboveThreeFourth) {
                        SharedPrefsUtils.putSharedData(mContext, "sp_key_keyboard_height", currentKeyboardHeight);
                        // Unregisters itself after the first accepted value, so the height is
                        // stored at most once per listener.
                        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
                    }
                }
            };
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        }
    }


    /**
     * The type string is read back in onCreate under the same key and decides interaction or
     * compatibility mode.
     */
    public static Intent createIntent(Context context, String type) {
        Intent intent = new Intent(context, InteractionAndCompatibilitySearchActivity.class);
        intent.putExtra("intent_key_type", type);
        return intent;
    }

    private void setupSearchAdapter() {
        // The adapter wraps searchResults at creation; later results reach it through replaceData
        // rather than through the field.
        searchAdapter = new BaseRecyclerAdapter<DrugBean>(mContext, searchResults, R.layout.layout_drug_compatibility_search_item) {
            @Override
            public void bindItem(ItemViewHolder holder, final int position) {
                final DrugBean item = getItem(position);
                // Drugs already in the basket show the "selected" label instead of the add icon,
                // so a click listener is only attached to rows that can still be added.
                if (item.selected) {
                    holder.setVisibility(R.id.tv_selected, View.VISIBLE);
                    holder.setVisibility(R.id.iv_add, View.GONE);
                } else {
                    holder.setVisibility(R.id.tv_selected, View.GONE);
                    holder.setVisibility(R.id.iv_add, View.VISIBLE);
                    holder.setOnItemClickListener(R.id.iv_add, new ItemViewHolder.OnViewClickListener() {
                        @Override
                        public void onViewClick(View view) {
                            // Looks the item up again by the bound position when clicked rather
                            // than using the captured item.
                            addSelectedDrug(getItem(position));
                        }
                    });
                }
                // Interaction mode shows vsName and compatibility mode shows showName, matching
                // the field each request later sends.
                holder.setTextFormatted(R.id.tv_name, type.equals("type_interaction") ? item.vsName : item.showName);

            }
        };
        searchRecyclerView.setAdapter(searchAdapter);
    }


    private void confirmClearHistory() {
        new AlertDialog.Builder(mContext)
                .setTitle("提示")
                .setMessage("您确定清除搜索记录吗？")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clears the in-memory list, the adapter and the stored history for this
                        // analysis type together so none of them keeps stale entries.
                        if (historyItems != null) {
                            historyItems.clear();
                            historyAdapter.clearHistory();
                            HistoryItem.clearHistory(mContext, analysisType);
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            // The negative button does nothing extra; the dialog closes on its own when a button
            // is pressed.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).show();
    }

    /**
     * 添加选中的药品
     */
    private void addSelectedDrug(DrugBean drugBean) {
        // Uses equality with maxSelectCount, so the limit holds only because this method is the
        // sole place drugs are added and it stops at exactly ten.
        if (selectedDrugs.size() == maxSelectCount) {
            showPromptDialog(getString(R.string.ten_durg_count_limit_hint));
            return;
        }

        // Duplicate checks use DrugBean.equals; adding a drug already in the basket does nothing,
        // with no analytics, animation or clearing.
        if (!selectedDrugs.contains(drugBean)) {
            if (type.equals("type_interaction")) {
                AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_interaction_search_result_add", "", drugBean.showName);
            } else {
                // Interaction tracking records the drug's showName, compatibility tracking its
                // innComponentId.
                AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_compatibility_search_result_add", "", drugBean.innComponentId);
            }
            selectedDrugs.add(drugBean);
            refreshSelectedView();
            // After a successful add the search results and the query text are cleared, so the
            // user starts a fresh search for the next drug.
            searchResults.clear();
            searchAdapter.replaceData(searchResults);
            searchView.setText("");
        }
    }

    /**
     * Called after every add or removal; it always plays the basket animation, then sets the
     * badge, hint and button color from the current basket size.
     */
    private void refreshSelectedView() {
        animateBasket();
        if (selectedDrugs.size() == 0) {
            selectedCountView.setVisibility(View.GONE);
            selectedHintView.setText(R.string.no_selected_drugs);
            // The grey background only marks the button as inactive; analyze itself returns early
            // on an empty basket.
            analysisButton.setBackgroundResource(R.color.color_999999);
        } else {
            selectedCountView.setVisibility(View.VISIBLE);
            selectedCountView.setText(selectedDrugs.size() + "");
            selectedHintView.setText(String.format(getString(R.string.already_selected_drugs_count), selectedDrugs.size() + ""));
            analysisButton.setBackgroundResource(R.color.colorAccent);
        }
    }

    /**
     * 缩放动画
     */
    private void animateBasket() {
        // Keyframe fractions map scale over the run: 1 at the start, 1.2 at 0.33, 0.8 at 0.69,
        // back to 1 at the end, applied to both axes for a pulse of the basket icon.
        Keyframe k1 = Keyframe.ofFloat(0.0f, 1f);
        Keyframe k2 = Keyframe.ofFloat(0.33f, 1.2f);
        Keyframe k3 = Keyframe.ofFloat(0.69f, 0.8f);
        Keyframe k4 = Keyframe.ofFloat(1.0f, 1f);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofKeyframe(View.SCALE_X, k1, k2, k3, k4);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y, k1, k2, k3, k4);
        ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(basketImage, pvhX, pvhY);
        scaleAnim.setDuration(800L);
        // The interpolator reshapes overall progress before the keyframes are looked up, so the
        // keyframe fractions refer to interpolated progress rather than to exact milliseconds of
        // the 800 ms run.
        scaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnim.start();
    }

    private void bindClickListeners() {
        // throttleFirst lets the first tap through and drops any further taps within 300 ms, so a
        // quick double tap cannot open and close the basket list at once.
        RxView.clicks(resultContainer).throttleFirst(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> toggleSelectedVisibility());
        analysisButton.setOnClickListener(v -> analyze());
    }

    /**
     * Entry point of the analysis button; it needs at least one selected drug and a network
     * connection before it shows the progress dialog and starts a request.
     */
    private void analyze() {
        if (selectedDrugs.size() == 0) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            stateLayoutHelper.showNoNetwork();
            return;
        }

        showProgress();
        switch (type) {
            case "type_interaction":
                AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_interaction_search_analyse", "", GsonUtils.toJsonList(getSelectedVsNames()));
                requestInteraction();
                break;
            case "type_compatibility":
                AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_compatibility_search_analyse", "", GsonUtils.toJsonList(getSelectedInnIds()));
                // One drug is sent by its innComponentId alone through fetchCompatibility; two or
                // more go through fetchReverseCompatibility as a comma-joined list.
                if (selectedDrugs.size() == 1) {
                    queryCompatibility(selectedDrugs.get(0).innComponentId);
                } else {
                    requestCompatibilityMulti();
                }
                break;
            default:
                break;
        }
        // Clears the query right after the request starts; results arrive later through the
        // callbacks.
        searchView.setText("");
    }

    private void requestInteraction() {
        // The selected vsNames are sent as one comma-separated string; the callback runs the
        // dialog, the state switch and the launch of the result list.
        addDisposable(ProDrugApi.getInstance().fetchDrugAction(joinSelectedVsNames(), new ResultCallback<CommonResults<DrugAction>>() {
            @Override
            public void onSuccess(CommonResults<DrugAction> results) {
                dismissProgress();
                showState(STATE_SHOW_RESULT);
                if (results.resultsValid()) {
                    ArrayList<DrugAction> items = results.results.items;
                    // Passes whether only one drug was analysed and the first drug's vsName, both
                    // taken from the basket as it is when the response arrives.
                    startActivity(InteractionResultListActivity.newIntent(mContext, items, resultFlag, selectedDrugs.size() == 1, selectedDrugs.get(0).vsName));
                    needsRefreshOnResume = true;
                    resultFlag = false;
                } else {
                    // An invalid or empty response is shown as a toast-style hint and the basket
                    // stays as it was.
                    showHintView(getString(R.string.those_drugs_has_no_interaction ));
                }
            }

            @Override
            public void onError(Throwable e) {
                dismissProgress();
            }

            @Override
            public void onStart() {
                // Shows the same lazily created dialog that analyze already opened; it is
                // dismissed again on success or error.
                showProgress();
            }
        }));
    }


    /**
     * Keeps basket order; used only for the analytics payload, serialized as a JSON list.
     */
    private ArrayList<String> getSelectedVsNames() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < selectedDrugs.size(); ++i) {
            names.add(selectedDrugs.get(i).vsName);

        }
        return names;
    }

    /**
     * A single drug returns its vsName unchanged; otherwise names are joined with commas and no
     * trailing comma, for example A, B, C gives "A,B,C".
     */
    private String joinSelectedVsNames() {
        if (selectedDrugs.size() == 1) {
            return selectedDrugs.get(0).vsName;
        }
        StringBuilder builder = new StringBuilder();
        for (Iterator<DrugBean> it = selectedDrugs.iterator(); it.hasNext(); ) {
            builder.append(it.next().vsName);
            if (it.hasNext()) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    private ArrayList<String> getSelectedInnIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < selectedDrugs.size(); ++i) {
            ids.add(selectedDrugs.get(i).innComponentId);
        }
        return ids;
    }

    /**
     * Single-drug compatibility lookup; the progress dialog was opened by analyze, and every path
     * of the callback either dismisses it here or in openCompatibilityResult.
     */
    private void queryCompatibility(String innComponentId) {
        addDisposable(ProDrugApi.getInstance().fetchCompatibility(innComponentId, new ResultCallback<CommonResults<DrugCompatibilityResult>>() {
            @Override
            public void onError(Throwable e) {
                dismissProgress();
            }

            @Override
            public void onSuccess(CommonResults<DrugCompatibilityResult> results) {
                if (results.results.items == null || results.results.items.size() == 0) {
                    dismissProgress();
                    showHintView(getString(R.string.those_drugs_has_no_compatibility));
                    return;
                }
                // Only the first returned item is used as the compatibility result.
                compatibilityResult = results.results.items.get(0);
                openCompatibilityResult(true);
            }
        }));
    }

    private void requestCompatibilityMulti() {
        // Builds the id list with a comma between entries, checked by index; ids "12" and "34"
        // give "12,34".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectedDrugs.size(); ++i) {
            builder.append(selectedDrugs.get(i).innComponentId);
            if (i != selectedDrugs.size() - 1) {
                builder.append(",");
            }
        }
        addDisposable(ProDrugApi.getInstance().fetchReverseCompatibility(builder.toString(), new ResultCallback<CommonResults<DrugCompatibilityResult>>() {
            @Override
            public void onError(Throwable e) {
                dismissProgress();
            }

            @Override
            public void onSuccess(CommonResults<DrugCompatibilityResult> results) {
                if (results.results.items == null || results.results.items.size() == 0) {
                    dismissProgress();
                    showHintView(getString(R.string.those_drugs_has_no_compatibility));
                    return;
                }
                compatibilityResult = results.results.items.get(0);
                openCompatibilityResult(false);
            }
        }));
    }

    /**
     * A result counts as empty only when solution, admix and ysite are all null or empty; any
     * non-empty list opens the result screen with the first selected drug's showName.
     */
    private void openCompatibilityResult(boolean isSingle) {
        if ((compatibilityResult.solution == null || compatibilityResult.solution.size() == 0)
                && (compatibilityResult.admix == null || compatibilityResult.admix.size() == 0)
                && (compatibilityResult.ysite == null || compatibilityResult.ysite.size() == 0)
                ) {
            dismissProgress();
            showHintView(getString(R.string.those_drugs_has_no_compatibility));
        } else {
            dismissProgress();
            startActivity(CompatibilityResultListActivity.createIntent(mContext, isSingle, compatibilityResult, selectedDrugs.get(0).showName, resultFlag));
            // The history may have gained an entry, so it is reloaded when this activity resumes.
            needsRefreshOnResume = true;
            resultFlag = false;
        }
    }

    private void setupSelectedAdapter() {
        // FlowLayoutManager wraps the basket chips across rows, with 6 dp of spacing from the
        // decoration.
        selectedRecyclerView.setLayoutManager(new FlowLayoutManager());
        selectedRecyclerView.addItemDecoration(new SpacingDecoration(DensityUtil.dp2px(mContext, 6)));
        // The adapter is built on selectedDrugs, the same list that addSelectedDrug appends to.
        selectedAdapter = new BaseQuickAdapter<DrugBean, BaseViewHolder>(R.layout.layout_mutual_item, selectedDrugs) {
            @Override
            protected void convert(BaseViewHolder helper, DrugBean drugBean) {
                helper.setText(R.id.tv_text, type.equals("type_interaction") ? drugBean.vsName : drugBean.showName);
                // Registers the delete icon as a child click target, handled by the listener
                // below.
                helper.addOnClickListener(R.id.iv_delete);
            }
        };
        selectedRecyclerView.setAdapter(selectedAdapter);
        selectedAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Removes the clicked row through the adapter and then refreshes the badge, hint
                // and button color from selectedDrugs.
                selectedAdapter.remove(position);
                refreshSelectedView();
            }
        });
    }

    /**
     * Toggles the basket list with a mask behind it; opening rebinds the adapter to selectedDrugs
     * so drugs added while it was hidden appear.
     */
    private void toggleSelectedVisibility() {
        if (selectedRecyclerView.getVisibility() == View.GONE) {
            selectedAdapter.setNewData(selectedDrugs);
            selectedRecyclerView.setVisibility(View.VISIBLE);
            maskView.setVisibility(View.VISIBLE);
            resultLayout.setBackgroundResource(R.color.white);
            // Tapping the mask closes the list the same way as the else branch below; the listener
            // is attached again on every open.
            maskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    maskView.setVisibility(View.GONE);
                    resultLayout.setBackgroundResource(R.color.transparent);
                    selectedRecyclerView.setVisibility(View.GONE);
                }
            });
            // Only opening the list is tracked, with the basket's ids joined by joinSelectedIds.
            AnalyticsUtils.trackEventWithId(InteractionAndCompatibilitySearchActivity.this, pageName, type.equals("type_interaction") ?
                    "click_interaction_medicine" : "click_compatibility_medicine", joinSelectedIds());
        } else {
            maskView.setVisibility(View.GONE);
            resultLayout.setBackgroundResource(R.color.transparent);
            selectedRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The flag skips the separator before the first item: ids 3 and 7 give "3,7", and an empty
     * basket gives "". Unlike the other joins it uses DrugBean.id.
     */
    private String joinSelectedIds() {
        boolean flag = true;
        StringBuilder builder = new StringBuilder();
        for (DrugBean item : selectedDrugs) {
            if (flag) {
                flag = false;
            } else {
                builder.append(",");
            }
            builder.append(item.id);
        }
        return builder.toString();
    }


    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The header is inflated without a parent and handed to initToolbar together with the
        // toolbar.
        View headerView = getLayoutInflater().inflate(R.layout.toolbar_search_style, null, false);
        headerView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchView = (DrugsSearchView) headerView.findViewById(R.id.search);
        searchView.setHint("布洛芬或blf");
        searchView.setDefaultKeyWord("布洛芬");
        searchView.setSearchListener(new DrugsSearchView.OnSearchListener() {
            @Override
            public void onSearch(String query, boolean isSubmit) {
                // A blank or whitespace-only query clears the result list; a non-blank query is
                // kept untrimmed as keyword and searched only while resultFlag is false.
                if (!TextUtils.isEmpty(query.trim())) {
                    if (!resultFlag) {
                        keyword = query;
                        if (!TextUtils.isEmpty(keyword)) {
                            searchDrug(keyword);
                        }
                    }
                } else {
                    searchAdapter.clearData();
                }
            }
        });
        searchEditText = searchView.getEditTextView();
        super.initToolbar(toolbar, headerView);
    }

    /**
     * Without a network it shows a toast and the no-network view and sends nothing; otherwise it
     * shows loading and calls the repository search that matches the mode.
     */
    private void searchDrug(String keywords) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtil.showToast(mContext, getString(R.string.this_function_need_network));
            stateLayoutHelper.showNoNetwork();
            return;
        }
        showState(STATE_SEARCH_DRUG_NAME);
        // Guards against a search arriving before setupSearchAdapter has run, since the toolbar
        // listener is registered earlier in onCreate.
        if (searchAdapter == null) {
            setupSearchAdapter();
        }
        if (type.equals("type_interaction")) {
            addDisposable(DataRepository.getInstance().searchInnComponents(keywords, new ResultCallback<ArrayList<DrugBean>>() {
                @Override
                public void onSuccess(ArrayList<DrugBean> drugBeen) {
                    onSearchResult(drugBeen);
                }

                @Override
                public void onError(Throwable e) {
                    // A failed request is shown like an empty result, through the empty view.
                    showState(STATE_SHOW_NO_RESULT);
                }
            }));
        } else {
            addDisposable(DataRepository.getInstance().searchCompatibleInnComponents(keywords, new ResultCallback<ArrayList<DrugBean>>() {
                @Override
                public void onSuccess(ArrayList<DrugBean> drugBeen) {
                    onSearchResult(drugBeen);
                }

                @Override
                public void onError(Throwable e) {
                    showState(STATE_SHOW_NO_RESULT);
                }
            }));
        }

    }

    /**
     * The field is reassigned to the returned list, which addSelectedDrug later clears; a null or
     * empty list shows the empty view.
     */
    private void onSearchResult(ArrayList<DrugBean> drugBeen) {
        searchResults = drugBeen;
        if (drugBeen == null || drugBeen.isEmpty()) {
            showState(STATE_SHOW_NO_RESULT);
        } else {
            searchAdapter.replaceData(markSelectedDrugs(drugBeen));
            showState(STATE_SHOW_RESULT);
        }
    }


    /**
     * Marks, in place, each returned drug that equals a basket entry; for example a basket [X] and
     * results [Y, X] sets selected on index 1. Flags are only set, never cleared.
     */
    private ArrayList<DrugBean> markSelectedDrugs(ArrayList<DrugBean> items) {
        for (int i = 0; i < selectedDrugs.size(); ++i) {
            int index = items.indexOf(selectedDrugs.get(i));
            if (index != -1) {
                items.get(index).selected = true;
            }
        }
        return items;
    }

    /**
     * 显示不同结果的布局
     *
     * @param state state
     */
    private void showState(String state) {
        // Records the current state, then switches the views for it.
        stateName = state;
        switch (stateName) {
            case STATE_SHOW_HISTORY:
                stateLayoutHelper.showContent();
                historyRecyclerView.setVisibility(View.VISIBLE);
                searchRecyclerView.setVisibility(View.GONE);
                analysisButton.setClickable(true);
                break;
            case STATE_SHOW_RESULT:
                stateLayoutHelper.showContent();
                searchRecyclerView.setVisibility(View.VISIBLE);
                historyRecyclerView.setVisibility(View.GONE);
                analysisButton.setClickable(true);
                break;
            // Loading and empty states change only the status overlay and leave the two recycler
            // views as they were.
            case STATE_SEARCH_DRUG_NAME:
                stateLayoutHelper.showLoading();
                break;
            case STATE_SHOW_NO_RESULT:
                stateLayoutHelper.showEmpty();
                break;
            default:
                break;
        }
    }


    private void bindViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.ll_root);
        wrapperLayout = (RelativeLayout) findViewById(R.id.rl_wrapper);
        historyRecyclerView = (RecyclerView) findViewById(R.id.rv_history);
        searchRecyclerView = (RecyclerView) findViewById(R.id.rv_search);
        resultContainer = (RelativeLayout) findViewById(R.id.rl_show_result);
        selectedCountView = (TextView) findViewById(R.id.tv_selected_count);
        analysisButton = (TextView) findViewById(R.id.tv_analysis_result);
        selectedHintView = (TextView) findViewById(R.id.tv_selected_hint);
        basketImage = (ImageView) findViewById(R.id.iv_basket);
        // Needs type already set, which is why onCreate calls this after reading the intent extra.
        basketImage.setImageResource(type.equals("type_interaction") ? R.drawable.add_interaction : R.drawable.add_compatiblity);
        // This vertical manager is given to the search list, not the basket list, which uses
        // FlowLayoutManager.
        LinearLayoutManager selectedLayoutManager = new LinearLayoutManager(mContext);
        selectedLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        searchRecyclerView.setLayoutManager(selectedLayoutManager);
        resultLayout = (RelativeLayout) findViewById(R.id.rl_result);
        maskView = findViewById(R.id.mask);
        selectedRecyclerView = (RecyclerView) findViewById(R.id.rv_selected_result);
        // The status controller wraps the main content frame and provides the loading, empty,
        // no-network and content views used by showState and the network checks.
        stateLayoutHelper = StatusController.wrap(findViewById(R.id.fl_main_content));
    }


    /**
     * 显示提示信息
     */
    public void showHintView(String hint) {
        // Inflated without a parent because it is only handed to ToastUtil.showView as a custom
        // view, not added to this layout.
        View toastView = LayoutInflater.from(mContext).inflate(R.layout.layout_no_mutual, null);
        TextView hintView = (TextView) toastView.findViewById(R.id.tv_text);
        hintView.setText(hint);
        ToastUtil.showView(mContext, toastView);
    }

    /**
     * Used for the basket-full message; the single confirm button only closes the dialog.
     */
    private void showPromptDialog(String promptMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.prompt))
                .setMessage(promptMessage);

        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(getString(R.string.in_the_analysis_please_later));
            // Not cancelable, so the user cannot dismiss it while a request runs; only the request
            // callbacks close it through dismissProgress.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void dismissProgress() {
        // Null check allows the callbacks to call this even if the dialog was never created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


}
