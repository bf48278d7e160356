/*
 * Shows the calculators whose category text contains the category passed in the launching Intent.
 * onCreate reads that category, titles the toolbar with it, builds an empty list adapter, then
 * starts a background query. CalculateDataUtil supplies every calculator on an IO thread, the
 * matches are collected there, and the list is handed to the main thread, which swaps it into the
 * adapter. Tapping a row logs an analytics event and opens CalculateActivity for that calculator's
 * id.
 */
package cn.sylatec.medicinehelper.biz.calculate;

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
import cn.sylatec.medicinehelper.entity.calculate.CalculateItems.CalculateItem;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.CalculateDataUtil;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class CalculateListActivity extends BaseActivity2{
    /**
     * Read from the "CAT" extra and used twice: as the toolbar title and as the substring that
     * each calculator's category is tested against.
     */
    private String category;
    private BaseRecyclerAdapter<CalculateItem> adapter;

    /**
     * The "CAT" key must match the key onCreate reads back with getStringExtra.
     */
    public static Intent createIntent(Context context, String category) {
        Intent intent = new Intent(context, CalculateListActivity.class);
        intent.putExtra("CAT", category);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        mPageName = "calculation_list";
        // Read before setupToolbar and loadCalculations, because the title and the filter both
        // depend on it.
        category = getIntent().getStringExtra("CAT");
        setupToolbar();
        // Creates the adapter field before loadCalculations runs, so results delivered later
        // always have an adapter to fill.
        setupRecyclerView();
        afterInitViews();
        loadCalculations();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(CalculateListActivity.this, 10) {
            @Override protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0,category);
        super.bindToolbar(toolbar, toolbarHelper);
    }

    private void setupRecyclerView() {
        RecyclerView rclView = (RecyclerView) findViewById(R.id.rcl_view);
        rclView.setLayoutManager(new LinearLayoutManager(CalculateListActivity.this));
        ArrayList<CalculateItem> items = new ArrayList<>();
        // Starts with an empty list, so rows appear only after loadCalculations calls setData.
        adapter = new BaseRecyclerAdapter<CalculateItem>(CalculateListActivity.this, items,
                R.layout.layout_calculate_item) {
            @Override public void bindItem(RecyclerViewHolder holder, int position) {
                final CalculateItem item = getItem(position);
                holder.setText(R.id.tv_calculate_subject, item.getName());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Records the item's name under the page name "calculation_list" set in
                        // onCreate, then opens the calculator by its id.
                        Analytics.logItemEvent(CalculateListActivity.this, CalculateListActivity.this.mPageName,"open_calculate_item", "", item.getName());
                        Intent intent = CalculateActivity.createIntent(CalculateListActivity.this, item.getId());
                        startActivity(intent);
                    }
                });
            }
        };
        rclView.setAdapter(adapter);
    }

    private void loadCalculations() {
        //在IO线程中删选出与当前分类匹配的计算器列表
        Observable.create(new Observable.OnSubscribe() {
            @Override public void call(Object o) {
                Subscriber<? super ArrayList<CalculateItem>>
                        subscriber =(Subscriber<? super ArrayList<CalculateItem>>) o;
                // The full calculator list is read on the IO thread, which keeps this work off the
                // main thread.
                List<CalculateItem> calculates = CalculateDataUtil.getCalculateItems(CalculateListActivity.this.mContext);
                ArrayList<CalculateItem> matchingItems = new ArrayList<>();
                for(CalculateItem item : calculates) {
                    if(item != null) {
                        String cat = item.getCategory();
                        // The match uses contains, not equality. With category "Heart", an item
                        // whose category is "Heart,Lung" is kept, while null items and items with
                        // an empty category are skipped.
                        if(!TextUtils.isEmpty(cat) && cat.contains(category)) {
                            matchingItems.add(item);
                        }
                    }
                }
                // Emits the whole filtered list once, then completes, so onNext runs at most once
                // per load.
                subscriber.onNext(matchingItems);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new Subscriber() {
            @Override public void onCompleted() {

            }

            @Override public void onError(Throwable e) {

            }

            // Because of observeOn(mainThread), this runs on the UI thread, so the adapter is only
            // changed there.
            @Override public void onNext(Object o) {
                fillAdapter((ArrayList<CalculateItem>) o);
            }

            private void fillAdapter(ArrayList<CalculateItem> matchingItems) {
                // A null or empty result leaves the adapter's initial empty list in place and does
                // not replace it.
                if(matchingItems != null && !matchingItems.isEmpty()) {
                    adapter.setData(matchingItems);
                }
            }
        });
    }
}
