/*
 * Shows the list of calculations. It reloads the list on every resume on a background thread, then
 * rebuilds the adapter's backing list on the UI thread. Favorited items, meaning those with a
 * stored favorite time, move to the top with the newest first; the rest follow in load order. The
 * final order is also passed to CalculationDataUtil.setCurrentList, and a row click hands its
 * adapter position to CalculateActivity. That position therefore matches the stored list only
 * while it and the displayed list are the same.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.entity.calculation.CalculationData;
import cn.sylatec.medicinehelper.viewholder.ItemViewHolder;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.CalculationDataUtil;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CalculateListActivity extends BaseActivity2 {

    private BaseRecyclerAdapter<CalculationData.CalculationItem> adapter;
    /**
     * Backing list handed to the adapter; it is rebuilt only inside showCalculations, on the UI
     * thread.
     */
    private ArrayList<CalculationData.CalculationItem> items;
    String pageName;
    /**
     * Runs on a new thread that each onResume starts, so loading never blocks the UI thread.
     */
    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            // Gives this worker thread a Looper so code that needs one can run here; every resume
            // starts a fresh thread, so each thread is prepared only once.
            Looper.prepare();
            List<CalculationData.CalculationItem> calculations = CalculationDataUtil.loadCalculations(context);
            showCalculations(calculations);
        }
    };

    public static Intent newIntent(Context context) {
        return new Intent(context, CalculateListActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculate_list);
        context = this;
        pageName = "calculation_list";
        setupToolbar();
        setupRecyclerView();
        afterCreate();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, getString(R.string.more_calculate));
        super.initToolbar(toolbar, toolbarHelper);
    }

    private void setupRecyclerView() {
        RecyclerView rvCalculate = (RecyclerView) findViewById(R.id.rv_calculate);
        rvCalculate.setLayoutManager(new LinearLayoutManager(this));
        items = new ArrayList<>();
        adapter = new BaseRecyclerAdapter<CalculationData.CalculationItem>(this, items, R.layout.layout_calculate_item) {
            @Override
            public void bindView(ItemViewHolder holder, int position) {
                final CalculationData.CalculationItem item = getItem(position);
                holder.setText(R.id.tv_calculate_subject, item.getName());
                // Rows favorited under type 4 show the top marker; the else branch hides it again
                // because recycled holders can still carry the previous row's visibility.
                if (FavoriteUtil.isFavorite(context, 4, item.getId())) {
                    holder.setVisibility(R.id.iv_rank_top, View.VISIBLE);
                } else {
                    holder.setVisibility(R.id.iv_rank_top, View.GONE);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtil.onEvent(context, pageName,
                                "open_calculate_item", "", item.getName());
                        // The adapter position indexes into the ordering stored by setCurrentList,
                        // not into the raw load order.
                        Intent intent = CalculateActivity.createIntent(context, holder.getAdapterPosition());
                        startActivity(intent);
                    }
                });
            }
        };
        rvCalculate.setAdapter(adapter);
    }

    /**
     * Splits favorites from the rest and writes the result on the UI thread, so items and the
     * adapter are never changed from the loader thread.
     */
    private void showCalculations(final List<CalculationData.CalculationItem> calculations) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.clear();
                List<SortableCalculation> list = new ArrayList<>();
                for (CalculationData.CalculationItem calc : calculations) {
                    Long timestamp = FavoriteUtil.getFavoriteTime(context, calc.getId());
                    if (timestamp != null) {
                        list.add(new SortableCalculation(calc, timestamp));
                    } else {
                        items.add(calc);
                    }
                }

                // Sorting ascending by time and then inserting each item at index 0 reverses the
                // order, so the newest favorite ends first. For example, times 100, 300, 200 sort
                // to 100, 200, 300 and end up as 300, 200, 100, ahead of all non-favorites.
                if (list.size() > 0) {
                    Collections.sort(list);
                    for (SortableCalculation sortable : list) {
                        items.add(0, sortable.getItem());
                    }
                }

                CalculationDataUtil.setCurrentList(items);
                adapter.setData(items);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, pageName);
        // Reloading on every resume recomputes the favorite order and markers, so changes made
        // while this screen was hidden appear when it returns.
        new Thread(null, loadTask, "updateList").start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
    }

    private class SortableCalculation implements Comparable {

        private CalculationData.CalculationItem item;
        private long timestamp;

        private SortableCalculation(CalculationData.CalculationItem item, long timestamp) {
            this.item = item;
            this.timestamp = timestamp;
        }

        CalculationData.CalculationItem getItem() {
            return item;
        }

        long getTimestamp() {
            return timestamp;
        }

        @Override
        public int compareTo(Object sortableMedicine) {
            return compareTimestamp((SortableCalculation) sortableMedicine);
        }

        public int compareTimestamp(SortableCalculation sortableMedicine) {
            // Orders by ascending timestamp; equal timestamps return 1 rather than 0.
            return timestamp >= sortableMedicine.getTimestamp() ? 1 : -1;
        }
    }
}
