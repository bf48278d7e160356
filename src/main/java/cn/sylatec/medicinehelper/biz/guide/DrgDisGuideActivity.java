/*
 * Shows a list of guide entries handed over in the launching intent and opens a guide page when a
 * row is tapped. createIntent packs the list as a parcelable extra under "guides", and onCreate
 * reads it back under the same key. onCreate then sets up a toolbar whose navigation button closes
 * the screen. Each entry is bound to a recycler row showing its title, an icon chosen by its
 * cached flag, and a "magazine year" line.
 */
package cn.sylatec.medicinehelper.biz.guide;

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
import cn.sylatec.medicinehelper.model.FavoriteBean;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;

public class DrgDisGuideActivity extends BaseActivity2 {

    /**
     * The "guides" key must match the key read back in onCreate, or the screen receives no list.
     */
    public static Intent createIntent(Context context, ArrayList<FavoriteBean> guides) {
        Intent intent = new Intent(context, DrgDisGuideActivity.class);
        intent.putParcelableArrayListExtra("guides", guides);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        pageName = "drug_dis_guide";

        // If there is no intent or no "guides" extra, guides stays null and that null is passed
        // straight to the adapter below.
        ArrayList<FavoriteBean> guides = null;
        if (getIntent() != null) {
            guides = getIntent().getParcelableArrayListExtra("guides");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(context, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, getString(R.string.tab_guide));
        super.setupToolbar(toolbar, toolbarHelper);

        RecyclerView rclView = (RecyclerView) findViewById(R.id.rcl_view);
        BaseRecyclerAdapter<FavoriteBean> adapter =
            new BaseRecyclerAdapter<FavoriteBean>(context, guides, R.layout.layout_guide_item) {
                @Override
                public void convert(RecyclerViewHolder holder, int position) {
                    final FavoriteBean bean = getItem(position);

                    holder.setText(R.id.tv_title, bean.title);

                    // Cached entries get the download icon and all others the small guide icon, so
                    // the icon always reflects the current bean on each bind.
                    if (bean.isCached) {
                        holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_guide_down);
                    } else {
                        holder.setImageResource(R.id.iv_guide_icon, R.drawable.list_guide_small);
                    }

                    // Null or empty magazine and year are written back into the bean as "" so the
                    // format never prints "null". For example, magazine "X" with a null year gives
                    // "X " with a trailing space, and both empty give a single space.
                    bean.magazine = TextUtils.isEmpty(bean.magazine) ? "" : bean.magazine;
                    bean.year = TextUtils.isEmpty(bean.year) ? "" : bean.year;
                    String value = String.format("%s %s", bean.magazine, bean.year);
                    holder.setText(R.id.tv_description, value);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // bean is final, so the listener keeps the item bound at this position
                            // and opens SimpleGuideActivity with that item's id.
                            startActivity(SimpleGuideActivity.createIntent(mContext, bean.id));
                        }
                    });
                }
            };

        rclView.setLayoutManager(new LinearLayoutManager(context));
        rclView.setAdapter(adapter);
    }
}
