/*
 * Lists the clinical pathways of one category and opens a summary screen for the tapped entry. The
 * list is fetched through DataService using the id from the launching Intent. The title extra,
 * made empty when missing, becomes the toolbar title. Each row shows the title, the year and an
 * icon that differs for cached entries, and a click starts SimpleClinicActivity with the id as a
 * String.
 */
package cn.sylatec.medicinehelper.biz.pathway;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.c.DataService;
import cn.sylatec.medicinehelper.j.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.FavoriteBean;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.ListUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

import rx.Subscriber;

/**
 * 临床路径列表页面
 */
public class ClinicListActivity extends BaseActivity2 {

    private String pathwayTitle;
    private ClinicListAdapter adapter;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathway_list);

        pageName = "clinical_list";

        Intent intent = getIntent();
        // -1 is used when no id extra is present, and it is passed to getClinicList unchanged.
        long pathwayId = intent.getLongExtra("id", -1L);
        pathwayTitle = intent.getStringExtra("title");
        // This is normalised before setupToolbar runs, because setupToolbar hands the value to
        // setTitle.
        if (TextUtils.isEmpty(pathwayTitle)) {
            pathwayTitle = "";
        }

        setupToolbar();

        ArrayList<FavoriteBean> dataList = new ArrayList<>();
        RecyclerView mRvClinic = (RecyclerView) findViewById(R.id.rv_clinic);
        adapter = new ClinicListAdapter(context, dataList);
        mRvClinic.setLayoutManager(new LinearLayoutManager(this));
        mRvClinic.setAdapter(adapter);

        DataService.getInstance().getClinicList(pathwayId, new Subscriber<ArrayList<FavoriteBean>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ArrayList<FavoriteBean> favoriteBeans) {
                // An empty result leaves the adapter alone and skips the page-view event, so that
                // event is logged only once data has arrived.
                if (favoriteBeans == null || favoriteBeans.isEmpty()) {
                    return;
                }
                adapter.setData(favoriteBeans);
                // ListUtil.join turns the loaded beans into one comma-separated string for the
                // event's third argument.
                Analytics.trackPageView(context, "list_pathway", "", ListUtil.join(",", favoriteBeans), "");
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 10) {
            @Override protected void onBackClick() {
                ClinicListActivity.this.finish();
            }
        };
        toolbarHelper.setTitle(0, pathwayTitle);
        super.attachToolbar(toolbar, toolbarHelper);
    }

    /**
     * 临床路径列表适配器
     */
    private class ClinicListAdapter extends BaseRecyclerAdapter<FavoriteBean> {

        ClinicListAdapter(Context context, ArrayList<FavoriteBean> dataList) {
            super(context, dataList, R.layout.layout_guide_item);
        }

        @Override public void bindItem(RecyclerViewHolder holder, int parentPosition) {
            final FavoriteBean bean = getItem(parentPosition);
            holder.setText(R.id.tv_title, bean.title);
            // The year is formatted with %s, so a year of 2015 shows as 年份：2015 and a null year
            // shows as 年份：null.
            holder.setText(R.id.tv_description, String.format("年份：%s", bean.year));

            // isCached only chooses the icon; the click below behaves the same either way.
            if (bean.isCached) {
                holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_clinic_down);
            } else {
                holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_clinic_small);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Analytics.trackEvent(context, pageName, "read_clinical_abstract", String.valueOf(bean.id), bean.title);
                    // The id is passed as a String, unlike the long id that ClinicCategoryActivity
                    // sends to this screen.
                    Intent intent = SimpleClinicActivity.newIntent(context, String.valueOf(bean.id), bean.title);
                    startActivity(intent);
                }
            });
        }
    }

}
