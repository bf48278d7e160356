/*
 * Shows the pathways stored under one parent id as a tappable list, reading them from the local
 * database. onCreate reads the "id" and "title" extras, sets up the toolbar with the title, then
 * loads the rows and joins their ids into one string. onResume reports that string as a list view.
 * onStart and onStop bracket page timing under the same page type. Tapping a row logs a click and
 * opens SimpleClinicInfo for that pathway.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.FavoriteBean;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

public class PathwayListActivity extends BaseActivity2 {

    /**
     * Fixed in onCreate and shared by the page start/end calls and the row click event, so all
     * three are reported under one page name.
     */
    private String pageType;
    private String title;
    /**
     * Starts empty, so onResume reports an empty id string when the database returns null or no
     * rows.
     */
    private String ids = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pathway_list);
        pageType = "clinical_list";
        final Intent intent = getIntent();
        // -1 is used when the extra is missing, and it is passed to getPathwayList unchanged.
        final long id = intent.getLongExtra("id", -1);
        title = intent.getStringExtra("title");
        // title must be filled before setupToolbar reads it, so this normalisation has to come
        // first.
        if (TextUtils.isEmpty(title)) title = "";
        setupToolbar();
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_clinic);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ArrayList<FavoriteBean> children = MyApplication.getInstance().getDbHelper().getPathwayList(id);
        if (children != null && !children.isEmpty()) {
            // comma-separated ids of the listed pathways, reported on resume
            ArrayList<String> l = new ArrayList<>();
            for (FavoriteBean child : children) {
                l.add(String.valueOf(child.id));
            }
            // Example: children with ids 3, 7 and 12 give "3,7,12".
            ids = TextUtils.join(",", l);
        }
        // The adapter gets the same list the ids came from, so the reported ids match the rows
        // shown.
        recyclerView.setAdapter(new PathwayAdapter(this, children));
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                PathwayListActivity.this.finish();
            }
        };
        helper.init(0, title);
        super.bindToolbar(toolbar, helper);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtil.onPageStart(this, pageType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.trackList(this, "list_pathway", "", ids, "");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageType);
    }

    private class PathwayAdapter extends BaseRecyclerAdapter<FavoriteBean> {

        public PathwayAdapter(Context c, ArrayList<FavoriteBean> list) {
            super(c, list, R.layout.layout_guide_item);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int pos) {
            final FavoriteBean pathway = getItem(pos);

            holder.setText(R.id.tv_title, pathway.title);
            // With %s, a null year prints as the text "null" after the label.
            holder.setText(R.id.tv_description, String.format("年份：%s", pathway.year));
            // The cached flag only chooses which icon the row shows.
            if (pathway.isCached) {
                holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_clinic_down);
            } else {
                holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_clinic_small);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click event carries the pathway id and title under this page's pageType.
                    AnalyticsUtil.trackEvent(PathwayListActivity.this, pageType, "read_clinical_abstract", String.valueOf(pathway.id), pathway.title);
                    Intent intent = new Intent(PathwayListActivity.this, SimpleClinicInfo.class);
                    intent.putExtra("title", pathway.title);
                    intent.putExtra("id", pathway.id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
    }
}
