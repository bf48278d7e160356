/*
 * Lists the drug categories whose ids are stored by FavoriteUtil under type 6, and lets each row
 * be unfollowed or followed again. On every onStart, loadFocusedCategories clears drugList,
 * queries the app database for the joined favorite ids, and parses the cursor into beans. It then
 * either hands the beans to the adapter or swaps in the empty layout. toggleFocus flips the stored
 * favorite and edits drugList in place. The swipe refresh does not reload; it passes that edited
 * list back to the adapter, or shows the empty layout once the list has become empty.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.viewholder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.DrugCategoryBean;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the drug categories the user follows.
 */
public class SubDrugCateActivity extends BaseActivity2 {

    private RecyclerView recyclerView;
    private BaseRecyclerAdapter<DrugCategoryBean> drugAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Shown instead of the refresh layout and the list whenever drugList is empty.
     */
    private LinearLayout emptyLayout;
    /**
     * Holds the beans on screen. loadFocusedCategories refills it, and toggleFocus adds or removes
     * single beans, so its contents can differ from the adapter's rows until the next refresh or
     * onStart.
     */
    private ArrayList<DrugCategoryBean> drugList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_drug_cate);
        initToolbar();
        initViews();
        // The adapter receives its rows through setData in loadFocusedCategories, which runs from
        // onStart after this method returns.
        drugList = new ArrayList<>();
        initRefreshListener();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The anonymous subclass makes the back action close only this activity; the 10 is passed
        // to ToolbarHelper unchanged.
        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                SubDrugCateActivity.this.finish();
            }
        };
        helper.addMenuItem(0, getString(R.string.sub_drug_cate));
        super.setupToolbar(toolbar, helper);
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_sub_drug_cate);
        recyclerView = (RecyclerView) findViewById(R.id.rv_drug_cate);
        emptyLayout = (LinearLayout) findViewById(R.id.layout_empty_result);
        emptyLayout.setVisibility(View.GONE);
        // Every bound row shows the followed icon, because each bean was loaded from the favorite
        // ids; after that, toggleFocus changes the icon of a single clicked row.
        drugAdapter = new BaseRecyclerAdapter<DrugCategoryBean>(this, drugList, R.layout.layout_sub_drug_cate) {
            @Override
            public void bindItem(ItemViewHolder holder, int position) {
                // bean is final so both click listeners below capture this row's own category.
                final DrugCategoryBean bean = getItem(position);
                holder.setText(R.id.tv_drug_sub_cate_name, bean.cnName);
                holder.setImageResource(R.id.iv_sub_un_sub, R.drawable.drug_focus_ok);
                holder.setOnClickListener(R.id.iv_sub_un_sub, new ItemViewHolder.ItemClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFocus((ImageView) v, bean);
                    }
                });
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the drug list for this category, passing its name as title, its id
                        // and its isTraChnMed flag as extras.
                        Intent i = new Intent(context, DrugListActivity.class);
                        i.putExtra("title", bean.cnName);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("id", bean.id);
                        i.putExtra("traditional_chinese_medicine", bean.isTraChnMed);
                        SubDrugCateActivity.this.startActivity(i);
                    }
                });
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(drugAdapter);
    }

    private void initRefreshListener() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is set and cleared within this same call because no reload happens
                // here. drugList, as edited by toggleFocus, is handed back to the adapter, so
                // unfollowed rows disappear and refollowed ones return.
                refreshLayout.setRefreshing(true);
                if (!drugList.isEmpty()) {
                    drugAdapter.setData(drugList);
                } else {
                    // Once hidden here or in loadFocusedCategories, the list views are made visible
                    // again only when loadFocusedCategories finds followed categories.
                    refreshLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Reads the stored state before flipping it, so the icon and the list edit match the new
     * state. A followed category gets the plain icon and leaves drugList. An unfollowed one gets
     * the followed icon and is appended again. Rows are not rebound here, so the change shows in
     * the list on the next refresh or onStart.
     */
    private void toggleFocus(ImageView v, DrugCategoryBean bean) {
        boolean contains = FavoriteUtil.isFavorite(this, 6, String.valueOf(bean.id));
        if (contains) {
            v.setImageResource(R.drawable.drug_focus_btn);
            drugList.remove(bean);
        } else {
            v.setImageResource(R.drawable.drug_focus_ok);
            drugList.add(bean);
        }
        // Must stay after isFavorite, because the branch above depends on the value read before
        // the toggle.
        FavoriteUtil.toggleFavorite(this, 6, String.valueOf(bean.id));
    }

    /**
     * Builds one bean per cursor row and fills cnName and id only when matching columns exist;
     * otherwise the bean keeps its defaults. A null or empty cursor yields an empty list. Any
     * non-null cursor is closed here, so the caller must not use it afterwards.
     */
    private ArrayList<DrugCategoryBean> parseCursor(Cursor subcateCursor) {
        ArrayList<DrugCategoryBean> results = new ArrayList<>();
        if (subcateCursor != null && subcateCursor.getCount() > 0) {
            while (subcateCursor.moveToNext()) {
                DrugCategoryBean bean = new DrugCategoryBean();
                // The column names are joined into one string for each row and searched with
                // contains before getColumnIndex is called.
                String columns = Arrays.toString(subcateCursor.getColumnNames());
                if (columns.contains("cnName")) {
                    bean.cnName = subcateCursor.getString(subcateCursor.getColumnIndex("cnName"));
                }
                if (columns.contains("id")) {
                    bean.id = subcateCursor.getLong(subcateCursor.getColumnIndex("id"));
                }
                results.add(bean);
            }
        }
        if (subcateCursor != null) {
            subcateCursor.close();
        }
        return results;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every onStart picks up favorite changes made while this screen was stopped,
        // including ones made by toggleFocus.
        loadFocusedCategories();
    }

    private void loadFocusedCategories() {
        // drugList is cleared rather than replaced, so any reference to this list held elsewhere
        // sees the new contents.
        if (drugList != null) {
            drugList.clear();
        } else {
            drugList = new ArrayList<>();
        }
        // Stored ids are joined with commas for the query; for example, ids 3 and 12 become
        // "3,12".
        String favIds = TextUtils.join(",", FavoriteUtil.getFavoriteIds(this, 6, 1));
        Cursor subCursor = MyApplication.getInstance().getDatabase().queryDrugCategories(favIds);
        drugList.addAll(parseCursor(subCursor));
        if (drugList.isEmpty()) {
            refreshLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            refreshLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            drugAdapter.setData(drugList);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sets the changed flag of type 6 to false each time the screen stops; this class never
        // reads that flag.
        FavoriteUtil.setFavoriteChanged(this, 6, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
