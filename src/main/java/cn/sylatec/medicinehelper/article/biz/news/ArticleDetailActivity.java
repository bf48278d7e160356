/*
 * Shows one news article or drug-warning item in a WebView that loads a bundled article.html page
 * and serves that page's data requests through a JavaScript bridge. The intent extras choose the
 * article id, whether the comment-style bottom bar is shown, and which backend call fetches the
 * body. The page asks for data through JsBridgeHandler.handleCall, which runs network calls and
 * answers each request through its JsCallback. The replies also fill the shared fields (title,
 * description, url, qaTag) that sharing, favoriting and commenting read later. Favorite state is
 * stored locally in FavoriteManager and changes only after the server confirms.
 */
package cn.sylatec.medicinehelper.article.biz.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.share.ShareDispatcher;
import cn.sylatec.library.share.SharePlatform;
import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleColor;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleDrawable;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleId;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleLayout;
import cn.sylatec.medicinehelper.article.activity.AnswerGuideActivity;
import cn.sylatec.medicinehelper.article.activity.SwipeBackGuideActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.activity.ViewPictureActivity;
import cn.sylatec.medicinehelper.common.activity.WebActivity;
import cn.sylatec.medicinehelper.common.base.navigation.NavigationActivity;
import cn.sylatec.medicinehelper.common.dialog.AppCommentDialog;
import cn.sylatec.medicinehelper.common.dialog.ShareDialog;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.model.ArticleDetailRsp;
import cn.sylatec.medicinehelper.common.model.ArticleShareParams;
import cn.sylatec.medicinehelper.common.model.CommentRsp;
import cn.sylatec.medicinehelper.common.model.HttpStatus;
import cn.sylatec.medicinehelper.common.model.JsInvokeParam;
import cn.sylatec.medicinehelper.common.model.NewsWarningDetail;
import cn.sylatec.medicinehelper.common.model.ShareBean;
import cn.sylatec.medicinehelper.common.network.api.NewsService;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ScreenUtil;
import cn.sylatec.medicinehelper.common.util.TextHelper;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.util.UrlUtil;
import cn.sylatec.medicinehelper.common.webtool.CustomActionWebView;
import cn.sylatec.medicinehelper.common.webtool.js.JsBridge;
import cn.sylatec.medicinehelper.common.webtool.js.JsBridgeChromeClient;
import cn.sylatec.medicinehelper.common.webtool.js.JsCallback;
import cn.sylatec.medicinehelper.common.widgets.FakeProgressbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsBottomToolbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import com.alibaba.android.arouter.facade.annotation.Route;

/**
 * Registered with ARouter under this path, so other modules can open it by route as well as
 * through the createIntent helpers, which use the same extra keys that initFromIntent reads.
 */
@Route(path = "/article/news/articledetail")
public class ArticleDetailActivity extends NavigationActivity {

  private static final String TAG = ArticleDetailActivity.class.getSimpleName();
  private CustomActionWebView webView;
  /**
   * Holds -1 when the "id" extra is missing; loadArticleDetail checks for that value and shows an
   * error toast instead of making a request.
   */
  private int articleId;
  private String title;
  private String description;
  private String imageUrl;
  private String url;
  private boolean hasPpt;
  /**
   * Starts from the "qa_tag" extra but is overwritten by the server's QATag in
   * handleArticleResponse, so it can change after the layout is first built.
   */
  private boolean qaTag;
  private boolean fromWarning;
  private DrugsBottomToolbar bottomToolbar;
  private String source;
  private View noNetworkView;
  private FakeProgressbar progressBar;
  private EditText commentInput;
  /**
   * A single instance is reused for every share: updateShareParams fills its text fields after
   * each load, and shareArticle adds a fresh screenshot each time.
   */
  private ShareBean shareBean = new ShareBean();
  /**
   * Set by replyToComment and sent as the parent id by submitComment; both submit callbacks reset
   * it to "" so a later comment is not sent as a reply.
   */
  private String replyToId;
  /**
   * Cached by loadAds so that a later "clickAd" bridge call can open the same ad; it stays null
   * until the page asks for ads.
   */
  private AdvertisementBean advertisement;
  private ImageView favorButton;
  private ImageView shareButton;

  public static Intent createIntent(Context context, int id, String from) {
    Intent intent = new Intent(context, ArticleDetailActivity.class);
    intent.putExtra("id", id);
    intent.putExtra("from", from);
    return intent;
  }

  /**
   * Only this builder sets "qa_tag" and "from_warning"; createIntent leaves them out, so
   * initFromIntent reads them as false.
   */
  public static Intent createIntentWithFlags(Context context, int id, boolean qaTag,
      boolean fromWarning, String from) {
    Intent intent = new Intent(context, ArticleDetailActivity.class);
    intent.putExtra("id", id);
    intent.putExtra("qa_tag", qaTag);
    intent.putExtra("from_warning", fromWarning);
    intent.putExtra("from", from);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The order matters: qaTag must be read from the intent before initViews, because
    // initBottomBar chooses the layout from it, and webView must be found before initWebView
    // configures it.
    super.onCreate(savedInstanceState);
    setContentView(ArticleLayout.activity_article_detail);
    // Set here and again in initFromIntent, which switches it to the warning page name when
    // from_warning is true.
    pageName = "news_detail";
    initFromIntent();
    setupToolbar();
    initViews();
    initWebView();
    showGuideIfNeeded();
    progressBar.startFakeProgress();
  }

  /**
   * Shows at most one guide per launch: the swipe-back guide wins, and the answer guide is
   * considered only when it is not due and the page is in QA mode.
   */
  private void showGuideIfNeeded() {
    if (CacheUtil.shouldShowSwipeBackGuide()) {
      startActivity(new Intent(mContext, SwipeBackGuideActivity.class));
    } else if (qaTag && CacheUtil.shouldShowAnswerGuide()) {
      startActivity(new Intent(mContext, AnswerGuideActivity.class));
    }
  }

  private void initFromIntent() {
    if (getIntent() != null) {
      Intent intent = getIntent();
      articleId = intent.getIntExtra("id", -1);
      qaTag = intent.getBooleanExtra("qa_tag", false);
      source = intent.getStringExtra("from");
      fromWarning = intent.getBooleanExtra("from_warning", false);
      if (fromWarning) {
        pageName = "drug_warning_detail";
      } else {
        pageName = "news_detail";
      }
    }
  }

  private void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(ArticleId.toolbar);
    DrugsToolbarView toolbarView = new DrugsToolbarView(mContext);
    toolbarView.setTitle(getString(ArticleResources.ArticleString.str_article_detail));
    initToolbar(toolbar, toolbarView);
  }

  /**
   * Reads the local favorite flag to choose add or remove; the flag itself changes only in
   * handleFavorResponse after the server answers, so a failed request leaves the icon as it was.
   */
  private void toggleFavor() {
    if (FavoriteManager
        .isFavorite(mContext, 5, String.valueOf(articleId))) {
      removeFavor(articleId);
    } else {
      if (mContext != null) {
        AnalyticsUtils.trackEventWithIds(mContext, pageName, "info_favorite",
            String.valueOf(articleId),
            title);
      }
      addFavor(articleId);
    }
  }

  /**
   * Favorite state appears in one of two places: the top image button in QA mode, or the standard
   * bottom toolbar otherwise. The null checks cover calls that arrive before initBottomBar has
   * found the views.
   */
  private void updateFavorState(boolean favored) {
    if (qaTag) {
      if (favorButton != null) {
        favorButton.setImageResource(
            favored ? ArticleDrawable.top_collect_sel : ArticleDrawable.tool_collect);
      }
    } else {
      if (bottomToolbar != null) {
        bottomToolbar.setFavorState(favored);
      }
    }
  }

  /**
   * Passes the scale into the page's changeFontSize function; a scale of 1.2 produces the script
   * call changeFontSize(1.2).
   */
  @Override
  protected void onFontScaleChanged(float scale) {
    webView.loadUrl("javascript:changeFontSize(" + scale + ")");
  }

  @Override
  protected void initViews() {
    progressBar = (FakeProgressbar) findViewById(ArticleId.web_load_progress);
    webView = (CustomActionWebView) findViewById(ArticleId.wv_article);
    noNetworkView = findViewById(ArticleId.page_no_network);
    // The refresh button inside the no-network view reruns initWebView, which reapplies the
    // settings and reloads article.html from the start.
    View paperRefresh = noNetworkView.findViewById(ArticleId.net_work_refresh);
    paperRefresh.setVisibility(View.VISIBLE);
    paperRefresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        initWebView();
      }
    });
    // The base class setup runs after this activity's own views are found and before the bottom
    // bar, which depends on the favorite state and qaTag.
    super.initViews();
    initBottomBar();
  }

  /**
   * Can run twice: once from initViews and again from handleArticleResponse when the server's QA
   * flag differs from the intent's. Each run sets visibility and listeners again for the chosen
   * mode.
   */
  private void initBottomBar() {
    bottomToolbar = (DrugsBottomToolbar) findViewById(ArticleId.bottom_toolbar);
    ConstraintLayout qaBottomLayout = (ConstraintLayout) findViewById(
        ArticleId.cl_qa_bottom_toolbar);
    favorButton = (ImageView) findViewById(ArticleId.iv_favor_article);
    shareButton = (ImageView) findViewById(ArticleId.iv_share_article);
    //初始化底部视图
    if (qaTag) {
      // QA mode hides the standard toolbar and shows a fake input row. Tapping it opens the real
      // input layout, and a mask behind the input dismisses it when tapped.
      bottomToolbar.setVisibility(View.GONE);
      qaBottomLayout.setVisibility(View.VISIBLE);
      final View fakeInput = findViewById(ArticleId.ll_fake_input);
      final View inputLayout = findViewById(ArticleId.ll_input);
      commentInput = ((EditText) findViewById(ArticleId.et_input));
      final TextView sendButton = (TextView) findViewById(ArticleId.tv_send_comment);
      final View mask = findViewById(ArticleId.mask);
      fakeInput.setVisibility(View.VISIBLE);
      findViewById(ArticleId.tv_fake_input)
          .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              inputLayout.setVisibility(View.VISIBLE);
              showSoftKeyboard(commentInput);
              commentInput.requestFocus();
              commentInput.setFocusableInTouchMode(true);
              AnalyticsUtils.trackEvent(mContext, pageName, "click_info_input");
            }
          });

      favorButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          toggleFavor();
        }
      });
      shareButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          shareArticle(false);
        }
      });

      // The send button is never disabled; it only turns the accent color when the text is
      // non-empty and grey otherwise, and the click handler checks for empty input itself.
      commentInput.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
          if (!TextUtils.isEmpty(commentInput.getText().toString())) {
            sendButton.setTextColor(
                ContextCompat
                    .getColor(mContext, ArticleColor.colorAccent));
          } else {
            sendButton.setTextColor(
                ContextCompat
                    .getColor(mContext, ArticleColor.color_b3b3b3));
          }
        }
      });

      //设置软键盘发送按钮效果
      commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Some keyboards send an ENTER key event and others report IME_ACTION_DONE, so both
          // close the keyboard; neither submits the comment, which happens only through the send
          // button.
          if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            hideSoftKeyboard();
            return true;
          }
          return false;
        }
      });

      // The mask is shown only while the input has focus, so taps outside the input land on the
      // mask's click handler.
      commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            mask.setVisibility(View.VISIBLE);
          } else {
            mask.setVisibility(View.GONE);
          }
        }
      });

      sendButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (commentInput != null) {
            String content = commentInput.getText().toString();
            if (!TextUtils.isEmpty(content)) {
              // Submits first and then clears the field; submitComment receives the text as an
              // argument, so clearing the field here does not change what is sent.
              submitComment(content);
              hideSoftKeyboard();
              commentInput.setText("");
            } else {
              ToastUtil.showToast(mContext, "输入内容不能为空");
            }
          }
        }
      });

      mask.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          commentInput.clearFocus();
          mask.setVisibility(View.GONE);
          inputLayout.setVisibility(View.GONE);
          hideSoftKeyboard();
        }
      });
    } else {
      bottomToolbar.setVisibility(View.VISIBLE);
      qaBottomLayout.setVisibility(View.GONE);
      // In the style-2 toolbar, tab 2 toggles the favorite and tab 3 opens the share dialog; other
      // tab positions are ignored.
      bottomToolbar.setStyle(2);
      bottomToolbar.setDrugsBottomToolbarListener(new DrugsBottomToolbar.TabClickListener() {
        @Override
        public void onTabClick(int position) {
          if (position == 2) {
            toggleFavor();
          } else if (position == 3) {
            shareArticle(false);
          }
        }
      });
    }
    // Syncs the icon with the locally stored favorite flag each time the bar is built, using the
    // same key arguments as toggleFavor and handleFavorResponse.
    updateFavorState(
        FavoriteManager.isFavorite(mContext, 5, String.valueOf(articleId)));
  }

  private void initWebView() {
    webView.initWebSettings();
    List<String> actions = new ArrayList<>();
    actions.add("复制");
    actions.add("分享");
    actions.add("纠错");
    // These labels replace the default text-selection menu; the click listener below switches on
    // the same strings, so changing one list without the other leaves the item doing nothing.
    webView.setActionList(actions);
    webView.setWebChromeClient(new JsBridgeChromeClient());
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true on every path means the WebView itself never navigates: a link is either
        // handled by an in-app route or opened in a separate WebActivity with the app name as its
        // title.
        if (!UrlUtil.tryOpenInApp(ArticleDetailActivity.this, url)) {
          Intent intent = WebActivity.intentForPageType(mContext, -1);
          intent.putExtra("title", getString(ArticleResources.ArticleString.app_name));
          intent.putExtra("url", url);
          startActivity(intent);
        }
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressBar != null) {
          progressBar.finish();
        }
        if (view != null) {
          // The check runs 500 ms after load and is skipped if the activity is finishing. The
          // rating dialog appears only if it has never been shown and the stored open count is at
          // least 3, so a count of 2 shows nothing.
          view.postDelayed(new Runnable() {
            @Override
            public void run() {
              //页面加载完成
              if (!isFinishing()) {
                boolean show = CacheUtil.isCommentDialogShown(CommonApplication.appCommentKey);
                int times = CacheUtil.getOpenCount(CommonApplication.appCommentKey);
                if (!show && times >= 3) {
                  AppCommentDialog.show(getSupportFragmentManager());
                }
              }
            }
          }, 500);
        }
      }
    });
    // The bundled page calls native code through the name "AndroidJSBridger"; every call goes to
    // JsBridgeHandler.handleCall.
    webView.addJavascriptInterface(new JsBridgeHandler(webView), "AndroidJSBridger");
    webView.setCustomMenuClickListener(new CustomActionWebView.CustomMenuClickListener() {
      @Override
      public void onCustomMenuClick(String menu, String selectedText) {
        switch (menu) {
          case "复制":
            TextHelper.copyToClipboard(mContext, selectedText);
            AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_info_copy",
                String.valueOf(articleId), "");
            break;
          case "纠错":
            Navigator.openDrugCorrect(1, articleId, title, selectedText, "");
            AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_info_err_correct",
                String.valueOf(articleId), "");
            break;
          case "分享":
            // Sharing from selected text passes true, which shareArticle records as a "hold" share
            // rather than a "click".
            shareArticle(true);
            break;
        }
      }
    });
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
          String mimeType, long contentLength) {
        // Only PDF and APK downloads are handed to an ACTION_VIEW intent; downloads of any other
        // MIME type are ignored.
        if ("application/pdf".equals(mimeType) || "application/vnd.android.package-archive"
            .equals(mimeType)) {
          //资料型的链接 需要自己下载
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(url));
          startActivity(intent);
        }
      }
    });
    // Loads the local page that drives the data flow; after this the page's bridge calls
    // (pageInit, getServerData and the rest) fetch and display the content.
    JsBridgeConfig.loadUrl(this, webView, "article.html");
  }

  private void shareArticle(boolean isLong) {
    // The screenshot is taken when the dialog opens, so it shows the page as it looks at that
    // moment.
    shareBean.shareBitmap = ScreenUtil.captureScreen(this);
    shareBean.minProgramPath = "/pages/article-detail/article-detail?id=" + articleId;
    shareBean.minProgramTitle = title;
    ShareDialog shareDialog = ShareDialog.newInstance(1, shareBean);
    shareDialog.setChannelClickListener(new ShareDialog.OnChannelClickListener() {
      @Override
      public void onClickChannel(int platform) {
        Map<String, Object> map = new HashMap<>();
        map.put("channel", platform);
        // Location "1" marks shares started from this dialog; shareByChannel uses "2" for shares
        // the page starts, so the two paths can be told apart in analytics.
        map.put("location", "1");
        AnalyticsUtils.trackEventFull(mContext, pageName, "info_share", String.valueOf(articleId), title, isLong ? "hold" : "click", map);
      }
    });
    FragmentUtils.addDialogFragment(this, shareDialog, TAG);
  }

  /**
   * Responds to the page only when an ad is available, as {"ads":[{"img":materialSrc}]}. With no
   * ad, the callback never gets a reply.
   */
  private void loadAds(JsCallback jsCallback) {
    advertisement = AdManager.getAd(mContext, "16692");
    if (advertisement != null) {
      String realPicUrl = advertisement.getMaterial_src();
      JsonObject ret = new JsonObject();
      JsonArray arr = new JsonArray();
      JsonObject data1 = new JsonObject();
      data1.addProperty("img", realPicUrl);
      arr.add(data1);
      ret.add("ads", arr);
      jsCallback.respond(ret.toString());
    }
  }

  //广告点击时候跳转web
  private void onAdClick() {
    // Does nothing when no ad has been loaded; otherwise it reports the open through AdManager and
    // opens a WebActivity built from the ad's link parameters, name and bio.
    if (advertisement != null) {
      String adIdParams = AdManager.getLinkParam(advertisement.getMaterial_url());
      AdManager.openMaterial(mContext, advertisement);
      startActivity(WebActivity
          .intentForAdShare(mContext, adIdParams, advertisement.getMaterial_name(),
              advertisement.getBio()));
    }
  }

  /**
   * fromWarning picks the endpoint: warnings use the guide API and are reshaped so the page
   * receives the same response format as for articles.
   */
  private void loadArticleDetail(JsCallback jsCallback) {
    if (articleId != -1) {
      if (!fromWarning) {
        loadArticle(String.valueOf(articleId), jsCallback);
      } else {
        loadNewsWarning(String.valueOf(articleId), jsCallback);
      }
    } else {
      ToastUtil.showToast(this, "^_^出错了^_^");
    }
  }

  private void loadArticle(String id, final JsCallback jsCallback) {
    addDisposable(NewsService.getInstance().getArticleDetail(CommonApplication.channel, id, getNewsSourceCode(),
        new ResultCallback<JsonObject>() {
          @Override
          public void onError(Throwable e) {
            jsCallback.respond(jsCallback.buildResponse(""));
          }

          @Override
          public void onSuccess(JsonObject ret) {
            handleArticleResponse(ret, jsCallback);
            // The "more" icon is set only after a successful load, so the options menu opened from
            // RIGHT_IMAGE_1 is available only once content exists.
            updateToolbarIcon();
          }
        }));
  }

  /**
   * Sends the raw JSON to the page first and then parses the same JSON into fields. A Gson syntax
   * error leaves the previous fields in place without affecting what the page received.
   */
  private void handleArticleResponse(JsonObject ret, JsCallback jsCallback) {
    if (ret != null) {
      //JS返回值
      try {
        JSONObject result = new JSONObject(ret.toString());
        jsCallback.respond(jsCallback.buildResponse(result));
      } catch (JSONException ignored) {
        jsCallback.respond(jsCallback.buildResponse(""));
      }
      //业务逻辑
      try {
        ArticleDetailRsp response = new Gson().fromJson(ret, ArticleDetailRsp.class);
        if (response != null && response.message != null) {
          ArticleDetailRsp.Message msg = response.message;
          // qaSame is computed before qaTag is overwritten, so the bottom bar is rebuilt only when
          // the server's flag differs from the current one, for example when the intent said false
          // and the server says true.
          boolean qaSame = qaTag == msg.QATag;
          qaTag = msg.QATag;
          hasPpt = msg.ppt;
          title = msg.title;
          description = msg.description;
          url = msg.url;
          imageUrl = msg.titleImg;
          if (!qaSame) {
            initBottomBar();
          }
          // Runs after every successful parse so that shares, and comments that need a non-empty
          // title, use the loaded data.
          updateShareParams();
        }
      } catch (JsonSyntaxException ignored) {
      }
    }
  }

  private void updateToolbarIcon() {
    mDrugsToolbarView.setToolbarIcon(ArticleDrawable.icon_more);
  }

  @Override
  public void onToolbarClick(DrugsToolbarView.ToolbarTarget toolbarTarget) {
    super.onToolbarClick(toolbarTarget);
    if (toolbarTarget == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
      showOptionMenu();
    }
  }

  /**
   * Maps the "from" extra to the source code sent with the article request. For example,
   * "home_news" and "news_list" give "1", "push_news" gives "2", and a null source is treated as
   * "" and falls to the default "1", as do "topic_list" and any unknown value.
   */
  private String getNewsSourceCode() {
    String code;
    switch (source == null ? "" : source) {
      case "push_news":
        code = String.valueOf(2);
        break;
      case "news_list":
      case "home_news":
        code = String.valueOf(1);
        break;
      case "new_search":
        code = String.valueOf(3);
        break;
      case "link_news":
      case "export_news":
        code = String.valueOf(4);
        break;
      case "task_center":
        code = String.valueOf(6);
        break;
      case "msg_center":
        code = String.valueOf(7);
        break;
      case "drug_related":
        code = String.valueOf(8);
        break;
      case "news_favor":
        code = String.valueOf(5);
        break;
      case "topic_list":
      default:
        code = String.valueOf(1);
        break;
    }
    return code;
  }

  private void loadNewsWarning(final String id, final JsCallback jsCallback) {
    addDisposable(SubjectGuideApi.getInstance().fetchGuideRaw(id, new ResultCallback<JsonObject>() {
      @Override
      public void onError(Throwable e) {
        jsCallback.respond(jsCallback.buildResponse(""));
      }

      @Override
      public void onSuccess(JsonObject ret) {
        handleWarningResponse(ret, id, jsCallback);
        updateToolbarIcon();
      }
    }));
  }

  /**
   * Copies the warning's title, description and data into a new ArticleDetailRsp with success true
   * and the numeric id, so the page renders a warning like an article. Any Gson or number-parse
   * error leaves drugsResponse null, and the page gets an empty reply.
   */
  private void handleWarningResponse(JsonObject ret, String id, JsCallback jsCallback) {
    ArticleDetailRsp drugsResponse = null;
    try {
      NewsWarningDetail detail = new Gson().fromJson(ret, NewsWarningDetail.class);
      if (detail != null) {
        title = detail.title;
        description = detail.description;
        // Share fields are refreshed before the reshaped response is built; with fromWarning set,
        // updateShareParams also builds the share URL from a string resource and the article id.
        updateShareParams();
        drugsResponse = new ArticleDetailRsp();
        drugsResponse.success = true;
        drugsResponse.message.id = Integer.parseInt(id);
        drugsResponse.message.title = detail.title;
        drugsResponse.message.description = detail.description;
        drugsResponse.message.body = detail.data;
      }
    } catch (JsonSyntaxException | NumberFormatException ignored) {
    }
    String json;
    if (drugsResponse != null) {
      json = new Gson().toJson(drugsResponse);
      try {
        JSONObject result = new JSONObject(json);
        jsCallback.respond(jsCallback.buildResponse(result));
      } catch (JSONException ignored) {
        jsCallback.respond(jsCallback.buildResponse(""));
      }
    } else {
      jsCallback.respond(jsCallback.buildResponse(""));
    }
  }

  /**
   * Paging assumes 10 comments per page, matching the "10" page size in loadComments. Page "3"
   * with total 25 gives (3-1)*10=20, which is below 25, so the data is sent; page "4" gives 30 >=
   * 25, so the page gets an empty reply. Page 0 or below always sends the data.
   */
  private void handleCommentListResponse(JsonObject ret, JsCallback jsCallback, String page) {
    int total = 0;
    if (ret != null) {
      CommentRsp rsp = new Gson().fromJson(ret, CommentRsp.class);
      if (rsp != null && rsp.message != null) {
        total = rsp.message.total;
      }
      // A null response sends nothing to the page at all; only a non-null response reaches the
      // paging check.
      if (jsCallback != null) {
        try {
          int pageIndex = Integer.parseInt(page);
          boolean hasNoData = pageIndex > 0 && (pageIndex - 1) * 10 >= total;
          if (!hasNoData) {
            JSONObject commentRet = new JSONObject(ret.toString());
            jsCallback.respond(jsCallback.buildResponse(commentRet));
          } else {
            jsCallback.respond(jsCallback.buildResponse(""));
          }
        } catch (JSONException | JsonSyntaxException ignore) {
          jsCallback.respond(jsCallback.buildResponse(""));
        }
      }
    }
  }

  /**
   * Both favorite calls pass fixed literal arguments to the service, and both hand the outcome to
   * handleFavorResponse with the direction they attempted.
   */
  private void addFavor(final int newsId) {
    addDisposable(NewsService.getInstance()
        .likeArticle("2013", String.valueOf(newsId), "1", "4", CommonApplication.channel, "1",
            new ResultCallback<JsonObject>() {
              @Override
              public void onError(Throwable e) {
                ToastUtil.showRequestFailed(mContext);
              }

              @Override
              public void onSuccess(JsonObject ret) {
                handleFavorResponse(newsId, true, ret);
              }
            }));
  }

  private void removeFavor(final int newsId) {
    addDisposable(NewsService.getInstance()
        .unlikeArticle(CommonApplication.channel, String.valueOf(newsId), "4", "1", "1",
            new ResultCallback<JsonObject>() {
              @Override
              public void onError(Throwable e) {
                ToastUtil.showRequestFailed(mContext);
              }

              @Override
              public void onSuccess(JsonObject ret) {
                handleFavorResponse(newsId, false, ret);
              }
            }));
  }

  /**
   * Converts the response to HttpStatus by writing it back out to JSON text and parsing it again.
   * A null body or a null parse result returns without a toast, while a syntax error shows a
   * generic failure toast.
   */
  private void handleFavorResponse(int newsId, boolean favored, JsonObject ret) {
    HttpStatus response = null;
    if (ret != null) {
      try {
        String result = new Gson().toJson(ret);
        response = new Gson().fromJson(result, HttpStatus.class);
      } catch (JsonSyntaxException ignore) {
        ToastUtil.showToast(mContext, "操作失败，稍后重试");
        return;
      }
    }
    if (response == null) {
      return;
    }
    // A success or the 10030 status toggles the local flag and sets the icon to the attempted
    // state. Because the local flag is toggled rather than set, it stays in step only if it
    // matched the server before the request.
    if (response.isSuccess() || response.status == 10030) {
      //收藏成功或者已收藏
      FavoriteManager.toggleFavorite(mContext, 5, String.valueOf(newsId));
      updateFavorState(favored);
    } else if (response.status == 7
        || response.status == 10000 || response.status == 10002) {
      //需要重新登录
      ToastUtil.showToastRes(mContext, ArticleResources.ArticleString.error_7);
      // Clears the stored session before opening the login screen, so the user is signed out here
      // rather than kept with an expired session.
      UserSession.getInstance(mContext.getApplicationContext()).clear();
      SSOLoginActivity.start(mContext);
    } else {
      //对收藏和取消收藏文字分别显示
      if (favored) {
        ToastUtil.showToastRes(mContext, ArticleResources.ArticleString.add_favorite_fail);
      } else {
        ToastUtil.showToastRes(mContext, ArticleResources.ArticleString.delete_favorite_fail);
      }
    }
  }

  /**
   * Each share field falls back to a string resource when the loaded value is empty; the image URL
   * falls back to the app icon resource string.
   */
  public void updateShareParams() {
    shareBean.id = String.valueOf(articleId);
    shareBean.title =
        !TextUtils.isEmpty(title) ? title :
            getString(ArticleResources.ArticleString.share_app_title);
    shareBean.description =
        !TextUtils.isEmpty(description) ? description :
            getString(ArticleResources.ArticleString.share_app_content);
    shareBean.imageUrl = !TextUtils.isEmpty(imageUrl) ? imageUrl :
        getString(ArticleResources.ArticleString.drugs_app_icon);
    // For warnings the share URL always comes from the web_info_url resource formatted with
    // articleId, replacing any earlier value in url.
    if (fromWarning) {
      url = getString(ArticleResources.ArticleString.web_info_url, articleId);
    }
    shareBean.shareUrl = !TextUtils.isEmpty(url) ? url : "";
    // The marker is appended only to a non-empty URL, so a URL "u" becomes "u?app=drugs" while a
    // missing URL stays "". The text-share content below then contains that same URL.
    if (!TextUtils.isEmpty(shareBean.shareUrl)) {
      shareBean.shareUrl += "?app=drugs";
    }
    final String shareAt = getString(ArticleResources.ArticleString.share_at);
    shareBean.weiboContent = shareBean.title + "  " + shareBean.description + "  "
        + shareBean.shareUrl + " " + shareAt;
    shareBean.shareIconId = ArticleDrawable.icon_120;
    shareBean.shareAppName = getString(ArticleResources.ArticleString.app_name);
    shareBean.shareAppSiteUrl = getString(ArticleResources.ArticleString.app_site_url);

    shareBean.minProgram = true;
  }

  /**
   * Handles shares that the page starts through setShareConfig. An empty URL from the page falls
   * back to the URL built by updateShareParams.
   */
  private void shareByChannel(ArticleShareParams shareParams) {
    String channelId = "";
    if (TextUtils.isEmpty(shareParams.url)) {
      shareParams.url = shareBean.shareUrl;
    }
    ShareDispatcher shareDispatcher;
    // The page's type numbers map to different analytics channel ids: 1 to "2", 2 to "4", 3 to
    // "5", 5 to "3" and 4 to "1". Any other type shares nothing, but it is still tracked with an
    // empty channel.
    switch (shareParams.type) {
      case 1:
        channelId = "2";
        shareDispatcher = new ShareDispatcher(this);
        shareDispatcher.setPlatform(SharePlatform.SINAWEIBO)
            .share(shareParams.title + "  " + shareParams.description + "  "
                + shareParams.url + " " + getString(ArticleResources.ArticleString.share_at));
        break;
      case 2:
        channelId = "4";
        shareDispatcher = new ShareDispatcher(this);
        shareDispatcher.setPlatform(SharePlatform.QQ).
            shareLink(shareParams.title, shareParams.description, shareParams.url,
                shareParams.thumbnail);
        break;
      case 3:
        channelId = "5";
        shareDispatcher = new ShareDispatcher(this);
        shareDispatcher.setPlatform(SharePlatform.QZONE).
            shareLink(shareParams.title, shareParams.description, shareParams.url,
                shareParams.thumbnail);
        break;
      case 5:
        channelId = "3";
        shareDispatcher = new ShareDispatcher(this);
        shareDispatcher.setPlatform(SharePlatform.WECHATMOMENT).
            shareLink(shareParams.title, shareParams.description, shareParams.url,
                !TextUtils.isEmpty(shareParams.thumbnail) ? shareParams.thumbnail : shareBean.imageUrl);
        break;
      case 4: {
        channelId = "1";
        // Type 4 does not use the page's thumbnail; it takes a screenshot and shares a
        // mini-program page built from the same path format that shareArticle uses.
        Bitmap bitmap = ScreenUtil.captureScreen(this);
        String path = "/pages/article-detail/article-detail?id=" + articleId;
        shareDispatcher = new ShareDispatcher(this);
        shareDispatcher.setPlatform(SharePlatform.WECHAT).
            shareWebpage(shareParams.url, "YOUR_MINI_PROGRAM_ID", path, shareParams.title, "用药助手", bitmap);
        break;
      }
    }
    Map<String, Object> map = new HashMap<>();
    map.put("channel", channelId);
    map.put("location", "2");
    AnalyticsUtils.trackEventWithIdsAndExtra(mContext, pageName, "info_share", String.valueOf(articleId), title, map);
  }

  /**
   * Reached from the "refComment" bridge call; the view changes are posted with runOnUiThread so
   * they run on the main thread. The value passed in becomes the parent id of the next submitted
   * comment.
   */
  private void replyToComment(int position, final String user) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        replyToId = String.valueOf(position);
        findViewById(ArticleId.ll_input).setVisibility(View.VISIBLE);
        commentInput.requestFocus();
        commentInput.setFocusableInTouchMode(true);
        commentInput.setHint("回复@" + user + " ");
        showSoftKeyboard(commentInput);
      }
    });
  }

  /**
   * Comments are keyed by "dxy_article_" plus the id and fetched 10 at a time;
   * handleCommentListResponse relies on the same page size for its end-of-list check.
   */
  private void loadComments(JsCallback jsCallback, final String page) {
    addDisposable(NewsService.getInstance()
        .listMarkedComments("dxy_article_" + articleId, page, "10",
            new ResultCallback<JsonObject>() {
              @Override
              public void onError(Throwable e) {
                jsCallback.respond(jsCallback.buildResponse(""));
              }

              @Override
              public void onSuccess(JsonObject ret) {
                handleCommentListResponse(ret, jsCallback, page);
              }
            }));
  }

  private void submitComment(final String content) {
    // Needs a loaded title, which is also sent as the news title; before the article has loaded,
    // the user gets a "please wait" toast and nothing is sent.
    if (!TextUtils.isEmpty(title)) {
      String newsTitle = title;
      String parentId = TextUtils.isEmpty(replyToId) ? "" : replyToId;
      addDisposable(NewsService.getInstance()
          .submitComment("dxy_article_" + articleId,
              "drugs01",
              TextUtils.isEmpty(CommonApplication.channel) ? "" : CommonApplication.channel,
              newsTitle, parentId, content, new ResultCallback<JsonObject>() {
            @Override
            public void onError(Throwable e) {
              replyToId = "";
              ToastUtil.showToast(mContext, "提交评论失败");
            }

            @Override
            public void onSuccess(JsonObject ret) {
              replyToId = "";
              ToastUtil.showToastLong(mContext, "评论将择优筛选后显示在精彩评论中");
              // On success the input is cleared and the layout returns to the fake input row, the
              // same state the mask tap restores.
              commentInput.getText().clear();
              findViewById(ArticleId.ll_fake_input).setVisibility(View.VISIBLE);
              findViewById(ArticleId.ll_input).setVisibility(View.GONE);
            }
          }));
    } else {
      ToastUtil.showToast(mContext, "请稍后");
    }
  }

  /**
   * One callback serves both votes: upvote picks the dig endpoint and false picks bury, and the
   * page gets the server JSON or an empty reply on any failure.
   */
  private void voteComment(final JsCallback jsCallback, String id, boolean upvote) {
    ResultCallback<JsonObject> resultCallback = new ResultCallback<JsonObject>() {
      @Override
      public void onError(Throwable e) {
        jsCallback.respond(jsCallback.buildResponse(""));
        ToastUtil.showToast(mContext, "网络错误，请连接后重试");
      }

      @Override
      public void onSuccess(JsonObject ret) {
        if (ret != null) {
          try {
            JSONObject upvoteRet = new JSONObject(ret.toString());
            jsCallback.respond(jsCallback.buildResponse(upvoteRet));
          } catch (JSONException ignore) {
            jsCallback.respond(jsCallback.buildResponse(""));
          }
        } else {
          jsCallback.respond(jsCallback.buildResponse(""));
        }
      }
    };
    if (upvote) {
      addDisposable(NewsService.getInstance().digComment(id, resultCallback));
    } else {
      addDisposable(NewsService.getInstance().buryComment(id, resultCallback));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (webView != null) {
      // Closes any open text-selection action mode so the custom copy/share/correct menu does not
      // stay on screen after the activity is left.
      webView.finishActionMode();
    }
  }

  private class JsBridgeHandler extends JsBridge {

    JsBridgeHandler(WebView webView) {
      super(webView);
    }

    /**
     * Parses the optional params into JsInvokeParam once; an empty string or malformed JSON gives
     * null, and each case that needs params checks for that null before using them.
     */
    @Override
    public void handleCall(final JsCallback jsCallback) {
      String api = jsCallback.getUrl();
      String param = jsCallback.getStrParams();
      JsInvokeParam invokeParam;
      try {
        invokeParam = TextUtils.isEmpty(param) ? null :
            new Gson().fromJson(param, JsInvokeParam.class);
      } catch (JsonSyntaxException ex) {
        invokeParam = null;
      }
      switch (jsCallback.getMethod()) {
        // Answers synchronously with the article id, the saved font scale and an installedApps
        // object whose two flags are always true.
        case "pageInit": {
          JSONObject initParams = new JSONObject();
          try {
            initParams.put("id", articleId);
            initParams.put("fontScale", CacheUtil.getFontScale());
            JSONObject installedApps = new JSONObject();
            installedApps.put("hasWechat", true);
            installedApps.put("hasWeibo", true);
            initParams.put("installedApps", installedApps);
          } catch (JSONException ignored) {
          }
          jsCallback.respond(initParams);
          break;
        }
        case "getServerData": //设置数据同步
          // Only the view visibility is posted to the UI thread; the request routing below runs on
          // the calling thread and proceeds whether or not a network is available.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (!NetworkUtils.isNetworkAvailable(ArticleDetailActivity.this)) {
                noNetworkView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.INVISIBLE);
              } else {
                noNetworkView.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
              }
            }
          });
          if (!TextUtils.isEmpty(api)) {
            // The article request must match this endpoint string exactly, while the comment
            // routes match by substring, so extra query text works for comments but not for the
            // article.
            if (TextUtils.equals(api, "http://www.article-service.example/webservices/article")) {
              //获取文章详情
              loadArticleDetail(jsCallback);
            } else if (api.contains("webservices/comment/list/mark")) {
              //评论列表
              if (invokeParam != null) {
                // The page number comes from params.pge and goes to loadComments as a string,
                // which is then parsed again for the paging check.
                int page = invokeParam.params.pge;
                loadComments(jsCallback, String.valueOf(page));
              }
            } else if (api.contains("webservices/comment/dig")) {
              // Votes are sent only for a positive comment id; with a missing or zero id the page
              // gets no reply.
              if (invokeParam != null && invokeParam.params != null
                  && invokeParam.params.id > 0) {
                String commentId = String.valueOf(invokeParam.params.id);
                //评论点赞
                voteComment(jsCallback, commentId, true);
              }
            } else if (api.contains("webservices/comment/bury")) {
              if (invokeParam != null && invokeParam.params != null
                  && invokeParam.params.id > 0) {
                String commentId = String.valueOf(invokeParam.params.id);
                //评论点踩
                voteComment(jsCallback, commentId, false);
              }
            }
          }
          break;
        case "refComment": //评论回复
          // The page supplies the target comment's id and username, which become the reply parent
          // and the "@user" hint.
          if (invokeParam != null) {
            int id = invokeParam.id;
            String name = invokeParam.username;
            replyToComment(id, name);
          }
          break;
        case "getAds": //推广信息
          loadAds(jsCallback);
          break;
        case "clickAd": //广告点击
          // Does not reply to the page; it only acts if getAds has already cached an
          // advertisement.
          onAdClick();
          break;
        case "openGallery":
          if (invokeParam != null && invokeParam.imgUrls != null
              && !invokeParam.imgUrls.isEmpty()) {
            startActivity(
                ViewPictureActivity.newIntent(mContext, invokeParam.imgUrls, invokeParam.imgIndex,
                    3));
          }
          break;
        case "setShareConfig":
          // Unlike the other cases, this parses the raw param string directly into
          // ArticleShareParams instead of using invokeParam.
          ArticleShareParams shareParams = new Gson().fromJson(param, ArticleShareParams.class);
          if (shareParams != null) {
            shareByChannel(shareParams);
          }
          break;
      }
    }
  }
}
