/*
 * Shows a list of guide items fetched for one guide id, and tapping an item opens that guide's
 * summary through Navigator. onCreate reads the id and title from the intent and builds the
 * toolbar. It then builds the recycler adapter and wraps the list in a StatusController before
 * making the first loadGuides call. loadGuides hands the response items to the adapter and
 * switches the status layout between content, empty and error. The adapter and the guideItems
 * field are shared between the setup code and the load callback.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.article.ArticleResources.ArticleId;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleLayout;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleString;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.CommonRspItem;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;

import java.util.ArrayList;
import com.alibaba.android.arouter.facade.annotation.Route;

@Route(path = "/article/guide/simplelist")
public class DrgDisGuideActivity extends BaseSwipeBackActivity {
    /**
     * Read from the "id" extra, defaulting to 0 when it is missing; it is sent to the API as its
     * decimal string, so 42 becomes "42".
     */
    public long guideId;
    BaseRecyclerAdapter<GuideItem> adapter;
    private ArrayList<GuideItem> guideItems = new ArrayList<>();
    /**
     * May stay null when the intent has no "title" extra; the toolbar then falls back to the
     * tab_guide string.
     */
    private String title;
    private StatusController loadingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ArticleLayout.activity_simple_list);
        pageName = "drug_dis_guide";

        if (getIntent() != null) {
            guideId = getIntent().getLongExtra("id", 0);
            title = getIntent().getStringExtra("title");
        }
        Toolbar toolbar = (Toolbar) findViewById(ArticleId.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        toolbarView.setTitle(TextUtils.isEmpty(title) ?
                getString(ArticleString.tab_guide) : title);
        initToolbar(toolbar, toolbarView);
        RecyclerView recyclerView = (RecyclerView) findViewById(ArticleId.rcl_view);
        // The adapter starts on the empty guideItems list and only gets data when a load succeeds
        // with items.
        adapter = new BaseRecyclerAdapter<GuideItem>(mContext, guideItems, ArticleLayout.layout_guide_item) {
            @Override
            public void bindItem(ItemViewHolder holder, int position) {
                // The item is captured as final so the click listener opens the item that was
                // bound at this position.
                final GuideItem item = getItem(position);
                GuideItemView itemView = (GuideItemView) holder.findView(ArticleId.GuideItemView);
                itemView.bindGuideItem(item);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigator.openGuideSummaryWithIndex(item.id, item.title, item.fileType);
                    }
                });
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setAdapter(adapter);
        // The refresh callback switches to the loading state itself before reloading, because
        // loadGuides does not call showLoading.
        loadingHelper = StatusController.wrap(recyclerView, true, new StatusProvider() {
            @Override
            public void onNetworkRefresh(View refresh) {
                super.onNetworkRefresh(refresh);
                loadingHelper.showLoading();
                loadGuides();
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });

        // First load; unlike the refresh path, no showLoading call comes before it.
        loadGuides();
    }

    private void loadGuides() {
        // The request is registered with the base class through addDisposable, and the guide id is
        // passed as a string.
        addDisposable(SubjectGuideApi.getInstance().fetchGuideItem(String.valueOf(guideId), new ResultCallback<CommonRspItem<GuideItem>>() {
            @Override
            public void onError(Throwable e) {
                // StatusController.handleError picks the state to show for the failure.
                StatusController.handleError(loadingHelper, e);
            }

            @Override
            public void onSuccess(CommonRspItem<GuideItem> result) {
                // A null or unsuccessful result shows the error state. A nonempty list replaces
                // the data; an empty one shows the empty state.
                if (result != null && result.success) {
                    ArrayList<GuideItem> items = result.items;
                    if (items != null && !items.isEmpty()) {
                        // The field is replaced by the response list, so the adapter and the field
                        // keep pointing at the same list; an empty response leaves the previous
                        // items in place.
                        guideItems = items;
                        adapter.replaceData(guideItems);
                        loadingHelper.showContent();
                    } else {
                        loadingHelper.showEmpty();
                    }
                } else {
                    loadingHelper.showError();
                }
            }
        }));
    }
}
