/*
 * Lists the FavoriteBean guides handed over in the "guides" parcelable extra, which createIntent
 * builds. Each row shows the title, an icon chosen by the bean's cached flag, and a "magazine
 * year" line. Tapping a row opens SimpleGuideInfo for that bean's id, and the toolbar back button
 * finishes the screen.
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

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.FavoriteBean;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

/**
 * guide list activity
 */

public class GuideListActivity extends BaseActivity2 {

    /**
     * The list is stored under the same "guides" key that onCreate reads back, so both sides must
     * agree on it.
     */
    public static Intent createIntent(Context context, ArrayList<FavoriteBean> list) {
        Intent intent = new Intent(context, GuideListActivity.class);
        intent.putParcelableArrayListExtra("guides", list);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        // activity is the inherited field. It is set here before it serves as the context for the
        // toolbar helper, the adapter and the layout manager.
        activity = this;
        ArrayList<FavoriteBean> data = null;
        if (getIntent() != null) {
            // When the extra is absent, data stays null and that null goes to the adapter
            // unchanged.
            data = getIntent().getParcelableArrayListExtra("guides");
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        final ToolbarHelper helper;
        helper = new ToolbarHelper(activity, 10) {

            @Override
            protected void onBackClick() {
                GuideListActivity.this.finish();
            }

        };

        helper.setText(0, getString(R.string.tab_guide));
        super.setupToolbar(toolbar, helper);


        RecyclerView mRcvGuideList = (RecyclerView) findViewById(R.id.rcl_view);

        final BaseRecyclerAdapter mRCAdapter = new BaseRecyclerAdapter<FavoriteBean>(activity, data, R
                .layout.layout_guide_item) {

            @Override
            public void bindItem(final ItemViewHolder holder, int position) {
                final FavoriteBean bean = getItem(position);
                holder.setText(R.id.tv_title, bean.title);
                // Cached guides get the list_guide_down icon and all others get list_guide_small.
                // Both branches set the icon because recycled rows keep the previous bean's image.
                if (bean.isCached) {
                    holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_guide_down);
                } else {
                    holder.setImageResource(R.id.iv_guide_icon, R.drawable
                            .list_guide_small);
                }
                // Null or empty magazine and year are replaced with "" in the bean itself, so the
                // text never reads "null". For example, magazine "X" with year null formats as "X
                // " with a trailing space.
                bean.magazine = TextUtils.isEmpty(bean.magazine) ? "" : bean.magazine;
                bean.year = TextUtils.isEmpty(bean.year) ? "" : bean.year;
                holder.setText(R.id.tv_description, String.format("%s %s", bean.magazine, bean.year));
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each bound row captures its own bean, so a click opens the id of that
                        // row. context is the adapter's field, not the activity's.
                        startActivity(SimpleGuideInfo.createIntent(context, bean.id));
                    }

                });
            }

        };

        // A vertical linear layout gives one guide per row.
        mRcvGuideList.setLayoutManager(new LinearLayoutManager(activity));
        mRcvGuideList.setAdapter(mRCAdapter);


    }

}
