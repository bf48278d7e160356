/*
 * Shows a paged, pull-to-refresh list of news items, with ten blank placeholder rows until the
 * first response arrives. onViewCreated wraps the refresh layout in a StatusController and starts
 * a refresh load, or shows the no-network state instead. Swipe, the status retry and the adapter's
 * load-more listener all call loadData, which moves pageBean and requests a page through
 * NewsService. handleResponse merges each page into newsItems on the main thread; on page 1 it
 * pulls out the first item flagged as a title picture and inserts an advertisement row from
 * AdManager. Row taps are looked up in newsItems and routed either to the advertisement or to the
 * article detail screen.
 */
package cn.sylatec.medicinehelper.article.biz.news.tab;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.article.biz.news.ArticleDetailActivity;
import cn.sylatec.medicinehelper.common.activity.WebActivity;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.model.NewsListResponse;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.util.UrlUtil;
import cn.sylatec.medicinehelper.common.widgets.CustomLinearLayoutManager;
import cn.sylatec.medicinehelper.common.widgets.NewsItemView;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class NewsArticleFragment extends BaseFragment {
  private SwipeRefreshLayout swipeRefreshLayout;

  private NewsAdapter adapter;

  private StatusController loadingHelper;

  /**
   * Backing list of loaded rows. A refresh hands it to the adapter through setNewData, and tap
   * handling indexes into it by adapter position.
   */
  private ArrayList<NewsItem> newsItems = new ArrayList<>();

  /**
   * Ten empty items shown before the first load; convert renders only the holder view for them
   * while loaded is false.
   */
  private ArrayList<NewsItem> placeholderItems = new ArrayList<>();

  private RecyclerView recyclerView;

  /**
   * Page cursor shared by loadData and the load-more listener; a failed load-more steps it back by
   * one.
   */
  private CommonPageBean pageBean = new CommonPageBean();

  /**
   * Set on the first successful response. Until then load-more requests are ignored and rows
   * render as placeholders.
   */
  private boolean loaded;

  /**
   * Index in newsItems of the first item with appTitlePic set and a non-empty appImg, found on
   * page 1, or -1 when there is none; it chooses the index insertAdvertisement uses.
   */
  private int advertisementPosition = -1;

  /**
   * Last advertisement fetched by insertAdvertisement; openAdvertisement reads it when an
   * advertisement row is tapped.
   */
  private AdvertisementBean advertisement;

  private NewsItem topNewsItem;

  public static NewsArticleFragment newInstance() {
    return new NewsArticleFragment();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(
        ArticleResources.ArticleLayout.fragment_refresh_load_more_list, container, false);
    pageName = "news_article";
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
    // The first load is a refresh when the network is up; otherwise the no-network view is shown,
    // and its retry reloads through onNetworkRefresh.
    boolean networkAvailable = NetworkUtils.isNetworkAvailable(getActivity());
    if (networkAvailable) {
      loadData(true);
    } else {
      loadingHelper.showNoNetwork();
    }
  }

  private void initView(View view) {
    swipeRefreshLayout = view.findViewById(ArticleResources.ArticleId.swipe_refresh);
    recyclerView = view.findViewById(ArticleResources.ArticleId.rv_load_more);

    swipeRefreshLayout.setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {
          @Override public void onRefresh() {
            loadData(true);
          }
        });

    swipeRefreshLayout.setColorSchemeColors(
        getResources().getColor(ArticleResources.ArticleColor.colorAccent));
    // The indicator spins from the start so the placeholder rows read as loading; the load
    // callbacks turn it off.
    swipeRefreshLayout.setRefreshing(true);

    recyclerView.setLayoutManager(new CustomLinearLayoutManager(context));

    adapter = new NewsAdapter(new ArrayList<NewsItem>());
    recyclerView.setAdapter(adapter);

    adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Position is checked against newsItems rather than the adapter's data, so taps on
        // placeholder rows before the first load (newsItems still empty) are ignored.
        if (position >= newsItems.size()) {
          return;
        }
        NewsItem newsItem = newsItems.get(position);
        if (newsItem == null || getActivity() == null) {
          return;
        }
        openItem(newsItem);
      }
    });

    adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
      @Override public void onLoadMoreRequested() {
        // Ignored until a page has loaded, so scrolling the placeholder list cannot request page
        // 2.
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

    for (int i = 0; i < 10; i++) {
      placeholderItems.add(new NewsItem());
    }
    adapter.setNewData(placeholderItems);
  }

  private void openItem(NewsItem item) {
    // Rows built by insertAdvertisement carry labelType 19 and take the advertisement path; every
    // other row opens as an article.
    if (item.labelType == 19) {
      openAdvertisement(item);
    } else {
      openArticle(item);
    }
  }

  private void openAdvertisement(NewsItem item) {
    // AdManager.openMaterial is called with the stored advertisement first. An item id of -1 then
    // opens the advertisement link in WebActivity with its name and bio; any other id opens the
    // article detail for that id.
    AdManager.openMaterial(context, advertisement);
    if (item.id == -1) {
      startActivity(WebActivity.intentForAdShare(context,
          AdManager.getLinkParam(advertisement.getMaterial_url()),
          advertisement.getMaterial_name(), advertisement.getBio()));
    } else {
      startActivity(ArticleDetailActivity.createIntentWithFlags(context, item.id, false, false,
          "news_list"));
    }
  }

  private void openArticle(NewsItem item) {
    // Logs a read event with the item's id and title, then opens the detail screen with the item's
    // QATag.
    AnalyticsUtils.trackEventWithIds(context, pageName, "read_news_common",
        String.valueOf(item.id), item.title);
    startActivity(ArticleDetailActivity.createIntentWithFlags(context, item.id, item.QATag, false,
        "news_list"));
  }

  private void loadData(final boolean refresh) {
    // Refresh restarts at page 1; the list is emptied when its response is handled. Otherwise
    // getNextPage is called before getCurrent is read for the request.
    if (refresh) {
      pageBean.setCurrent(1);
    } else {
      pageBean.getNextPage();
    }

    addDisposable(
        NewsService.getInstance()
            .subscribeNewsListPaged(
                String.valueOf(pageBean.getCurrent()),
                String.valueOf(pageBean.getSize()),
                "53114", "1", "53114", "1",
                new ResultCallback<NewsListResponse>() {
                  @Override public void onError(Throwable e) {
                    swipeRefreshLayout.setRefreshing(false);
                    if (!refresh) {
                      // The cursor is rolled back so the next load-more asks for the same page
                      // again. Example: pages 1 and 2 are loaded and page 3 fails, so current goes
                      // from 3 back to 2 and the next attempt requests 3.
                      pageBean.setCurrent(pageBean.getCurrent() - 1);
                      adapter.loadMoreFail();
                    }
                    ToastUtil.showNetworkError(context);
                  }

                  @Override public void onSuccess(NewsListResponse newsListResponse) {
                    // Drops the response once the fragment is detached, because handleResponse
                    // touches views and the context.
                    if (getActivity() == null || !isAdded()) {
                      return;
                    }
                    loaded = true;

                    handleResponse(newsListResponse, refresh);
                  }
                }));
  }

  private void handleResponse(final NewsListResponse newsListResponse, final boolean refresh) {
    // List handling, adapter and refresh-indicator updates all run on the main thread, posted
    // through swipeRefreshLayout.
    swipeRefreshLayout.post(new Runnable() {
      @Override public void run() {
        // A missing or empty list only stops the spinners. The rows already shown stay in place,
        // and on a refresh the loading state is not switched to content.
        if (newsListResponse == null
            || newsListResponse.message == null
            || newsListResponse.message.list == null
            || newsListResponse.message.list.isEmpty()) {
          swipeRefreshLayout.setRefreshing(false);
          if (!refresh) {
            adapter.loadMoreComplete();
          }
          return;
        }
        pageBean.setTotal(newsListResponse.message.total);

        if (refresh) {
          newsItems.clear();
        }
        // start marks where this page's rows begin, for the range reported on load-more.
        int start = newsItems.size();
        newsItems.addAll(newsListResponse.message.list);
        // Runs on every refresh, since a refresh resets current to 1.
        if (pageBean.getCurrent() == 1) {
          advertisementPosition = -1;
          for (NewsItem item : newsItems) {
            if (item.appTitlePic && !TextUtils.isEmpty(item.appImg)) {
              advertisementPosition = newsItems.indexOf(item);
              break;
            }
          }

          if (advertisementPosition != -1) {
            topNewsItem = newsItems.remove(advertisementPosition);
          }

          insertAdvertisement();
        }

        // A refresh swaps the whole list into the adapter and leaves the loading state.
        // Load-more reports the appended rows and signals completion.
        if (refresh) {
          adapter.setNewData(newsItems);
          loadingHelper.showContent();
        } else {
          // The offset adds the header count because adapter positions include headers. Example:
          // with no header, 20 existing rows and 20 new ones, the range 20 to 39 is reported.
          adapter.notifyItemRangeInserted(adapter.getHeaderLayoutCount() + start,
              newsItems.size() - start);
          adapter.loadMoreComplete();
        }

        swipeRefreshLayout.setRefreshing(false);
      }
    });
  }

  /**
   * Fetches an advertisement and, only when it has both a link parameter and a name, builds a list
   * row from it and splices it into newsItems. Index 6 is used when an item was removed at
   * advertisementPosition and at least 6 rows remain; otherwise index 7 is used when there are at
   * least 7 rows, and shorter lists get no advertisement row. Example: 20 items with one removed
   * leaves 19, so the row goes in at 6.
   */
  private void insertAdvertisement() {
    advertisement = AdManager.getAd(context, "14160");
    String materialUrl = "";
    String materialName = "";
    if (advertisement != null) {
      materialUrl = AdManager.getLinkParam(advertisement.getMaterial_url());
      materialName = advertisement.getMaterial_name();
    }
    boolean empty =
        advertisement == null || TextUtils.isEmpty(materialUrl) || TextUtils.isEmpty(materialName);

    if (!empty) {
      String materialSrc = advertisement.getMaterial_src();
      String materialDesc = advertisement.getBio();
      int id = UrlUtil.parseIdFromUrl(materialUrl);
      NewsItem item = new NewsItem();
      item.id = id;
      item.title = materialName;
      item.description = materialDesc;
      item.imgpath = materialSrc;
      item.type = 2;
      item.labelType = 19;

      if (advertisementPosition != -1 && newsItems.size() >= 6) {
        newsItems.add(6, item);
      } else if (newsItems.size() >= 7) {
        newsItems.add(7, item);
      }
    }
  }

  /**
   * Binds rows. Before anything has loaded it shows each row's holder view; after that it hides
   * the holder and hands the item to NewsItemView.
   */
  private class NewsAdapter extends BaseQuickAdapter<NewsItem, BaseViewHolder> {
    private NewsAdapter(List<NewsItem> data) {
      super(ArticleResources.ArticleLayout.view_news_list_item, data);
    }

    @Override protected void convert(BaseViewHolder helper, NewsItem item) {
      // The choice depends on fragment state rather than on the row, so all rows leave placeholder
      // mode together once loaded is set and newsItems is non-empty.
      if (!loaded || newsItems == null || newsItems.isEmpty()) {
        helper.setVisible(ArticleResources.ArticleId.holder, true);
      } else {
        helper.setGone(ArticleResources.ArticleId.holder, false);
        NewsItemView newsItemView = helper.getView(ArticleResources.ArticleId.news_item);
        newsItemView.setNewsItem(item);
      }
    }
  }
}
