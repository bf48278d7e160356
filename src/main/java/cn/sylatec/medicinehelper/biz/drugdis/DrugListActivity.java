/*
 * Shows a paged list of drugs for one category, ATC code or component, loading 20 rows at a time
 * and fetching the next page when scrolling stops on a row past the loaded data. The
 * "traditional_chinese_medicine" flag picks the source. When it is set, drugs are queried by
 * category id. Otherwise the ATC code is first resolved through queryAtcCode, then drugs are
 * queried by that code, or by code plus component when "drug_comp" is set. pageBean, isLoading and
 * drugList are shared by the scroll listener, loadNextPage, the query callbacks and onLoadFailed.
 * The same flag controls the toolbar favorite icon, which FavoriteChangedEvent keeps in step.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter2;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.event.FavoriteChangedEvent;
import cn.sylatec.medicinehelper.holder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.DBQueryResult;
import cn.sylatec.medicinehelper.model.DrugBean;
import cn.sylatec.medicinehelper.model.PageBean;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.ListUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

import rx.Subscriber;

public class DrugListActivity extends BaseActivity2 {

    private long drugCategoryId;
    private String atcCode;
    private String component;
    private String title;
    private boolean isDrugComp = false;
    /**
     * Selects the category-id query path and shows the favorite icon; read from the
     * "traditional_chinese_medicine" extra.
     */
    private boolean isTraditionalChineseMedicine = false;

    /**
     * Builds the launch intent for a category list; the boolean goes under
     * "traditional_chinese_medicine", so true selects the category-id query.
     */
    public static Intent newIntent(Context context, long categoryId, String title, String atcCode, boolean isTraditionalChineseMedicine) {
        Intent intent = new Intent(context, DrugListActivity.class);
        intent.putExtra("id", categoryId);
        intent.putExtra("title", title);
        intent.putExtra("ATC", atcCode);
        intent.putExtra("traditional_chinese_medicine", isTraditionalChineseMedicine);
        return intent;
    }

    /**
     * Same extras as newIntent plus "component" and "drug_comp". isFromCategory is written to the
     * "traditional_chinese_medicine" key, so passing true sends the list down the category-id
     * path, where the ATC code and component are not used.
     */
    public static Intent newComponentIntent(Context context, long id, String atcCode, String component, String title, boolean isFromCategory, boolean isDrugComp) {
        Intent intent = new Intent(context, DrugListActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("ATC", atcCode);
        intent.putExtra("component", component);
        intent.putExtra("title", title);
        intent.putExtra("traditional_chinese_medicine", isFromCategory);
        intent.putExtra("drug_comp", isDrugComp);
        return intent;
    }

    /**
     * Holds the current page and the total count from the last query; getPageStart supplies the
     * offset passed to every query.
     */
    private PageBean pageBean = new PageBean();
    private BaseRecyclerAdapter2<DrugBean> adapter;
    private ArrayList<DrugBean> drugList;
    /**
     * Refreshed on every scroll from the layout manager and read when scrolling goes idle.
     */
    private int lastVisiblePosition;
    /**
     * True while a next-page request is running, so further idle scroll events do not start a
     * second one; cleared on success or failure.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_list);

        pageName = "classification_detail_list";

        Intent data = getIntent();
        // Defaults to -1 when the intent has no "id"; both the favorite key and the category query
        // use this value.
        drugCategoryId = data.getLongExtra("id", -1);
        title = data.getStringExtra("title");
        atcCode = data.getStringExtra("ATC");
        component = data.getStringExtra("component");
        isDrugComp = data.getBooleanExtra("drug_comp", false);
        isTraditionalChineseMedicine = data.getBooleanExtra("traditional_chinese_medicine", false);
        // An empty or missing title falls back to the category tab label, which the toolbar then
        // shows.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.tab_category);
        }
        initToolbar();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_drug);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // The adapter is given this same list, and appendDrugs grows it and passes it back.
        drugList = new ArrayList<>();
        adapter = new DrugAdapter(context, drugList);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Load the next page once scrolling stops at the end of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                super.onScrollStateChanged(recyclerView, scrollState);

                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    // findLastVisibleItemPosition never exceeds the adapter's item count minus
                    // one, so a value at or past getDataCount means a row after the loaded drugs
                    // is on screen. For example, with 20 drugs loaded, position 20 triggers the
                    // next page.
                    if (lastVisiblePosition >= adapter.getDataCount() && !isLoading) {
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        // First page, with pageBean at its initial position.
        loadDrugs();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarWidget = new ToolbarHelper(this, 18) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onFavoriteClick() {

                // The state is read before toggling, so the logged action names what this click
                // does: adding when the category is not yet a favorite, cancelling when it is.
                if (!FavoriteUtil.isFavorite(context, 6, String.valueOf(drugCategoryId))) {
                    //添加
                    Analytics.trackAction(context, pageName, "add_drug_cate_favorite", String.valueOf(drugCategoryId), title);
                } else {
                    //取消
                    Analytics.trackAction(context, pageName, "cancel_drug_cate_favorite", String.valueOf(drugCategoryId), title);
                }

                FavoriteUtil.toggleFavorite(context, 6, String.valueOf(drugCategoryId));

            }

        };
        toolbarWidget.setItemText(0, title);

        // Only category lists offer the favorite icon; ATC and component lists hide it.
        if (!isTraditionalChineseMedicine) {
            toolbarWidget.setItemVisibility(R.id.iv_subscribe, View.GONE);
        } else {
            toolbarWidget.setItemVisibility(R.id.iv_subscribe, View.VISIBLE);
        }

        // The icon starts from the stored favorite state of this category id; onEvent keeps it
        // current after that.
        if (FavoriteUtil.isFavorite(context, 6,
                String.valueOf(drugCategoryId))) {
            toolbarWidget.setSubscribeIconImageRes(R.drawable.drug_focus_ok);
        } else {
            toolbarWidget.setSubscribeIconImageRes(R.drawable.drug_focus_btn);
        }

        super.bindToolbar(toolbar, toolbarWidget);
    }

    private void loadNextPage() {
        // On the last page no query is made and the load-more indicator is closed.
        if (pageBean.isLastPage()) {
            adapter.loadMoreComplete();
        } else {
            // The page is advanced before loadDrugs so that getPageStart returns the new page's
            // offset, and isLoading is set before the query starts so that repeat triggers are
            // blocked.
            pageBean.getNextPage();
            isLoading = true;
            loadDrugs();
            adapter.showLoadMore();
        }
    }

    private void onLoadFailed() {
        // A failed next page steps back, so the next scroll to the end asks for it again.
        if (isLoading) {
            pageBean.getPrevPage();
        }
        // Also reached when the first page fails. In that case isLoading is already false, so only
        // the indicator is closed.
        isLoading = false;
        adapter.loadMoreComplete();
    }

    private void loadDrugs() {
        // Category lists query by id directly; other lists need the ATC code resolved first.
        if (!isTraditionalChineseMedicine) {
            // Two-step lookup: the code this query emits is passed to onAtcLoaded, which starts
            // the drug query.
            DataService.getInstance().queryAtcCode(atcCode, new Subscriber() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    onLoadFailed();
                }

                @Override
                public void onNext(Object o) {
                    String ATC = (String) o;
                    onAtcLoaded(ATC);
                }

                private void onAtcLoaded(String ATC) {
                    // An empty resolved code starts no drug query.
                    if (!TextUtils.isEmpty(ATC)) {
                        // Component lists filter by the resolved code plus the component; the
                        // others filter by code alone. Both ask for 20 rows from the current page
                        // start.
                        if (!isDrugComp) {
                            DataService.getInstance().queryDrugsByAtc(ATC, pageBean.getPageStart(), 20,
                                    new Subscriber() {
                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            onLoadFailed();
                                        }

                                        @Override
                                        public void onNext(Object o) {
                                            DBQueryResult<DrugBean> queryResult = (DBQueryResult<DrugBean>) o;
                                            onDrugsLoaded(queryResult);
                                        }

                                        private void onDrugsLoaded(DBQueryResult<DrugBean> queryResult) {
                                            // isLoading is cleared whether or not rows came back.
                                            isLoading = false;
                                            if (queryResult != null && queryResult.hasData()) {
                                                // The result's total count is copied into pageBean
                                                // so that later isLastPage checks see the latest
                                                // total.
                                                pageBean.count = queryResult.count;
                                                appendDrugs(queryResult.data);
                                            }
                                        }
                                    });
                        } else {
                            DataService.getInstance().queryDrugsByComponent(ATC, component, pageBean.getPageStart(), 20,
                                    new Subscriber() {
                                        @Override
                                        public void onCompleted() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            onLoadFailed();
                                        }

                                        @Override
                                        public void onNext(Object o) {
                                            DBQueryResult<DrugBean> queryResult = (DBQueryResult<DrugBean>) o;
                                            onDrugsLoaded(queryResult);
                                        }

                                        // Same handling as the code-only query: clear isLoading,
                                        // then record the count and append any rows.
                                        private void onDrugsLoaded(DBQueryResult<DrugBean> queryResult) {
                                            isLoading = false;
                                            if (queryResult != null && queryResult.hasData()) {
                                                pageBean.count = queryResult.count;
                                                appendDrugs(queryResult.data);
                                            }
                                        }
                                    });
                        }
                    }
                }
            });
        } else {
            // Category path: one query by category id, 20 rows from the current page start.
            DataService.getInstance().queryDrugsByCategory(drugCategoryId, pageBean.getPageStart(), 20, new Subscriber() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    onLoadFailed();
                }

                @Override
                public void onNext(Object o) {
                    DBQueryResult<DrugBean> queryResult = (DBQueryResult<DrugBean>) o;
                    onDrugsLoaded(queryResult);
                }

                private void onDrugsLoaded(DBQueryResult<DrugBean> queryResult) {
                    isLoading = false;
                    if (queryResult != null && queryResult.hasData()) {
                        pageBean.count = queryResult.count;
                        appendDrugs(queryResult.data);
                    }
                }
            });
        }

    }

    /**
     * New rows are appended to the shared list, the whole list is handed back to the adapter, and
     * the load-more indicator is closed.
     */
    private void appendDrugs(ArrayList<DrugBean> drugBeans) {
        drugList.addAll(drugBeans);
        adapter.setData(drugList);
        adapter.loadMoreComplete();
        // Exposure is logged only for pages that returned rows, with the page's drugs joined by
        // commas.
        if (!drugBeans.isEmpty()) {
            Analytics.trackExposure(context, "list_drug", "", ListUtil.join(",", drugBeans), "");
        }
    }

    @Subscribe
    public void onEvent(FavoriteChangedEvent event) {
        // Only category lists show the icon, so other lists ignore the event. Type 6 is the
        // favorite kind this screen toggles, and the icon state is read again from storage rather
        // than from the event.
        if (isTraditionalChineseMedicine) {
            if (event.type == 6) {
                if (FavoriteUtil.isFavorite(this,
                        6,
                        String.valueOf(drugCategoryId))) {
                    toolbarWidget.setSubscribeIconImageRes(R.drawable.drug_focus_ok);
                } else {
                    toolbarWidget.setSubscribeIconImageRes(R.drawable.drug_focus_btn);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clears the changed flag for favorite type 6 each time the screen stops.
        FavoriteUtil.setChanged(this, 6, false);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds one row per drug and opens SimpleDrugActivity when a row is tapped.
     */
    private class DrugAdapter extends BaseRecyclerAdapter2<DrugBean> {

        DrugAdapter(Context context, ArrayList<DrugBean> drugBeans) {
            super(context, drugBeans, R.layout.layout_drug_item);
        }

        @Override
        public void bindView(RecyclerViewHolder holder, int position) {
            final DrugBean drug = getItem(position);
            holder.setText(R.id.tv_drug_name, drug.showName);
            holder.setText(R.id.tv_drug_producer, drug.companyName);
            // drugType 1 gets the list_drug_vip icon; any other value gets the plain one.
            if (drug.drugType == 1) {
                holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug_vip);
            } else {
                holder.setImageResource(R.id.iv_drug_icon, R.drawable.list_drug);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SimpleDrugActivity.class);
                    // The tap is logged with the drug id and name, and the display name, id,
                    // vsName and this list's category flag are passed to the detail screen.
                    Analytics.trackAction(context, pageName, "click_drug_list", String.valueOf(drug.id), drug.showName);
                    intent.putExtra("title", drug.showName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("id", drug.id);
                    intent.putExtra("vsName", drug.vsName);
                    intent.putExtra("traditional_chinese_medicine", isTraditionalChineseMedicine);
                    startActivity(intent);
                }
            });
        }
    }
}
