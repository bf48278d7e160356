/*
 * Shows a paged, pull-to-refresh list of topics, and tapping a topic opens TopicListActivity. It
 * follows the article tab's flow: ten placeholder rows, a StatusController wrapped around the
 * refresh layout, and loadData driven by swipe, the status retry and load-more. Unlike the article
 * tab, the first load is posted to swipeRefreshLayout rather than run inline, and handleResponse
 * runs directly inside onSuccess. A response that is unsuccessful or empty is treated as a failed
 * load-more, and pageBean steps back.
 */
package cn.sylatec.medicinehelper.article.biz.news.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.article.biz.news.TopicListActivity;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.image.ImageLoader;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.TopicBean;
import cn.sylatec.medicinehelper.common.model.TopicListResponse;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.CustomLinearLayoutManager;
import cn.sylatec.medicinehelper.common.widgets.DividerDecoration;

import java.util.ArrayList;

public class TopicFragment extends BaseFragment {
  private SwipeRefreshLayout swipeRefreshLayout;

  private BaseQuickAdapter<TopicBean, BaseViewHolder> adapter;

  private StatusController loadingHelper;

  /**
   * Backing list given to the adapter when it is built. A refresh sets it as the adapter's data
   * again, and tap handling indexes into it.
   */
  private ArrayList<TopicBean> topicItems = new ArrayList<>();

  /**
   * Ten empty topics shown until the first load; convert renders only the holder view for them.
   */
  private ArrayList<TopicBean> placeholderItems = new ArrayList<>();

  /**
   * Page cursor. loadData advances it before each load-more request, and both failure paths roll
   * it back one page.
   */
  private CommonPageBean pageBean = new CommonPageBean();

  /**
   * Set by the first successful callback; it gates load-more and takes rows out of placeholder
   * mode.
   */
  private boolean loaded;

  public static TopicFragment newInstance() {
    Bundle args = new Bundle();
    TopicFragment fragment = new TopicFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(
        ArticleResources.ArticleLayout.fragment_refresh_load_more_list, container, false);
    pageName = "news_topic";
    initView(view);
    return view;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    loadingHelper = StatusController.wrap(swipeRefreshLayout, new StatusProvider() {
      @Override public void onNetworkRefresh(View view) {
        super.onNetworkRefresh(view);
        swipeRefreshLayout.setRefreshing(true);
        loadData(true);
      }

      @Override public boolean isRefreshable() {
        return true;
      }
    });

    // Posted, so the network check and the first load run on the main thread once the refresh
    // layout is attached.
    swipeRefreshLayout.post(new Runnable() {
      @Override public void run() {
        boolean available = NetworkUtils.isNetworkAvailable(getActivity());
        if (available) {
          loadData(true);
        } else {
          loadingHelper.showNoNetwork();
        }
      }
    });
  }

  private void initView(View view) {
    swipeRefreshLayout = view.findViewById(ArticleResources.ArticleId.swipe_refresh);
    swipeRefreshLayout.setColorSchemeColors(
        getResources().getColor(ArticleResources.ArticleColor.colorAccent));
    swipeRefreshLayout.setRefreshing(true);
    swipeRefreshLayout.setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {
          @Override public void onRefresh() {
            loadData(true);
          }
        });

    RecyclerView recyclerView = view.findViewById(ArticleResources.ArticleId.rv_load_more);
    recyclerView.setLayoutManager(new CustomLinearLayoutManager(getActivity()));
    recyclerView.addItemDecoration(
        new DividerDecoration(
            context,
            ArticleResources.ArticleDrawable.divider_ebebeb_half,
            1,
            getResources().getDimensionPixelSize(ArticleResources.ArticleDimen.dimen_16),
            getResources().getDimensionPixelSize(ArticleResources.ArticleDimen.dimen_16)));
    adapter =
        new BaseQuickAdapter<TopicBean, BaseViewHolder>(
            ArticleResources.ArticleLayout.layout_special_guide_item, topicItems) {
          @Override protected void convert(BaseViewHolder helper, TopicBean topicBean) {
            // Placeholder mode depends on fragment state, so every row switches together once
            // loaded is set and topicItems is non-empty.
            if (!loaded || topicItems == null || topicItems.isEmpty()) {
              helper.setVisible(ArticleResources.ArticleId.holder, true);
            } else {
              helper.setGone(ArticleResources.ArticleId.holder, false);
              helper.setText(ArticleResources.ArticleId.tv_topic_title, topicBean.title);
              helper.setText(ArticleResources.ArticleId.tv_topic_desc, topicBean.description);
              ImageLoader.load(
                  TopicFragment.this.getContext(), topicBean.bannerPath,
                  (ImageView) helper.getView(ArticleResources.ArticleId.iv_topic_pic));
            }
          }
        };

    adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

        // Before the first load topicItems is empty, so taps on placeholder rows stop here.
        if (position >= topicItems.size()) {
          return;
        }
        TopicBean topicBean = topicItems.get(position);
        if (topicBean == null) {
          return;
        }
        if (getActivity() == null) {
          return;
        }
        // Passes the topic's specialTagId as a string, together with its title, description and
        // banner path.
        Intent intent =
            TopicListActivity.createIntent(context, String.valueOf(topicBean.specialTagId),
                topicBean.title, topicBean.description, topicBean.bannerPath);

        startActivity(intent);
      }
    });

    recyclerView.setAdapter(adapter);

    for (int i = 0; i < 10; i++) {
      placeholderItems.add(new TopicBean());
    }
    adapter.setNewData(placeholderItems);

    adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
      @Override public void onLoadMoreRequested() {
        // Placeholder scrolling cannot request a page until something has loaded.
        if (!loaded) {
          return;
        }
        if (!pageBean.isLastPage()) {
          loadData(false);
        } else {
          adapter.loadMoreEnd();
        }
      }
    }, recyclerView);
  }

  private void loadData(final boolean refresh) {
    // Refresh goes back to page 1. Otherwise getNextPage is called before
    // the page number is read.
    if (refresh) {
      pageBean.setCurrent(1);
    } else {
      pageBean.getNextPage();
    }

    addDisposable(
        NewsService.getInstance()
            .subscribeTopicList(
                String.valueOf(pageBean.getCurrent()),
                String.valueOf(pageBean.getSize()),
                "53114",
                new ResultCallback<TopicListResponse>() {
                  @Override public void onError(Throwable e) {
                    swipeRefreshLayout.setRefreshing(false);
                    if (!refresh) {
                      adapter.loadMoreFail();
                      // Example: with pages 1 and 2 loaded, page 3 fails, so current goes from 3
                      // back to 2 and the next load-more asks for 3 again.
                      pageBean.setCurrent(pageBean.getCurrent() - 1);
                    }
                    ToastUtil.showNetworkError(context);
                  }

                  @Override public void onSuccess(TopicListResponse topicListBean) {
                    if (getActivity() == null || !isAdded()) {
                      return;
                    }
                    loaded = true;

                    handleResponse(topicListBean, refresh);
                    // Stops the spinner after handleResponse on both its data path and its empty
                    // path.
                    swipeRefreshLayout.setRefreshing(false);
                  }
                }));
  }

  private void handleResponse(TopicListResponse topicListBean, boolean refresh) {
    // A false success flag, or a missing or empty list, ends here. On load-more the page is rolled
    // back and failure is reported; on refresh the current rows and the loading state stay as they
    // are.
    if (topicListBean == null
        || !topicListBean.success
        || topicListBean.message == null
        || topicListBean.message.list == null
        || topicListBean.message.list.isEmpty()) {
      if (!refresh) {
        adapter.loadMoreFail();
        pageBean.setCurrent(pageBean.getCurrent() - 1);
      }
      return;
    }
    // The total is updated before appending, so isLastPage reflects this response at the next
    // load-more.
    pageBean.setTotal(topicListBean.message.total);
    if (refresh) {
      topicItems.clear();
    }
    topicItems.addAll(topicListBean.message.list);
    if (refresh) {
      adapter.setNewData(topicItems);
      loadingHelper.showContent();
    } else {
      // After appending, the whole list is notified; unlike the article tab, no inserted range is
      // worked out.
      adapter.notifyDataSetChanged();
      adapter.loadMoreComplete();
    }
  }
}
