/*
 * Lists the components within one drug category identified by an ATC code. Two requests run in a
 * chain: the ATC code is first resolved to a component name, then the drugs for that name are
 * fetched and appended to the adapter's list. The toolbar's subscribe icon toggles a favorite
 * stored under CATE_TYPE with the category id as key, and a FavoriteChangedEvent of that type
 * refreshes the icon. Tapping a row opens DrugListActivity for that component.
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
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.data.DataService;
import cn.sylatec.medicinehelper.event.FavoriteChangedEvent;
import cn.sylatec.medicinehelper.model.DrugBean;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.ListUtil;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;

import rx.Subscriber;

/**
 * 药品成分列表
 */
public class DrugComponentListActivity extends BaseActivity2 {
    /**
     * Favorite type used in every FavoriteUtil call here and to filter FavoriteChangedEvent.
     */
    private static final int CATE_TYPE = 6;
    /**
     * Taken from the long "id" extra, -1 if absent; its string form is the favorite key.
     */
    private long categoryId;
    private String title;
    /**
     * The ATC extra. It is used to look up the component name and is forwarded to the drug list.
     */
    private String atcCode;

    private BaseRecyclerAdapter<DrugBean> adapter;
    /**
     * Backing list shared with the adapter; appendDrugs adds to it and hands it back through
     * setData.
     */
    private ArrayList<DrugBean> drugs;

    public static Intent newIntent(Context context, long id, String title, String atc) {
        Intent intent = new Intent(context, DrugComponentListActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("ATC", atc);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_list);

        pageName = "drug_category_component_list";

        Intent intent = getIntent();
        categoryId = intent.getLongExtra("id", -1);
        title = intent.getStringExtra("title");
        atcCode = intent.getStringExtra("ATC");

        // Fallback title when the intent has none.
        if (TextUtils.isEmpty(title)) {
            title = "药品分类成分";
        }

        setupToolbar();

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_drug);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        drugs = new ArrayList<>();
        // The adapter starts on the empty list, so the RecyclerView is set up before any data
        // arrives.
        adapter = new DrugBeanAdapter(context, drugs);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        loadComponents();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHelper = new ToolbarHelper(DrugComponentListActivity.this, 18) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onSubscribeClick() {
                // The event is logged from the state before the toggle: not yet a favorite means
                // an add, otherwise a cancel.
                if (!FavoriteUtil.isFavorite(context, CATE_TYPE, String.valueOf(categoryId))) {
                    Analytics.logItemEvent(context, pageName, "add_drug_cate_favorite",
                            String.valueOf(categoryId), title);
                } else {
                    Analytics.logItemEvent(context, pageName, "cancel_drug_cate_favorite",
                            String.valueOf(categoryId), title);
                }

                FavoriteUtil.toggleFavorite(context, CATE_TYPE, String.valueOf(categoryId));
            }
        };
        toolbarHelper.setTitle(0, title);

        // The initial icon reflects the stored favorite state; later changes arrive through
        // onEvent.
        if (FavoriteUtil.isFavorite(context, CATE_TYPE, String.valueOf(categoryId))) {
            toolbarHelper.setSubscribeIconImageRes(R.drawable.drug_focus_ok);
        } else {
            toolbarHelper.setSubscribeIconImageRes(R.drawable.drug_focus_btn);
        }
        super.setToolbar(toolbar, toolbarHelper);
    }

    private void loadComponents() {
        // An error or an empty name ends the chain with no message, leaving the list empty.
        DataService.getInstance().getComponentName(atcCode, new Subscriber() {
            @Override
            public void onNext(Object object) {
                handleComponentName((String) object);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            public void handleComponentName(String name) {
                if (TextUtils.isEmpty(name)) {
                    return;
                }

                // The second request runs only after the first delivers a non-empty name.
                DataService.getInstance().getDrugsByComponent(name, new Subscriber() {
                    @Override
                    public void onNext(Object object) {
                        handleDrugs((ArrayList<DrugBean>) object);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    public void handleDrugs(ArrayList<DrugBean> drugs) {
                        if (drugs == null || drugs.isEmpty()) {
                            return;
                        }
                        appendDrugs(drugs);
                    }
                });
            }
        });
    }

    /**
     * Adds to the existing list rather than replacing it, so each delivered batch appends.
     */
    private void appendDrugs(ArrayList<DrugBean> drugs) {
        this.drugs.addAll(drugs);
        adapter.setData(this.drugs);
        if (!drugs.isEmpty()) {
            Analytics.logEvent(context, "list_drug", "", ListUtil.join(",", drugs), "");
        }
    }

    @Subscribe
    public void onEvent(FavoriteChangedEvent event) {
        // Events of other favorite types are ignored. The icon is refreshed from FavoriteUtil, not
        // from the event's own data.
        if (event.type == CATE_TYPE) {
            if (FavoriteUtil.isFavorite(this, CATE_TYPE, String.valueOf(categoryId))) {
                toolbarHelper.setSubscribeIconImageRes(R.drawable.drug_focus_ok);
            } else {
                toolbarHelper.setSubscribeIconImageRes(R.drawable.drug_focus_btn);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the changed flag for this favorite type each time the screen stops.
        FavoriteUtil.setChanged(this, CATE_TYPE, false);
    }

    private class DrugBeanAdapter extends BaseRecyclerAdapter<DrugBean> {
        DrugBeanAdapter(Context context, ArrayList<DrugBean> list) {
            super(context, list, R.layout.layout_simple_list_item);
        }

        @Override
        public void bindItem(RecyclerViewHolder holder, int position) {
            final DrugBean drug = getItem(position);
            // A row with no component name gets a fixed fallback label. The label is written back
            // into the bean, so the click below passes the same label.
            if (TextUtils.isEmpty(drug.innComponentName)) {
                drug.innComponentName = "其他";
            }

            holder.setText(R.id.tv_item_name, drug.innComponentName);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the category id, ATC code, and the component id and name to
                    // DrugListActivity.
                    Intent i = DrugListActivity.newComponentIntent(context, categoryId, atcCode,
                            drug.innComponentId, drug.innComponentName, false, true);
                    Analytics.logItemEvent(context, pageName, "click_drug_component_list",
                            String.valueOf(drug.innComponentId), drug.innComponentName);
                    startActivity(i);
                }
            });
        }
    }
}
