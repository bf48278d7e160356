/*
 * Shows a paged list of drugs for one category and opens a drug detail activity when a row is
 * tapped. The arguments pick one of three queries in loadDrugs. Traditional-Chinese categories are
 * queried directly by drugId. Other categories first turn the ATC code into a category-id string,
 * then query either by those ids or, in component mode, by those ids plus the INN component. Every
 * query reads its start from pageBean, so loadNextPage advances the cursor before calling
 * loadDrugs and onLoadFailed steps it back. Results build up in a drugs list shared with the
 * adapter, and traditional-Chinese lists also get a favourite toggle kept current through
 * FavoriteChangeEvent.
 */
package cn.sylatec.medicinehelper.drug.biz.drug.category;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sylatec.medicinehelper.common.adapter.BaseLoadMoreAdapter;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.model.DBQueryResult;
import cn.sylatec.medicinehelper.common.model.DrugBean;
import cn.sylatec.medicinehelper.common.model.PageBean;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.DrugResources;
import cn.sylatec.medicinehelper.drug.biz.drug.SimpleDrugActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

/**
 * 药品List-by成分
 */

public class DrugListFragment extends BaseFragment {
    private String title;
    /**
     * Category id, -1 when the key is missing; it is the query key for traditional-Chinese lists
     * and the favourite key under type 6.
     */
    private long drugId;
    private String atcCode;
    /**
     * INN component id; only newComponentInstance stores it, and only the isDrugComponent query
     * path reads it.
     */
    private String component;
    //成分fragment里的item
    private boolean isDrugComponent = false;
    //是否中药；
    private boolean isTraditionalChinese = false;
    /**
     * Paging cursor shared by every query path; each successful result updates its count, and
     * isLastPage uses that count to decide when load-more stops.
     */
    private PageBean pageBean = new PageBean();
    /**
     * Created in initViews and shared with the adapter; each page is appended, so it holds every
     * page loaded so far.
     */
    private ArrayList<DrugBean> drugs;
    private DrugAdapter adapter;

    /**
     * Category entry point: no component or drug_comp key is stored, so readArguments leaves
     * component null and isDrugComponent false.
     */
    public static DrugListFragment newInstance(long id, String title, String ATC, boolean traditionalChineseMedicine) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putString("title", title);
        bundle.putString("ATC", ATC);
        bundle.putBoolean("traditional_chinese_medicine", traditionalChineseMedicine);
        DrugListFragment fragment = new DrugListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Component entry point: parentId and parentATC use the same keys as newInstance, so the ATC
     * lookup and the favourite key still refer to the parent category.
     */
    public static DrugListFragment newComponentInstance(long parentId, String parentATC, String component, String title,
                                                        boolean traditionalChineseMedicine, boolean isDrugComponent) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", parentId);
        bundle.putString("ATC", parentATC);
        bundle.putString("component", component);
        bundle.putString("title", title);
        bundle.putBoolean("traditional_chinese_medicine", traditionalChineseMedicine);
        bundle.putBoolean("drug_comp", isDrugComponent);
        DrugListFragment fragment = new DrugListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "classification_detail_list";
        View view = inflater.inflate(DrugResources.Layout.fragment_drug_component_list, container, false);
        // readArguments must run first, because initToolbar reads title and isTraditionalChinese,
        // and the adapter's icon choice reads isTraditionalChinese.
        readArguments();
        initViews(view);
        return wrapRootView(view);
    }

    @Override
    protected void onViewCreatedDelayed() {
        super.onViewCreatedDelayed();
        // Loads the first page; later pages come only through the load-more listener.
        loadDrugs();
    }

    private void initViews(View rootView) {
        initToolbar(rootView);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(DrugResources.Id.rv_drug);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        drugs = new ArrayList<>();
        adapter = new DrugAdapter(drugs);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The adapter calls this listener, bound to this recyclerView, when more rows are needed
        // at the end of the list.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadNextPage();
            }
        }, recyclerView);
    }

    private void initToolbar(View rootView) {
        drugsToolbarView = (DrugsToolbarView) rootView.findViewById(DrugResources.Id.DrugsToolbarView);
        drugsToolbarView.setTitle(title);

        //中药支持收藏
        if (isTraditionalChinese) {
            // Only traditional-Chinese lists get the favourite label filled in.
            updateFavoriteText(drugsToolbarView);
        }

        setDrugsToolbarView(drugsToolbarView);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget action) {
        super.onToolbarClick(action);
        // RIGHT_TEXT_1 is the favourite text; every target first goes to the base class.
        if (action == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            //收藏
            toggleFavorite(drugsToolbarView);
        }
    }

    private void updateFavoriteText(DrugsToolbarView toolbarView) {
        // The label follows the stored state: unsubscribe text when drugId is already a type-6
        // favourite, subscribe text otherwise.
        if (FavoriteManager.isFavorite(context, 6, String.valueOf(drugId))) {
            toolbarView.setToolbarText(getString(DrugResources.string.str_unsubscribe));
        } else {
            toolbarView.setToolbarText(getString(DrugResources.string.str_subscribe));
        }
    }

    private void toggleFavorite(DrugsToolbarView drugsToolbarView) {
        // The event name is chosen from the state before the toggle; the label is then refreshed
        // from the new state.
        if (!FavoriteManager.isFavorite(context, 6, String.valueOf(drugId))) {
            AnalyticsUtils.trackEventWithIds(context, pageName, "add_drug_cate_favorite", String.valueOf(drugId), title);
        } else {
            AnalyticsUtils.trackEventWithIds(context, pageName, "cancel_drug_cate_favorite", String.valueOf(drugId), title);
        }
        FavoriteManager.toggleFavorite(context, 6, String.valueOf(drugId));
        updateFavoriteText(drugsToolbarView);
    }

    private void readArguments() {
        // Without arguments every field keeps its default: drugId 0, title, atcCode and component
        // null, and both flags false.
        if (getArguments() == null) return;
        Bundle b = getArguments();
        drugId = b.getLong("id", -1);
        title = b.getString("title");
        atcCode = b.getString("ATC");
        component = b.getString("component");
        // Both flags default to false, so a bundle from newInstance, which has no drug_comp key,
        // never enters component mode.
        isDrugComponent = b.getBoolean("drug_comp", false);
        isTraditionalChinese = b.getBoolean("traditional_chinese_medicine", false);
        if (TextUtils.isEmpty(title)) {
            // A missing or empty title falls back to the category tab string.
            title = getString(DrugResources.string.tab_drug_category);
        }
    }

    private void loadNextPage() {
        // On the last page, loadMoreEnd shows the end footer and no request is sent; otherwise the
        // cursor moves forward first, so loadDrugs reads the new page start.
        if (!pageBean.isLastPage()) {
            pageBean.getNextPage();
            loadDrugs();
        } else {
            adapter.loadMoreEnd();
        }
    }

    /**
     * A failed page steps back, so the retry on the footer asks for the same page again.
     */
    private void onLoadFailed() {
        // getPrevPage undoes the getNextPage from loadNextPage, and loadMoreFail then shows the
        // retry footer.
        pageBean.getPrevPage();
        adapter.loadMoreFail();
    }

    private void loadDrugs() {
        // Traditional-Chinese lists skip the ATC lookup and page through queryDrugsByCategory with
        // drugId.
        if (!isTraditionalChinese) {
            addDisposable(DataRepository.getInstance()
                    .loadCategoryIdsByAtc(atcCode, new ResultCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            // An empty id string ends the load with no rows and without calling
                            // onLoadFailed, so the cursor is not stepped back.
                            if (!TextUtils.isEmpty(result)) {
                                //分页查询
                                if (!isDrugComponent) {
                                    // Category mode pages through all drugs under the returned
                                    // category ids, starting at the cursor's page start with the
                                    // fixed 20 passed beside it.
                                    addDisposable(DataRepository.getInstance()
                                            .queryDrugsByCategoryIds(result, pageBean.getPageStart(), 20,
                                                    new ResultCallback<DBQueryResult<DrugBean>>() {
                                                        @Override
                                                        public void onSuccess(DBQueryResult<DrugBean> result) {
                                                            // A result with data refreshes pageBean.count so
                                                            // isLastPage can tell when to stop; a null or empty
                                                            // result changes neither the count nor the list.
                                                            if (result != null && result.hasData()) {
                                                                pageBean.count = result.count;
                                                                appendDrugs(result.data);
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(Throwable throwable) {
                                                            onLoadFailed();
                                                        }
                                                    }));
                                } else {
                                    // Component mode narrows the same category ids to the single
                                    // INN component read from the arguments.
                                    addDisposable(DataRepository.getInstance()
                                            .queryDrugsByInn(result, component, pageBean.getPageStart(), 20,
                                                    new ResultCallback<DBQueryResult<DrugBean>>() {
                                                        @Override
                                                        public void onSuccess(DBQueryResult<DrugBean> result) {
                                                            if (result != null && result.hasData()) {
                                                                pageBean.count = result.count;
                                                                appendDrugs(result.data);
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(Throwable throwable) {
                                                            onLoadFailed();
                                                        }
                                                    }));

                                }
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // A failed ATC lookup also steps the cursor back, so a retry asks for
                            // the same page again.
                            onLoadFailed();
                        }
                    }));
        } else {
            // Paging works as on the other paths, but the category is identified by drugId instead
            // of the ATC lookup.
            addDisposable(DataRepository.getInstance()
                    .queryDrugsByCategory(drugId, pageBean.getPageStart(), 20,
                            new ResultCallback<DBQueryResult<DrugBean>>() {
                                @Override
                                public void onSuccess(DBQueryResult<DrugBean> result) {
                                    if (result != null && result.hasData()) {
                                        pageBean.count = result.count;
                                        appendDrugs(result.data);
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    onLoadFailed();
                                }
                            }));
        }
    }

    private void appendDrugs(ArrayList<DrugBean> result) {
        // Adds the page to the shared list and gives that list back to the adapter, so earlier
        // pages stay on screen.
        drugs.addAll(result);
        adapter.replaceData(drugs);
        // Each non-empty page logs a page view with its drugs joined by commas.
        if (!result.isEmpty()) {
            AnalyticsUtils.trackPageView(context, "list_drug", "", ListJoiner.join(",", result), "");
        }
    }

    @Subscribe
    public void onEvent(FavoriteChangeEvent event) {
        // Only traditional-Chinese lists show the favourite label, so other lists ignore the
        // event.
        if (isTraditionalChinese && event.type == 6) {
            updateFavoriteText(drugsToolbarView);
        }
    }

    /**
     * Each row shows the drug name and producer with a gray icon chosen by isTraditionalChinese,
     * and tapping it opens SimpleDrugActivity.
     */
    private class DrugAdapter extends BaseLoadMoreAdapter<DrugBean, BaseViewHolder> {
        DrugAdapter(ArrayList<DrugBean> datas) {
            super(DrugResources.Layout.layout_drug_list_item, datas);
        }

        @Override
        protected void convert(BaseViewHolder helper, final DrugBean drug) {
            helper.setText(DrugResources.Id.tv_drug_name, drug.showName);
            helper.setText(DrugResources.Id.tv_drug_producer, drug.companyName);
            if (isTraditionalChinese) {
                helper.setImageResource(DrugResources.Id.iv_drug_icon, DrugResources.Drawable2.drug_chinese_gray);
            } else {
                helper.setImageResource(DrugResources.Id.iv_drug_icon, DrugResources.Drawable2.drug_western_gray);
            }

            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity receives the title, id, vsName and traditional-Chinese flag as
                    // extras, with the tap logged first.
                    Intent intent = new Intent(DrugAdapter.this.mContext, SimpleDrugActivity.class);
                    AnalyticsUtils.trackEventWithIds(DrugAdapter.this.mContext, pageName, "click_drug_list", String.valueOf(drug.id), drug.showName);
                    intent.putExtra("title", drug.showName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", drug.id);
                    intent.putExtra("vsName", drug.vsName);
                    intent.putExtra("traditional_chinese_medicine", isTraditionalChinese);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment receives FavoriteChangeEvent only while it is started; events posted while
        // it is stopped are missed.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // On each stop, type-6 favourites are synced before unregistering from the event bus;
        // false is passed through as given.
        FavoriteManager.syncFavorites(context, 6, false);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
}
