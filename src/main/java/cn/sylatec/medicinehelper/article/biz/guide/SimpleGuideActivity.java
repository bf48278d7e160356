/*
 * Shows the summary page for one guide whose id, file type and title come from the launching
 * intent. When the device is offline, onCreate builds a minimal item from those extras, hands it
 * to openGuide and closes the page. Otherwise two independent requests run: one fills the header
 * and the action button, the other fills up to four related-guide sections with two items each.
 * Every open goes through openGuide, which checks the account, gates new guides behind Pro, then
 * reads a cached file or dispatches by file type. JSON guides are downloaded and written on a
 * worker thread, and all results come back through GuideHandler.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleColor;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleId;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleString;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.CommonRstItem;
import cn.sylatec.medicinehelper.common.model.GuideExpandRsp;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DialogUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.SystemUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import com.alibaba.android.arouter.facade.annotation.Route;

/**
 * 指南摘要页面.
 */
@Route(path = "/article/guide/summary")
public class SimpleGuideActivity extends BaseSwipeBackActivity implements View.OnClickListener {

  /**
   * Message codes that downloadJsonGuide, saveGuideFile and onGuideLoaded send to GuideHandler;
   * only the success code is positive, and every failure code is negative.
   */
  private final static int MSG_DOWN_SUCCESS = 1;
  private final static int MSG_SHOW_TIP = -1;
  private final static int MSG_DOWN_JSON_FAIL = -2;
  private final static int MSG_DOWN_JSON_ERROR = -3;
  private final static int MSG_TOKEN_EXPIRED = -5;

  // 指南类型
  private final static int TYPE_ORIGINAL = 0;
  /**
   * These values are passed into bindGuideSection and come back through trackGuideClick, which
   * uses them only to pick the analytics event id.
   */
  private final static int TYPE_TRANSLATION = 1;
  private final static int TYPE_EXPLANATION = 2;
  private final static int TYPE_HISTORY = 3;
  /**
   * Switched by the fetchGuide callbacks: an error shows noNetworkView and hides contentView, and
   * a success does the reverse.
   */
  private View noNetworkView;
  private View contentView;
  /**
   * 指南ID.
   */
  private long guideId;

  /**
   * Read once in onCreate and used only for page statistics; openGuide and updateActionButton ask
   * MemberUtil again each time.
   */
  private boolean isPro;
  private String title;
  /**
   * Set from the "ft" extra, or -1 if it is absent; it is used only to build the item for the
   * offline redirect.
   */
  private int fileType;
  /**
   * Stays null until fetchGuide returns a response with no error, so tapping the action button
   * before then reaches openGuide with null and does nothing.
   */
  private GuideItem guideItem;
  private TextView titleView;
  private TextView newestTagView;
  private TextView typeTagView;
  private TextView summaryView;
  private TextView magazineView;
  private TextView actionButton;
  private LinearLayout originalLayout;
  private LinearLayout translationLayout;
  private LinearLayout explanationLayout;
  private LinearLayout historyLayout;
  private TextView moreOriginalView;
  private TextView moreTranslationView;
  private TextView moreExplanationView;
  private TextView moreHistoryView;

  private ImageView favorIcon;
  /**
   * Built when the activity is constructed, so it runs on that thread's looper; worker-thread and
   * callback results are posted here before any UI is touched.
   */
  private GuideHandler handler = new GuideHandler(this);

  @Override protected void pageStatisticWithExtraInfo() {
    Map<String, Object> extraInfoMap = new HashMap<>();
    // Reports membership as the string "1" or "0" under the key "pro".
    extraInfoMap.put("pro", isPro ? "1" : "0");
    AnalyticsUtils.trackPageWithExtra(this, pageName, extraInfoMap);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ArticleResources.ArticleLayout.activity_guide_info);
    pageName = "guide_abstract";
    mPageStatisticType = 10;
    // The extras must be read before the redirect check, because the offline item is built from
    // guideId, title and fileType.
    loadIntentExtras();
    // On redirect the view lookups and listeners below are skipped entirely; the activity is
    // already finishing.
    if (redirectIfNoNetwork()) return;
    Toolbar toolbar = findViewById(ArticleResources.ArticleId.toolbar);
    DrugsToolbarView drugsToolbarView = new DrugsToolbarView(this);
    drugsToolbarView.setTitle(getString(ArticleResources.ArticleString.guide_info_title));
    super.initToolbar(toolbar, drugsToolbarView);
    isPro = CommonApplication.MemberUtil.isPro();
    titleView = findViewById(ArticleResources.ArticleId.guide_info_title);
    newestTagView = findViewById(ArticleResources.ArticleId.tvTagNewest);
    typeTagView = findViewById(ArticleResources.ArticleId.tvTagType);
    summaryView = findViewById(ArticleResources.ArticleId.guide_info_summary);
    magazineView = findViewById(ArticleResources.ArticleId.guide_info_magazine);
    actionButton = findViewById(ArticleResources.ArticleId.tv_guide_btn);
    originalLayout = findViewById(ArticleResources.ArticleId.ll_guide_original);
    translationLayout = findViewById(ArticleResources.ArticleId.ll_guide_translation);
    explanationLayout = findViewById(ArticleResources.ArticleId.ll_guide_explanation);
    historyLayout = findViewById(ArticleResources.ArticleId.ll_guide_history);
    moreOriginalView = findViewById(ArticleResources.ArticleId.tv_more_1);
    moreTranslationView = findViewById(ArticleResources.ArticleId.tv_more_2);
    moreExplanationView = findViewById(ArticleResources.ArticleId.tv_more_3);
    moreHistoryView = findViewById(ArticleResources.ArticleId.tv_more_4);
    LinearLayout favorIconLayout = findViewById(ArticleResources.ArticleId.ll_favor);
    actionButton.setOnClickListener(this);
    findViewById(ArticleResources.ArticleId.rl_more_original).setOnClickListener(this);
    findViewById(ArticleResources.ArticleId.rl_more_translation).setOnClickListener(this);
    findViewById(ArticleResources.ArticleId.rl_more_explanation).setOnClickListener(this);
    findViewById(ArticleResources.ArticleId.rl_more_history).setOnClickListener(this);
    newestTagView.setVisibility(View.GONE);
    typeTagView.setVisibility(View.GONE);
    favorIcon = findViewById(ArticleResources.ArticleId.iv_favor_icon);
    // Favorite category 2 is used for guides in every FavoriteManager call and in the event filter
    // in onEvent.
    if (FavoriteManager.isFavorite(this, 2, String.valueOf(guideId))) {
      favorIcon.setImageResource(ArticleResources.ArticleDrawable.top_collect_sel);
    } else {
      favorIcon.setImageResource(ArticleResources.ArticleDrawable.tool_collect);
    }
    favorIconLayout.setOnClickListener(this);
    // Must run before loadData, because the fetchGuide callbacks toggle contentView and
    // noNetworkView.
    initNoNetworkView();
    loadData();
  }

  private void loadIntentExtras() {
    // 获得Extra
    guideId = getIntent().getLongExtra("id", -1);
    // Missing extras fall back to -1 for both id and type, and title is normalised to "" so later
    // code never sees null.
    fileType = getIntent().getIntExtra("ft", -1);
    title = getIntent().getStringExtra("title");
    title = TextUtils.isEmpty(title) ? "" : title;
  }

  /**
   * 如果没有网络，直接跳转
   *
   * @return redirect 是否发生了跳转
   */
  private boolean redirectIfNoNetwork() {
    // The item carries only id, title and fileType. If that id is cached, openGuide opens it
    // locally; if not, the offline check there shows a toast. The page finishes in both cases.
    if (!NetworkUtils.isConnected(mContext)) {
      GuideItem guideItem = new GuideItem();
      guideItem.id = guideId;
      guideItem.title = title;
      guideItem.fileType = fileType;
      openGuide(guideItem);
      finish();
      return true;
    }
    return false;
  }

  private void initNoNetworkView(){
    contentView = findViewById(ArticleResources.ArticleId.sl_content);
    noNetworkView = findViewById(ArticleResources.ArticleId.page_no_network);
    View refresh = noNetworkView.findViewById(ArticleResources.ArticleId.net_work_refresh);
    refresh.setVisibility(View.VISIBLE);
    // Retry runs both requests again, not only the one that failed.
    refresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        loadData();
      }
    });
  }

  private void loadData(){
    // The two requests are independent, so the header and the sections may fill in either order.
    loadGuideInfo();
    loadGuideExpand();
  }

  /**
   * 获取指南相关的摘要信息
   */
  private void loadGuideExpand() {
    // Errors are ignored, so a failed request leaves every section in the state the layout gave
    // it.
    SubjectGuideApi.getInstance().fetchGuideExpand("1", String.valueOf(guideId), "0", new ResultCallback<GuideExpandRsp>(){
      @Override public void onSuccess(GuideExpandRsp guideExpandRsp) {
        bindExpandData(guideExpandRsp);
      }

      @Override public void onError(Throwable e) {
      }
    });
  }

  private void bindExpandData(GuideExpandRsp bean) {
    if (bean == null) return;
    // Returns when all four groups are null. Otherwise each non-null group is bound on its own, so
    // a missing group leaves its section untouched.
    if (bean.original == null
        && bean.translation == null
        && bean.analyse == null
        && bean.history == null) return;

    if (bean.original != null) {
      bindGuideSection(bean.original.list, ArticleId.div_original, originalLayout, ArticleId.guide_item_1_1, ArticleId.guide_item_1_2, moreOriginalView, bean.original.hasMore, TYPE_ORIGINAL);
    }
    if (bean.translation != null) {
      bindGuideSection(bean.translation.list, ArticleId.div_translation, translationLayout, ArticleId.guide_item_2_1, ArticleId.guide_item_2_2, moreTranslationView, bean.translation.hasMore, TYPE_TRANSLATION);
    }
    if (bean.analyse != null) {
      bindGuideSection(bean.analyse.list, ArticleId.div_explanation, explanationLayout, ArticleId.guide_item_3_1, ArticleId.guide_item_3_2, moreExplanationView, bean.analyse.hasMore, TYPE_EXPLANATION);
    }
    if (bean.history != null) {
      bindGuideSection(bean.history.list, ArticleId.div_history, historyLayout, ArticleId.guide_item_4_1, ArticleId.guide_item_4_2, moreHistoryView, bean.history.hasMore, TYPE_HISTORY);

    }
  }

  private void setViewVisibility(int id, int visibility) {
    findViewById(id).setVisibility(visibility);
  }

  /**
   * 绑定各个段落的数据.
   * @param itemList 列表项
   * @param labelLayoutId Label布局id
   * @param container 展示容器
   * @param itemId1 第一个Item的id
   * @param itemId2 第二个Item的id
   * @param moreView “更多”Label
   * @param hasMore 是否有更多
   * @param type 哪个数据段落的类型
   */
  private void bindGuideSection(final ArrayList<GuideItem> itemList,
      int labelLayoutId, LinearLayout container,
      int itemId1, int itemId2, View moreView,
      boolean hasMore, final int type) {
    // Only the container is hidden here; the label's visibility is left as the layout set it.
    if (itemList == null || itemList.isEmpty()) {
      // 设置标签不展示
      container.setVisibility(View.GONE);
    } else {
      setViewVisibility(labelLayoutId, View.VISIBLE);
      container.setVisibility(View.VISIBLE);
      GuideItemView itemView1 = findViewById(itemId1);
      GuideItemView itemView2 = findViewById(itemId2);
      // Both dividers are cleared first, and the first one is turned back on only when a second
      // item exists. With three items, two are shown with a divider between them and the third is
      // never shown.
      itemView1.setDividerVisible(false);
      itemView2.setDividerVisible(false);
      if (itemList.size() > 0) {
        // 设置两个数据
        final GuideItem item = itemList.get(0);
        bindGuideItem(itemView1, item, type);
      }
      if (itemList.size() > 1) {
        itemView1.setDividerVisible(true);
        final GuideItem item = itemList.get(1);
        bindGuideItem(itemView2, item, type);
      }

      // The More row depends only on the server's hasMore flag, not on how many items the list
      // holds.
      if (hasMore) {
        moreView.setVisibility(View.VISIBLE);
      } else {
        moreView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * 绑定相关指南的一项
   * @param itemView 列表项容器
   * @param item 数据信息
   * @param type 哪个数据段落的类型
   */
  private void bindGuideItem(GuideItemView itemView, final GuideItem item, final int type) {
    itemView.setVisibility(View.VISIBLE);
    // The downloaded flag is recomputed from the cache on every bind, so the row reflects files
    // saved since the last fetch.
    item.download = CommonApplication.CacheUtil.isDownloaded(item.id) ? 1 : 0;
    itemView.bindGuideItem(item);
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The click logs the section-specific event first and then opens the guide through the
        // shared openGuide checks.
        trackGuideClick(item, type);
      }
    });
  }

  /**
   * 不同类型的指南点击统计数据
   *
   * @param item 指南列表项数据
   * @param type 哪个数据段落的类型
   */
  private void trackGuideClick(GuideItem item, int type) {
    String eventId = "";
    // The TYPE_ values match the last argument passed in bindExpandData. Any other value
    // leaves the event id empty, but the click is still tracked and the guide still opens.
    switch (type) {
      case TYPE_ORIGINAL:
        eventId = "click_original_guide";
        break;
      case TYPE_EXPLANATION:
        eventId = "click_analyse_guide";
        break;
      case TYPE_TRANSLATION:
        eventId = "click_translate_guide";
        break;
      case TYPE_HISTORY:
        eventId = "click_history_guide";
        break;
    }
    // The event is logged even when eventId stays empty, and openGuide then applies its usual
    // checks.
    AnalyticsUtils.trackEventWithIds(mContext, pageName, eventId, String.valueOf(item.id), item.title);
    openGuide(item);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  private void loadGuideInfo() {
    addDisposable(SubjectGuideApi.getInstance().fetchGuide(String.valueOf(guideId), new ResultCallback<GuideItem>(){
      @Override
      public void onError(Throwable e) {
        ToastUtil.showNetworkError(mContext);
        // A failed detail fetch replaces the whole content with the no-network page, whatever the
        // expand request returned.
        contentView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onSuccess(GuideItem guideItem) {
        onGuideLoaded(guideItem);
        // The content is shown even when onGuideLoaded returned early for a null or error
        // response.
        contentView.setVisibility(View.VISIBLE);
        noNetworkView.setVisibility(View.GONE);
      }
    }));
  }

  private void onGuideLoaded(GuideItem bean) {
    if (bean == null) {
      return;
    }
    // An error value other than -1, or any non-empty message, counts as a failure. For example,
    // error 0 with message "" still goes to MSG_SHOW_TIP, which then shows the handler's fixed
    // daily-limit text.
    if (bean.error != -1 || !TextUtils.isEmpty(bean.message)) {
      String msg = bean.message;
      Message msgObj = Message.obtain(handler);
      msgObj.what = MSG_SHOW_TIP;
      msgObj.obj = msg;
      handler.sendMessage(msgObj);
      return;
    }

    // Only a clean response is stored, and updateActionButton depends on this field being set.
    this.guideItem = bean;
    renderGuide(bean);
  }

  private void renderGuide(GuideItem bean) {
    titleView.setText(bean.title);
    newestTagView.setVisibility(bean.newSign ? View.VISIBLE : View.GONE);
    String typeText = "";
    // Only guideType 2 and 3 get a tag text; any other value leaves the text empty, so the tag is
    // hidden.
    switch (bean.guideType) {
      case 2:
        typeText = "译文";
        break;
      case 3:
        typeText = "解读";
        break;
    }
    if (!TextUtils.isEmpty(typeText)) {
      typeTagView.setText(typeText);
      typeTagView.setVisibility(View.VISIBLE);
    } else {
      typeTagView.setVisibility(View.GONE);
    }
    // An empty summary leaves the view's existing text. A non-empty one is passed through
    // SystemUtils.toSpanned before it is shown.
    if (!TextUtils.isEmpty(bean.summary)) {
      CharSequence formatedSummary = SystemUtils.toSpanned(bean.summary);
      summaryView.setText(formatedSummary);
    }
    String makerStr = bean.getShowingMakerInfo();
    magazineView.setText(makerStr);
    updateActionButton();
  }

  private void updateActionButton() {
    if (guideItem == null) {
      return;
    }

    // The read label is shown when the guide is not new or the user is Pro. Only a new guide
    // viewed by a non-Pro user gets the purchase label and the other background.
    if (!guideItem.newSign || CommonApplication.MemberUtil.isPro()) {
      // 显示“阅读指南”
      actionButton.setText(getString(ArticleResources.ArticleString.str_read_guide));
      actionButton.setBackgroundResource(ArticleColor.colorAccent);
    } else {
      actionButton.setText(getString(ArticleString.str_purchase_vip));
      actionButton.setBackgroundResource(ArticleColor.color_fc993d);
    }
  }

  @Override public void onClick(View v) {
    int id = v.getId();
    if (id == ArticleId.tv_guide_btn) {
      // guideItem may still be null here, and openGuide returns silently in that case.
      openGuide(guideItem);
    } else if (id == ArticleId.rl_more_original
        || id == ArticleId.rl_more_translation
        || id == ArticleId.rl_more_explanation
        || id == ArticleId.rl_more_history) {
      AnalyticsUtils.trackEvent(mContext, pageName, "click_more_related_guide");
      // All four More rows open the same related-guide list for this guide id; the section that
      // was tapped is not passed on.
      startActivity(GuideListActivity.newIntent(mContext, getString(ArticleString.title_related_guide), String.valueOf(guideId), 2));
    } else if(id == ArticleId.ll_favor) {
      // Only toggles the stored state; the icon changes later, when the FavoriteChangeEvent
      // reaches onEvent.
      FavoriteManager.toggleFavorite(mContext, 2, String.valueOf(guideId));
    }
  }

  @Subscribe public void onEvent(FavoriteChangeEvent event) {
    // The icon is re-read from FavoriteManager rather than from the event, and events for other
    // categories are ignored.
    if (event.type == 2) {
      if (FavoriteManager.isFavorite(this, 2, String.valueOf(guideId))) {
        favorIcon.setImageResource(ArticleResources.ArticleDrawable.top_collect_sel);
      } else {
        favorIcon.setImageResource(ArticleResources.ArticleDrawable.tool_collect);
      }
    }
  }

  private void openGuide(final GuideItem item) {
    if (item == null) {
      return;
    }
    // An account status of -1 stops every open before the Pro and file checks.
    if (CommonApplication.MemberUtil.getAccountStatus(CommonApplication.appContext) == -1) {
      showAccountIllegalMsg("");
      return;
    }
    // 需要购买Pro
    if (item.newSign && !CommonApplication.MemberUtil.isPro()) {
      // A successful purchase calls openGuide again with the same item, which repeats the account
      // and membership checks before opening. Entrance "9" in the analytics extra matches the
      // argument given to openProPay.
      Navigator.openProPay(this, "9", new ProPayService.ProPayCallback(){
        @Override
        public void onResult(boolean result) {
          if (result) {
            openGuide(item);
          }
        }
      });
      Map<String, Object> extraInfo = new HashMap<>();
      extraInfo.put("entrance", "9");
      AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "click_goto_pro", "", "", extraInfo);
      return;
    }
    // A cached guide opens from disk even when offline; the network check applies only on the
    // online path.
    boolean isFavorite = CommonApplication.CacheUtil.isDownloaded(item.id);
    if (isFavorite) {
      // 直接打开文件进行阅读
      openLocalGuide(item);
    } else {
      // 跳转到在线阅读
      if (!NetworkUtils.isConnected(mContext)) {
        ToastUtil.showToast(mContext, ArticleString.download_net_needed);
        return;
      }
      dispatchByFileType(item);
    }
  }

  /**
   * 打开本地指南
   *
   * @param clickItem 指南列表项数据
   */
  private void openLocalGuide(GuideItem clickItem) {
    // The item's own file type must be non-null, but the switch below uses the type the cache
    // recorded for this id.
    if (clickItem == null || clickItem.getFileType() == null) {
      return;
    }
    boolean startPage = false;
    GuideItem.FileType type = CommonApplication.CacheUtil.getFileType(clickItem.id);
    if (type == null) {
      return;
    }
    switch (type) {
      case JSON:
        openDetailPage(clickItem);
        startPage = true;
        break;
      case PDF:
        // The two booleans passed are "not new" and the current Pro status, the same pair that
        // dispatchByFileType gives openPdfReader.
        Navigator.openPdfDocument(clickItem.id, 1001,
            clickItem.title, !clickItem.newSign, CommonApplication.MemberUtil.isPro());
        startPage = true;
        break;
      case OTHER:
      case NO_FILE:
        showNoRecordTip();
        break;
    }
    // Only JSON and PDF opens set startPage, so a JSON open records read_guide_detail both here
    // and inside openDetailPage.
    if (startPage) {
      AnalyticsUtils.trackEventWithIds(mContext, pageName,
          "read_guide_detail", String.valueOf(clickItem.id), "");
    }
  }

  /**
   * no record tip
   */
  private void showNoRecordTip() {
    DialogUtils.showDialog(mContext,
        getString(ArticleString.str_guide_no_record_yet),
        getString(ArticleString.confirm), null);
  }

  /**
   * 打开已下载指南的详情阅读
   *
   * @param item 指南列表项数据
   */
  private void openDetailPage(GuideItem item) {
    String filePath = FilePaths.getGuideJsonPath(item.id);
    File file = new File(filePath);
    // The cache can list an id whose JSON file no longer exists; in that case a toast is shown and
    // no page opens.
    if (!file.exists()) {
      ToastUtil.showText(mContext, "未找到下载文件，请重新下载");
      return;
    }

    AnalyticsUtils.trackEventWithIds(this, pageName,
        "read_guide_detail", String.valueOf(item.id), item.title);
    startActivity(GuideDetailActivity.createIntent(mContext, item));
  }

  /**
   * 根据文件类型，处理下载动作
   *
   * @param item 指南列表项数据
   */
  private void dispatchByFileType(final GuideItem item) {
    // Online dispatch uses the item's own file type; a null type does nothing.
    GuideItem.FileType type = item.getFileType();
    if (type == null) return;
    switch (type) {
      case JSON:
        downloadJsonGuide(item);
        break;
      case PDF:
        Navigator.openPdfReader(this, 1001, item.id, item.title, !item.newSign,
            CommonApplication.MemberUtil.isPro());
        break;
      case OTHER:
      case NO_FILE:
        showNoRecordTip();
        break;
    }
  }

  /**
   * 新版Json本地文件统计结构格式的文件下载
   *
   * @param item 指南列表项数据
   */
  private void downloadJsonGuide(final GuideItem item) {
    // The click is logged before the request, so it is counted whether or not the download
    // succeeds.
    AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_download_guide", "" + item.id, "");
    addDisposable(ProDrugApi.getInstance().fetchGuideDownload(String.valueOf(item.id), new ResultCallback<CommonResults<CommonRstItem>>() {
      @Override public void onError(Throwable e) {
        Message msgObj = Message.obtain(handler);
        File file = new File(FilePaths.getGuideJsonPath(item.id));
        msgObj.what = MSG_DOWN_JSON_ERROR;
        // Any partial file left at the guide's path is deleted, so a later cached open cannot pick
        // up stale data.
        if (file.exists()) {
          file.delete();
        }
        handler.sendMessage(msgObj);
      }

      @Override public void onSuccess(CommonResults<CommonRstItem> data) {
        if (data == null) return;
        // An expired token is checked before the results and ends the download; the handler then
        // clears the session.
        if (data.tokenExpire()) {
          Message tokenExpiredMsg = Message.obtain(handler);
          tokenExpiredMsg.what = MSG_TOKEN_EXPIRED;
          handler.sendMessage(tokenExpiredMsg);
          return;
        }
        if (data.resultsValid()) {
          // Only the first result item is serialised and saved.
          String jsonString = new Gson().toJson(data.results.items.get(0));
          saveGuideFile(jsonString, item);
        } else if (data.errorCode != 0 && !TextUtils.isEmpty(data.message)) {
          Message failMsg = Message.obtain(handler);
          failMsg.what = MSG_DOWN_JSON_FAIL;
          failMsg.obj = data.message;
          handler.sendMessage(failMsg);
          return;
        }
      }
    }));
  }

  private void saveGuideFile(final String jsonString, final GuideItem item) {
    final String path = FilePaths.getGuideJsonPath(item.id);
    // The file is written on a new thread; its outcome comes back only through messages to the
    // handler.
    new Thread() {
      @Override public void run() {
        File file = new File(path);
        PrintWriter writer = null;
        try {
          if (!file.exists()) {
            file.createNewFile();
          }
          writer = new PrintWriter(path);
          // PrintWriter swallows write errors, so checkError after close turns any failure into an
          // IOException, which sends the failure path below.
          writer.println(jsonString);
          // 保存文件成功
          writer.close();
          if (writer.checkError()) {
            throw new IOException();
          }
          // The guide is marked downloaded only after a complete write, so isDownloaded and the
          // saved file stay in step.
          DataRepository.getInstance().setGuideDownloaded(item.id, true);

          // 通知阅读
          Message msgObj = Message.obtain(handler);
          msgObj.what = MSG_DOWN_SUCCESS;
          // The item travels with the message so the handler can open it through openLocalGuide,
          // which looks up the cached type.
          msgObj.obj = item;
          handler.sendMessage(msgObj);
        } catch (IOException e) {
          Message failMsg = Message.obtain(handler);
          failMsg.what = MSG_DOWN_JSON_FAIL;
          // An empty message makes the handler show the generic download-failure text.
          failMsg.obj = "";
          handler.sendMessage(failMsg);
          try {
            // The incomplete file is removed so the next attempt starts clean.
            if (file.exists()) {
              file.delete();
            }
          } finally {
            if (writer != null) {
              writer.close();
            }
          }
        } finally {
          if (writer != null) {
            writer.close();
          }
        }
      }
    }.start();
  }

  @Override protected void onStop() {
    super.onStop();
    // Stored guide favorites are synced each time the page stops, after toggles made while it was
    // visible.
    FavoriteManager.syncFavorites(this, 2, false);
  }

  @Override protected void onResume() {
    super.onResume();
    // A page view with this guide id is logged on every resume, not only on the first show.
    AnalyticsUtils.trackPageView(this, "show_guide-simple", "", String.valueOf(guideId), "");
  }

  /**
   * Static, and holds the activity only weakly, so queued messages do not keep a closed page
   * alive; messages that arrive after it is gone are dropped.
   */
  private static class GuideHandler extends Handler {
    private final WeakReference<SimpleGuideActivity> activityRef;

    GuideHandler(SimpleGuideActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override public void handleMessage(Message msgObj) {
      SimpleGuideActivity theActivity = activityRef.get();
      if (theActivity == null) return;
      switch (msgObj.what) {
        case MSG_DOWN_SUCCESS:
          if (msgObj.obj instanceof GuideItem) {
            theActivity.openLocalGuide((GuideItem) msgObj.obj);
          }
          break;
        case MSG_SHOW_TIP:
          // A non-String payload is ignored. A String payload is shown as is, or the fixed
          // daily-limit text is shown when it is empty.
          if (msgObj.obj instanceof String) {
            String message = (String) msgObj.obj;
            if (!TextUtils.isEmpty(message)) {
              ToastUtil.showText(theActivity, message);
            } else {
              ToastUtil.showText(theActivity, "查询次数超过每日限额");
            }
          }
          break;
        case MSG_DOWN_JSON_ERROR:
          ToastUtil.showToast(theActivity, ArticleString.server_error_try_later);
          break;
        case MSG_DOWN_JSON_FAIL:
          // Every sender sets obj to a String, so obj is not null here.
          String errorMsg = msgObj.obj.toString();
          if (!TextUtils.isEmpty(errorMsg)) {
            ToastUtil.showText(theActivity, errorMsg);
          } else {
            ToastUtil.showToast(theActivity, ArticleString.download_guide_fail);
          }
          break;
        case MSG_TOKEN_EXPIRED:
          ToastUtil.showToast(theActivity, ArticleString.error_7);
          // The session is cleared before the login page starts, so the user must sign in again
          // before the download can be retried.
          UserSession.getInstance(theActivity).clear();
          // 跳转到登录页
          SSOLoginActivity.start(theActivity);
          break;
      }
    }
  }
}
