/*
 * Shows the detailed compatibility results for one drug pairing and records the visit in history.
 * Callers build the launch Intent with createIntent, or with createIntentFromHistory to rebuild it
 * from a saved history entry. onCreate reads those extras, sets up the toolbar and list, starts
 * one of three network requests chosen by the type code, and writes a history row. Type 17 is
 * paired with the "solution" tag, 18 with "ysite" and 19 with "admix", and that same code picks
 * the toolbar title, the header title, the API call, the history tag and how each row is bound.
 * Network results land in the shared results list, which bindResultItem indexes by position.
 */
package cn.sylatec.medicinehelper.drug.biz.mutual.compatibility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.DrugCompatibilityBean;
import cn.sylatec.medicinehelper.common.model.DrugCompatibilitySingleResult;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.provider.history.HistoryValues;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;

import java.util.ArrayList;

/**
 * 配伍单个结果详情页
 */

public class CompatibilityDetailActivity extends BaseSwipeBackActivity {

    private TextView titleView;
    private String drugId;
    /**
     * Category code from the Intent. Any value other than 17, 18 or 19 still shows the page but
     * starts no request.
     */
    private int type;
    private DrugCompatibilityBean drug;
    private String sourceDrugName;
    private BaseRecyclerAdapter<DrugCompatibilitySingleResult> adapter;
    /**
     * Rows shown by the list. A successful load replaces this with the response list, and
     * bindResultItem indexes it by adapter position.
     */
    private ArrayList<DrugCompatibilitySingleResult> results = new ArrayList<>();
    private StatusController stateHelper;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compatibility_detail);
        // readIntentExtras must run first because every later step reads type, drug and
        // sourceDrugName. initViews must run before the request so that adapter and stateHelper
        // exist when the callback fires.
        readIntentExtras();
        setupToolbar();
        initViews();
        requestCompatibilityData();
        saveHistory();
    }

    /**
     * Builds the history name in the same "left & right" form the header uses, so
     * createIntentFromHistory can split it back. Type 17 pairs the source drug with drug.n and is
     * tagged "solution". Other types use innName1 and innName2 when both are non-empty, else the
     * source drug with innName, and are tagged "ysite" for 18 and "admix" for anything else.
     */
    private void saveHistory() {
        HistoryValues values = new HistoryValues();
        String name;
        String vsName;
        if (type == 17) {
            name = sourceDrugName + " & " + drug.n;
            vsName = "solution";
        } else {
            if (!TextUtils.isEmpty(drug.innName1) && !TextUtils.isEmpty(drug.innName2)) {
                name = drug.innName1 + " & " + drug.innName2;
            } else {
                name = sourceDrugName + " & " + drug.innName;
            }
            vsName = type == 18 ? "ysite" : "admix";
        }
        values.putName(name);
        // drugId is the text form of drug.id, so Long.valueOf turns it back into a number for the
        // history row's id.
        values.putId(Long.valueOf(drugId));
        values.putType(HistoryItem.TYPE_COMPATIBILITY);
        values.putVsName(vsName);
        values.insert(getContentResolver());
    }

    /**
     * Reverses saveHistory by splitting the stored name on "&" and trimming each side, so "A & B"
     * gives "A" and "B". A "solution" entry restores type 17 with A as the source drug and B as
     * drug.n. Any other tag restores innName1 and innName2 with an empty source drug; "ysite" maps
     * to 18 and anything else to 19. The name must contain "&", or names[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Intent createIntentFromHistory(Context context, HistoryItem item) {
        DrugCompatibilityBean bean = new DrugCompatibilityBean();
        bean.id = item.id;
        int type;
        String source = "";
        String[] names = item.name.split("&");
        if (item.vsName.equals("solution")) {
            type = 17;
            source = names[0].trim();
            bean.n = names[1].trim();
        } else {
            bean.innName1 = names[0].trim();
            bean.innName2 = names[1].trim();
            if (item.vsName.equals("ysite")) {
                type = 18;
            } else {
                type = 19;
            }
        }
        return createIntent(context, type, bean, source);
    }

    /**
     * Stores type, drug and source drug name under the keys that readIntentExtras reads back; the
     * drug travels as a Parcelable extra.
     */
    public static Intent createIntent(Context context, int type, DrugCompatibilityBean drug, String sourceDrugName) {
        Intent intent = new Intent(context, CompatibilityDetailActivity.class);
        intent.putExtra("intent_key_type", type);
        intent.putExtra("intent_key_drug", drug);
        intent.putExtra("intent_key_src_drug", sourceDrugName);
        return intent;
    }

    private void readIntentExtras() {
        // A missing type extra falls back to 17. The drug extra must be present, because drug.id
        // is read on the next lines.
        type = getIntent().getIntExtra("intent_key_type", 17);
        drug = getIntent().getParcelableExtra("intent_key_drug");
        drugId = String.valueOf(drug.id);
        sourceDrugName = getIntent().getStringExtra("intent_key_src_drug");
    }

    /**
     * One callback serves all three endpoints, and the endpoint is chosen by type. Each
     * subscription is registered through addDisposable. The retry handler in initViews calls this
     * method again.
     */
    private void requestCompatibilityData() {
        ResultCallback<CommonResults<DrugCompatibilitySingleResult>> callback =
                new ResultCallback<CommonResults<DrugCompatibilitySingleResult>>() {
                    @Override public void onError(Throwable e) {
                        StatusController.handleError(stateHelper, e);
                    }

                    @Override public void onSuccess(CommonResults<DrugCompatibilitySingleResult> baseModel) {
                        // A null results wrapper, a null item list or an empty list all show the
                        // empty state instead of the list.
                        if (baseModel.results != null && baseModel.results.items != null
                                && baseModel.results.items.size() != 0) {
                            results.clear();
                            // The field now points at the response list, because bindResultItem
                            // reads results and must see the same data the adapter was given.
                            results = baseModel.results.items;
                            adapter.replaceData(results);
                            stateHelper.showContent();
                        } else {
                            stateHelper.showEmpty();
                        }
                    }
                };
        switch (type) {
            case 17:
                addDisposable(ProDrugApi.getInstance().fetchSingleCompatibility(drugId, callback));
                break;
            case 18:
                addDisposable(ProDrugApi.getInstance().fetchCompatibilityYSite(drugId, callback));
                break;
            case 19:
                addDisposable(ProDrugApi.getInstance().fetchCompatibilityAdmix(drugId, callback));
                break;
            default:
                break;
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.compatibility_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new BaseRecyclerAdapter<DrugCompatibilitySingleResult>(mContext, results,
                R.layout.layout_compatibility_detail_item) {
            @Override public void bindItem(ItemViewHolder holder, int position) {
                bindResultItem(holder, position);
            }
        };
        recyclerView.setAdapter(adapter);
        // The header uses the same pairing rule as saveHistory. Here the check is for non-null
        // names only, so a restored history entry with both names set always takes the
        // innName1/innName2 branch.
        if (type == 17) {
            titleView.setText(String.format("%s & %s", sourceDrugName, drug.n));
        } else {
            if (drug.innName1 != null && drug.innName2 != null) {
                titleView.setText(String.format("%s & %s", drug.innName1, drug.innName2));
            } else {
                titleView.setText(String.format("%s & %s", sourceDrugName, drug.innName));
            }
        }

        // Wraps the content area in a status layout. Tapping refresh after an error shows the
        // loading state and repeats the request.
        stateHelper = StatusController.wrap(
                findViewById(R.id.ll_content), true, new StatusProvider() {
                    @Override public void onNetworkRefresh(View clickView) {
                        super.onNetworkRefresh(clickView);
                        stateHelper.showLoading();
                        requestCompatibilityData();
                    }

                    @Override public boolean isRefreshable() {
                        return true;
                    }
                });
    }

    /**
     * Fills one result card. The numeric status picks the level icon. For type 17 the first two
     * rows show the result name and the solvent, and the test section is hidden. For 18 and 19
     * they show title1/value1 and title2/value2. Each empty field shows the fixed placeholder text
     * instead.
     */
    private void bindResultItem(ItemViewHolder holder, int position) {
        DrugCompatibilitySingleResult item = results.get(position);
        holder.setImageRes(R.id.iv_level,
                levelToResId(Integer.valueOf(item.status)));
        switch (type) {
            case 17:
                holder.setText(R.id.tv_title1, item.name);
                holder.setText(R.id.tv_value1,
                        TextUtils.isEmpty(item.nameValue) ? "没有提及" : item.nameValue);
                holder.setText(R.id.tv_title2, "溶媒");
                holder.setText(R.id.tv_value2,
                        TextUtils.isEmpty(sourceDrugName) ? "没有提及" : drug.n);
                holder.setVisibility(R.id.ll_test, View.GONE);
                break;
            case 18:
            case 19:
                holder.setText(R.id.tv_title1, item.title1);
                holder.setText(R.id.tv_value1,
                        TextUtils.isEmpty(item.value1) ? "没有提及" : item.value1);
                holder.setText(R.id.tv_title2, item.title2);
                holder.setText(R.id.tv_value2,
                        TextUtils.isEmpty(item.value2) ? "没有提及" : item.value2);
                break;
            default:
                break;
        }
        holder.setText(R.id.tv_test_value,
                TextUtils.isEmpty(item.test) ? "没有提及" : item.test);
        holder.setText(R.id.tv_storage_value,
                TextUtils.isEmpty(item.storage) ? "没有提及" : item.storage);
        holder.setText(R.id.tv_studyPeriod_value,
                TextUtils.isEmpty(item.studyPeriod) ? "没有提及" : item.studyPeriod);
        holder.setText(R.id.tv_container_value,
                TextUtils.isEmpty(item.container) ? "没有提及" : item.container);
        // Physical and stability texts go through formatText to drop surrounding curly quotes. The
        // emptiness check ahead of it means formatText only ever receives non-empty text.
        holder.setText(R.id.tv_physical_value,
                TextUtils.isEmpty(item.physical) ? "没有提及" : formatText(item.physical));
        holder.setText(R.id.tv_stability_value,
                TextUtils.isEmpty(item.stability) ? "没有提及" : formatText(item.stability));
        // The spacer under a card is hidden only on the last card. Because views are recycled, the
        // VISIBLE branch is needed to bring it back on other positions.
        if (position == results.size() - 1) {
            holder.setVisibility(R.id.space, View.GONE);
        } else {
            holder.setVisibility(R.id.space, View.VISIBLE);
        }
    }

    /**
     * Strips a leading “ only when it is the first character, and a trailing ” only when it is the
     * last. For example, "“clear”" becomes "clear", while "a “b” c" is left unchanged.
     */
    private String formatText(String text) {
        if (text.indexOf("“") == 0) {
            text = text.substring(1, text.length());
        }
        if (text.lastIndexOf("”") == (text.length() - 1)) {
            text = text.substring(0, text.length() - 1);
        }

        return text;
    }

    /**
     * Type 17 gets a title only when a source drug name was passed, formed from that name plus the
     * menstruum_explain string. Types 18 and 19 use fixed titles, and any other type leaves the
     * title unset.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        if (type == 17) {
            if (!TextUtils.isEmpty(sourceDrugName)) {
                toolbarView.setTitle(sourceDrugName + getString(R.string.menstruum_explain));
            }
        } else if (type == 18) {
            toolbarView.setTitle(getString(R.string.drug_incompatibility_ysite_title));
        } else if (type == 19) {
            toolbarView.setTitle(getString(R.string.drug_incompatibility_admix_title));
        }

        super.initToolbar(toolbar, toolbarView);
    }

    /**
     * Status codes 1, 2 and 3 each map to their own icon. Code 4, and any other unrecognised
     * value, falls back to the uncertain icon.
     */
    private int levelToResId(int level) {
        int resourceId;
        switch (level) {
            case 1: /* 相容 */
                resourceId = R.drawable.compatible;
                break;
            case 2: /* 不相容 */
                resourceId = R.drawable.incompatible;
                break;
            case 3: /* 谨慎 */
                resourceId = R.drawable.caution;
                break;
            case 4: /* 不确定 */
            default:
                resourceId = R.drawable.uncertain;
                break;
        }
        return resourceId;
    }
}
