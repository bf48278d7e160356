/*
 * Hosts an article or drug-warning detail page: a bundled HTML template in a JsWebView asks native
 * code for data through ArticleJsHandler, which dispatches on the method name and answers each
 * JsInvokeRequest with a wrapped JSON result or an empty one. onCreate reads the intent extras
 * first, so articleId, qaTag, fromWarning and from are set before the toolbar, input bar and web
 * view are built. The article response then replaces qaTag, ppt and the share fields, rebuilds the
 * comment bar if the comment flag changed, and feeds buildShareBean, whose result the share button
 * uses. Toolbar actions cover favorites, sharing and font size, and a rating prompt appears on
 * resume once the current version has been opened often enough.
 */
package cn.sylatec.medicinehelper.biz.news;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.library.share.ShareManager;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.activity.SwipeBackGuideActivity;
import cn.sylatec.medicinehelper.activity.ViewPictureActivity;
import cn.sylatec.medicinehelper.activity.WebActivity;
import cn.sylatec.medicinehelper.api.ApiClient;
import cn.sylatec.medicinehelper.api.ApiClient2;
import cn.sylatec.medicinehelper.biz.user.FeedbackActivity;
import cn.sylatec.medicinehelper.dialog.FontChangeDialogFragment;
import cn.sylatec.medicinehelper.dialog.ShareFragment;
import cn.sylatec.medicinehelper.event.CloseEvent;
import cn.sylatec.medicinehelper.model.ArticleDetailRsp;
import cn.sylatec.medicinehelper.model.CommentRsp;
import cn.sylatec.medicinehelper.model.HttpStatus;
import cn.sylatec.medicinehelper.model.JsInvokeParam;
import cn.sylatec.medicinehelper.model.NewsWarningDetail;
import cn.sylatec.medicinehelper.model.ShareBean;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.DensityUtil;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.IntentUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.webtool.js.JsBridgeHandler;
import cn.sylatec.medicinehelper.webtool.js.JsChromeClient;
import cn.sylatec.medicinehelper.webtool.js.JsInvokeRequest;
import cn.sylatec.medicinehelper.webtool.js.JsWebView;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

/**
 * 资讯详情
 * TODO 复用
 */
public class ArticleDetailActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Simple class name, used as the fragment tag when the share sheet is shown.
     */
    private static final String TAG = ArticleDetailActivity.class.getSimpleName();

    // intent params
    private int articleId;
    /**
     * Whether the article has a comment section. It starts from the intent extra and is replaced
     * by the server's QATag once the article loads; it decides the bottom input bar, the toolbar
     * comment counter and whether comment totals are fetched.
     */
    private boolean qaTag;
    /**
     * Read from the intent. When true, the page loads a drug-warning detail instead of an article,
     * uses a different page name for analytics and builds its share link from a string resource.
     */
    private boolean fromWarning;
    /**
     * Entry-point label from the intent. It is mapped to a referrer code in putReferrer and
     * checked on back press to post a CloseEvent for the home-news entry.
     */
    private String from;

    /**
     * Copied from the article response and read only in showCommentCount.
     */
    private boolean ppt;
    // for share
    private String title;
    /**
     * Together with title above, these hold share text taken from the article or warning response;
     * buildShareBean swaps empty values for app strings.
     */
    private String description;
    /**
     * Replaced in buildShareBean by a string-resource URL formatted with articleId whenever
     * fromWarning is set.
     */
    private String url;
    private String titleImg;
    /**
     * Null until a response has been handled; the share button passes whatever value is current to
     * ShareFragment.
     */
    private ShareBean shareBean;

    // ad
    private AdvertisementBean adBean;

    /**
     * Found in initWebView before setupWebView configures it; the font listener and the JS handler
     * both drive this view.
     */
    private JsWebView webView;
    // views
    private EditText commentInput;
    /**
     * Hidden until the input is tapped or edited. It is disabled while a comment post is in flight
     * and re-enabled in both postComment callbacks.
     */
    private TextView sendButton;
    // others
    private String commentContent;
    /**
     * Id of the comment being replied to. It is set by the page's refComment call and sent as cid,
     * then cleared to an empty string after each post attempt, success or failure, so the next
     * comment is top-level unless a new reply is chosen.
     */
    private String replyCid;

    /**
     * Kept so that a second tap does not stack a new dialog while one is still showing; see
     * showFontDialog.
     */
    private FontChangeDialogFragment fontDialog;
    /**
     * Saves the chosen size index, then tells the page to rescale through its changeFontSize JS
     * function. Indexes 0 to 3 map to 0.875, 1, 1.125 and 1.25; picking 2, for example, runs
     * changeFontSize(1.125). Any other index keeps the scale at 1.
     */
    private FontChangeDialogFragment.FontSizeListener fontSizeListener = new FontChangeDialogFragment.FontSizeListener() {
        @Override
        public void onFontSizeChanged(int textSize) {
            MyApplication.prefs.setFontSize(textSize);
            float fontScale = 1f;
            switch (textSize) {
                case 0: fontScale = 0.875f; break;
                case 1: break;
                case 2: fontScale = 1.125f; break;
                case 3: fontScale = 1.25f; break;
            }
            webView.loadUrl("javascript:changeFontSize(" + fontScale + ")");
        }
    };

    /**
     * Minimal launch intent. qa_tag and from_warning are left unset, so parseIntent reads false
     * for both.
     */
    public static Intent newIntent(Context context, int articleId, String from) {
        Intent intent = new Intent(context, ArticleDetailActivity.class);
        intent.putExtra("id", articleId);
        intent.putExtra("from", from);
        return intent;
    }

    /**
     * Full launch intent. qaTag only sets the initial comment-bar state, because the article
     * response later overrides it.
     */
    public static Intent newIntent(Context context, int articleId, boolean qaTag, boolean fromWarning, String from) {
        Intent intent = new Intent(context, ArticleDetailActivity.class);
        intent.putExtra("id", articleId);
        intent.putExtra("qa_tag", qaTag);
        intent.putExtra("from_warning", fromWarning);
        intent.putExtra("from", from);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        pageName = "news_detail";
        ShareManager.getInstance().init(this);
        // Extras must be read before the toolbar and web view are built, since both read
        // articleId, qaTag and from.
        parseIntent(getIntent());
        initToolbar();
        // initWebView only finds the view and builds the input bar; setupWebView then wires the
        // clients and loads the template, which triggers the JS calls handled in ArticleJsHandler.
        initWebView();
        setupWebView();
        // The swipe-back guide is launched on top of this page whenever preferences ask for it.
        if (MyApplication.prefs.shouldShowSwipeGuide()) {
            startActivity(new Intent(context, SwipeBackGuideActivity.class));
        }
    }

    private void parseIntent(Intent intent) {
        // A missing id yields -1, which loadArticle treats as an error: it shows a toast instead
        // of fetching.
        articleId = intent.getIntExtra("id", -1);
        qaTag = intent.getBooleanExtra("qa_tag", false);
        from = intent.getStringExtra("from");
        // chg_stt_clr is only read here; neither newIntent sets it.
        boolean changeColor = intent.getBooleanExtra("chg_stt_clr", false);
        if (changeColor) {
            this.changeStatusBarColor();
        }
        fromWarning = intent.getBooleanExtra("from_warning", false);
        // The page name chosen here replaces the one set in onCreate and tags every analytics
        // event sent from this page.
        if (fromWarning) {
            pageName = "drug_warning_detail";
        } else {
            pageName = "news_detail";
        }
    }

    private void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Toolbar button callbacks are overridden inline and route to this activity's favorite,
        // share and font-size actions. The comment button callback is empty.
        toolbarHelper = new ToolbarHelper(this, 12) {
            @Override
            protected void onBackClick() {
                // 从首页进入时关闭清除
                if ("home_news".equals(from)) {
                    // Only the home-news entry posts a CloseEvent before the page finishes.
                    CloseEvent closeEvent = new CloseEvent();
                    EventBus.getDefault().post(closeEvent);
                }
                ArticleDetailActivity.this.beforeFinish();
                ArticleDetailActivity.this.finish();
            }

            @Override
            protected void onCommentClick() {}

            @Override
            protected void onFavoriteClick() {
                // Toggle driven by the local favorite cache. The icon changes only after the
                // server call succeeds, inside handleFavoriteResult.
                if (FavoriteUtil.isFavorite(context, 5, String.valueOf(articleId))) {
                    removeFavorite(articleId);
                } else {
                    // Only adding a favorite is tracked for analytics; removing is not.
                    if (context != null) {
                        Analytics.trackEvent(context, pageName, "info_favorite", String.valueOf(articleId), title);
                    }
                    addFavorite(articleId);
                }
            }

            @Override
            protected void onShareClick() {
                // shareBean may still be null here if no article response has arrived yet.
                Analytics.trackEvent(context, pageName, "info_share", String.valueOf(articleId), title);
                ShareFragment shareFragment = ShareFragment.newInstance(1, shareBean);
                FragmentUtil.show(ArticleDetailActivity.this, shareFragment, TAG);
            }

            @Override
            protected void onTextSizeClick() {
                showFontDialog();
            }
        };
        // Text-size and comment controls start hidden; updateToolbarVisibility, the warning
        // handler or showCommentCount reveal the right one after a response.
        toolbarHelper.setViewVisibility(R.id.iv_text_size, View.GONE);
        toolbarHelper.setViewVisibility(R.id.ll_comments, View.GONE);
        // The initial icon state comes from the local favorite cache, using the same check as
        // updateFavorIcon.
        if (FavoriteUtil.isFavorite(this, 5, String.valueOf(articleId))) {
            toolbarHelper.setFavorIconImageRes(R.drawable.top_collect_sel);
        } else {
            toolbarHelper.setFavorIconImageRes(R.drawable.top_collect);
        }
        super.setupToolbar(toolbar, toolbarHelper);
    }

    private void initWebView() {
        webView = (JsWebView) findViewById(R.id.wv_article);
        initInputViews();
        // The rating prompt starts hidden; onResume may show it.
        findViewById(R.id.ll_like_app).setVisibility(View.GONE);
    }

    /**
     * Can run twice: once from onCreate and again from handleArticleResponse when the server's
     * comment flag differs from the current one. Each run resets the send button, padding and
     * listeners.
     */
    private void initInputViews() {
        commentInput = (EditText) findViewById(R.id.et_content);
        sendButton = (TextView) findViewById(R.id.tv_send);
        LinearLayout mMainLayout = (LinearLayout) findViewById(R.id.ll_article_content);
        // 默认不可见
        sendButton.setVisibility(View.GONE);

        // 默认隐藏软键盘
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Any touch on the article dismisses the keyboard. Returning false lets the web view still
        // handle scrolling and taps.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        initCommentListeners();

        // With comments on, the input bar is shown and the content gets 51dp of bottom padding so
        // the bar does not cover the end of the article.
        if (qaTag) {
            findViewById(R.id.ll_input).setVisibility(View.VISIBLE);
            mMainLayout.setPadding(0, 0, 0, DensityUtil.dip2px(context, 51.0F));
        } else {
            findViewById(R.id.ll_input).setVisibility(View.GONE);
            mMainLayout.setPadding(0, 0, 0, 0);
        }
    }

    private void initCommentListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The text is cached in commentContent. Empty text or a single character only
                // shows a toast; two or more characters go to postComment, after which the button
                // is greyed and disabled until the post returns.
                commentContent = commentInput.getText().toString();
                if (!TextUtils.isEmpty(commentContent)) {
                    if (commentContent.length() < 2) {
                        ToastUtil.showMessage(context, "输入不能少于 2 个字符");
                    } else {
                        postComment(commentContent);
                        sendButton.setTextColor(ContextCompat.getColor(context, R.color.color_b3b3b3));
                        sendButton.setEnabled(false);
                        sendButton.setClickable(false);
                    }
                } else {
                    ToastUtil.showMessage(context, "输入内容不能为空");
                }
            }
        });

        commentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the input reveals the send button; replyToComment also reaches this
                // through performClick.
                sendButton.setVisibility(View.VISIBLE);
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit also reveals the button, which covers input focused without a click.
                sendButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only the colour follows whether the field is empty; the enabled state is changed
                // solely by the send flow.
                if (!TextUtils.isEmpty(commentInput.getText().toString())) {
                    // 可发送
                    sendButton.setTextColor(ContextCompat.getColor(context, R.color.color_3260a8));
                } else {
                    // 禁止发送
                    sendButton.setTextColor(ContextCompat.getColor(context, R.color.color_b3b3b3));
                }
            }
        });

        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done only closes the keyboard and consumes the event; sending still
                // needs the button.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    private void hideKeyboard() {
        // Uses the focused view's window token; if nothing has focus, hiding is skipped.
        View temp = this.getCurrentFocus();
        if (temp != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(temp.getWindowToken(), 0);
        }
    }

    private void showFontDialog() {
        // A new dialog is created when none exists or the previous instance has no dialog; nothing
        // happens while one is still open. Each new instance starts at the saved size index and
        // gets the shared listener.
        int textSize = MyApplication.prefs.getFontSize();
        if (fontDialog == null) {
            // 弹出对话框选择字体大小
            fontDialog = FontChangeDialogFragment.newInstance(textSize);
            fontDialog.setCancelable(true);
            fontDialog.setFontSizeListener(fontSizeListener);
            FragmentUtil.show(ArticleDetailActivity.this, fontDialog, "FontChangeDialogFragment");
        } else {
            if (fontDialog.getDialog() == null) {
                fontDialog = null;
                fontDialog = FontChangeDialogFragment.newInstance(textSize);
                fontDialog.setCancelable(true);
                fontDialog.setFontSizeListener(fontSizeListener);
                FragmentUtil.show(ArticleDetailActivity.this, fontDialog, "FontChangeDialogFragment");
            }
        }
    }

    private void setupWebView() {
        webView.initSettings();
        webView.setVerticalScrollBarEnabled(true);
        webView.setJsChromeClient(new JsChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                if (!TextUtils.isEmpty(url)) {
                    if (url.contains("http://www.medicine.example/tag/")) {
                        // The keyword is the text after the last slash, so a tag URL ending in
                        // /aspirin opens the news list for aspirin. A URL ending in a slash gives
                        // an empty keyword and returns false.
                        String keyword = url.substring(url.lastIndexOf("/") + 1);
                        if (!TextUtils.isEmpty(keyword)) {
                            startActivity(NewsListActivity.newIntent(context, keyword));
                            result = true;
                        }
                    } else if (url.startsWith("medicine-") || url.contains("tel:") || url.contains("mailto:")) {
                        // Only the drug scheme is parsed into an in-app intent; other app schemes,
                        // tel and mailto go to IntentUtil.openUri.
                        if (url.contains("medicine-drugs://")) {
                            Intent intent = DensityUtil.parseUrlIntent(context, url);
                            if (intent != null) {
                                startActivity(intent);
                                result = true;
                            }
                        } else {
                            IntentUtil.openUri(view.getContext(), url);
                            result = true;
                        }
                    } else if (url.startsWith("intent:")) {
                        IntentUtil.openIntentScheme(context, url);
                        result = true;
                    } else if (url.contains("http://app.medicine.example/")) {
                        Intent intent = DensityUtil.parseUrlIntent(context, url);
                        if (intent != null) {
                            startActivity(intent);
                            result = true;
                        }
                    } else {
                        // Every other non-empty URL, including ordinary web links, opens in
                        // WebActivity titled with the app name.
                        Intent intent = WebActivity.newIntent(context, -1);
                        intent.putExtra("title", getString(R.string.app_name));
                        intent.putExtra("url", url);
                        startActivity(intent);
                        result = true;
                    }
                }
                return result;
            }
        });

        // DOM storage is enabled after initSettings, and the JS handler is attached before the
        // template loads so the page's first calls can be answered.
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJsHandler(new ArticleJsHandler(webView));
        // Loads the bundled article template from the app assets; the page then requests its data
        // through the JS bridge.
        webView.loadUrl(String.format("file:///%s/detail_page/article.html", "android_asset"));
        
        // Only PDF and APK downloads are passed to the system viewer; other types are ignored.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if ("application/pdf".equals(mimeType) || "application/vnd.android.package-archive".equals(mimeType)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 向网页返回广告信息
     */
    private void loadAds(JsInvokeRequest request) {
        // Responds only when an ad exists; with no ad, the request is left unanswered. The
        // response has the shape {"ads":[{"img":materialSrc}]}. The ad is also kept for
        // openAdLink.
        adBean = AdManager.getAd(context, "16692");
        if (adBean != null) {
            String materialSrc = adBean.getMaterial_src();
            JsonObject jsonObject = new JsonObject();
            JsonArray jsonArray = new JsonArray();
            JsonObject bItem = new JsonObject();
            bItem.addProperty("img", materialSrc);
            jsonArray.add(bItem);
            jsonObject.add("ads", jsonArray);
            request.respondJson(jsonObject.toString());
        }
    }

    /**
     * 处理网页内广告打开链接
     */
    private void openAdLink() {
        // Uses the ad fetched by the last getAds call; without one, a click does nothing.
        // AdManager handles the material first, then the resolved link opens in WebActivity.
        if (adBean != null) {
            String materialUrl = AdManager.getLinkParam(adBean.getMaterial_url());
            AdManager.openMaterial(context, adBean);

            startActivity(WebActivity.newUrlIntent(context, materialUrl));

        }
    }

    /**
     * 展示文章
     */
    private void loadArticle(JsInvokeRequest request) {
        // Warning ids go to the warning endpoint, which is reshaped into the article format; both
        // paths answer the same request.
        if (articleId != -1) {
            if (!fromWarning) {
                fetchArticle(String.valueOf(articleId), request);
            } else {
                fetchWarningDetail(String.valueOf(articleId), request);
            }
        } else {
            // The page's request is not answered on this path.
            ToastUtil.showMessage(this, "^_^出错了^_^");
        }
    }

    private void fetchArticle(final String id, final JsInvokeRequest request) {
        // Common params plus username, id and a referrer code derived from from.
        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("username", MyApplication.username);
        params.put("id", id);
        putReferrer(params);
        ApiClient.getInstance().getArticle(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                // Errors answer the page with an empty wrapped result.
                request.respond(request.wrapResult(""));
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                onResponse(jsonObject);
            }

            // Toolbar visibility is set from the current qaTag before handleArticleResponse
            // replaces it with the server value.
            public void onResponse(JsonObject jsonObject) {
                updateToolbarVisibility();
                handleArticleResponse(jsonObject, request);
            }

        }, params);
    }

    /**
     * Sends the raw JSON back to the page first, converted from Gson to org.json. It then parses
     * the same object into ArticleDetailRsp to update native state. A parse failure in this second
     * step is ignored, so the page is rendered but the flags and share data are left unchanged.
     */
    private void handleArticleResponse(JsonObject jsonObject, JsInvokeRequest request) {
        if (jsonObject != null) {
            try {
                request.respond(request.wrapResult(new JSONObject(jsonObject.toString())));
            } catch (JSONException e) {
                request.respond(request.wrapResult(""));
            }

            // 处理回调数据
            try {
                ArticleDetailRsp detailRsp = new Gson().fromJson(jsonObject, ArticleDetailRsp.class);
                if (detailRsp != null && detailRsp.message != null) {
                    final ArticleDetailRsp.Message message = detailRsp.message;
                    // The old flag is kept so initInputViews reruns only when the server changes
                    // it; for example, intent false and response true shows the input bar and
                    // padding.
                    final boolean oldIsQaFlag = qaTag;
                    qaTag = message.QATag;
                    ppt = message.ppt;

                    // get share data set
                    title = message.title;
                    description = message.description;
                    url = message.url;
                    titleImg = message.titleImg;
                    if (oldIsQaFlag != qaTag) {
                        initInputViews();
                    }
                    if (qaTag) {
                        // The comment total is fetched, for page 1, only for articles that have
                        // comments.
                        fetchComments("1");
                    }
                    // Share data is rebuilt after the fields above are set.
                    buildShareBean();
                }
            } catch (JsonSyntaxException ignored) {}
        }
    }

    /**
     * With comments off, the text-size button is shown. With comments on, the comment counter is
     * shown instead.
     */
    private void updateToolbarVisibility() {
        if (!qaTag) {
            toolbarHelper.setViewVisibility(R.id.ll_comments, View.GONE);
            toolbarHelper.setViewVisibility(R.id.iv_text_size, View.VISIBLE);
        } else {
            toolbarHelper.setViewVisibility(R.id.iv_text_size, View.GONE);
            toolbarHelper.setViewVisibility(R.id.tv_comments, View.VISIBLE);
            toolbarHelper.setViewVisibility(R.id.ll_comments, View.VISIBLE);
        }
    }

    /**
     * Maps the entry label to the reffer value sent with the article request. For example,
     * push_news gives 2 and news_favor gives 5, and any unlisted label falls back to 1.
     */
    private void putReferrer(Map<String, String> params) {
        String referrer;
        switch (from) {
            case "home_news":
            case "news_list":
                referrer = String.valueOf(1);
                break;
            case "push_news":
                referrer = String.valueOf(2);
                break;
            case "export_news":
            case "link_news":
                referrer = String.valueOf(4);
                break;
            case "new_search":
                referrer = String.valueOf(3);
                break;
            case "news_favor":
                referrer = String.valueOf(5);
                break;
            case "topic_list":
                referrer = String.valueOf(1);
                break;
            case "drug_related":
                referrer = String.valueOf(8);
                break;
            case "task_center":
                referrer = String.valueOf(6);
                break;
            case "msg_center":
                referrer = String.valueOf(7);
                break;
            default:
                referrer = String.valueOf(1);
        }
        params.put("reffer", referrer);
    }

    /**
     * In comment mode it shows the counter and sets its text in a runnable posted to the toolbar;
     * otherwise it only shows the text-size button.
     */
    private void showCommentCount(final int count) {
        if (qaTag) {
            toolbarHelper.setViewVisibility(R.id.iv_text_size, View.GONE);
            toolbarHelper.setViewVisibility(R.id.ll_comments, View.VISIBLE);
            toolbarHelper.setViewVisibility(R.id.tv_comments, View.VISIBLE);
            toolbarHelper.post(new Runnable() {
                @Override
                public void run() {
                    String countStr = String.valueOf(count);
                    if (count > 999) {
                        // Subtracting the remainder and then dividing floors to whole thousands:
                        // 1500 becomes 1k+, 12345 becomes 12k+, and 999 stays 999.
                        countStr = String.valueOf(((count - (count % 1000)) / 1000)) + "k+";
                    }
                    toolbarHelper.setItemText(4, countStr);
                }
            });
        } else {
            if (ppt) {
                toolbarHelper.setViewVisibility(R.id.iv_text_size, View.VISIBLE);
            } else {
                toolbarHelper.setViewVisibility(R.id.iv_text_size, View.VISIBLE);
            }
        }
    }

    /**
     * 获取预警详情
     *
     * @param id 预警ID
     */
    private void fetchWarningDetail(final String id, final JsInvokeRequest request) {
        Map<String, String> params = RequestParams.getCommonParams(context);
        // Only the common params and infoId are sent; no referrer or username is added for
        // warnings.
        params.put("infoId", id);

        ApiClient2.getInstance().getWarningDetail(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                request.respond(request.wrapResult(""));
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                onResponse(jsonObject);
            }

            public void onResponse(JsonObject jsonObject) {
                // Warning pages never show comment controls; the text-size button is shown
                // instead.
                toolbarHelper.setViewVisibility(R.id.ll_comments, View.GONE);
                toolbarHelper.setViewVisibility(R.id.iv_text_size, View.VISIBLE);
                handleWarningDetail(jsonObject, id, request);
            }
        }, params);
    }

    /**
     * Reshapes a warning into an ArticleDetailRsp so the template can render it like an article:
     * id, title, description and body are copied and success is set to true. Any parse failure,
     * including a non-numeric id, leaves detailRsp null, and the page then gets an empty result.
     */
    private void handleWarningDetail(JsonObject jsonObject, String id, JsInvokeRequest request) {
        ArticleDetailRsp detailRsp = null;
        // 处理回调数据
        try {
            NewsWarningDetail warningDetail = new Gson().fromJson(jsonObject, NewsWarningDetail.class);
            if (warningDetail != null) {
                title = warningDetail.title;
                description = warningDetail.description;
                // Share data is built before the id is parsed, so it is kept even if parseInt
                // below throws.
                buildShareBean();

                detailRsp = new ArticleDetailRsp();
                detailRsp.success = true;
                detailRsp.message.id = Integer.parseInt(id);
                detailRsp.message.title = warningDetail.title;
                detailRsp.message.description = warningDetail.description;
                detailRsp.message.body = warningDetail.data;
            }
        } catch (JsonSyntaxException | NumberFormatException ignored) {}

        if (detailRsp != null) {
            // Serialised with Gson and reparsed as org.json so the result can go through
            // wrapResult.
            String data = new Gson().toJson(detailRsp);
            try {
                request.respond(request.wrapResult(new JSONObject(data)));
            } catch (JSONException e) {
                request.respond(request.wrapResult(""));
            }
        } else {
            request.respond(request.wrapResult(""));
        }
    }

    /**
     * 获取评论总数
     *
     * @param page 第一页
     */
    private void fetchComments(final String page) {
        // Used only for the toolbar total: passing a null request with needAll false makes
        // handleComments call showCommentCount. The request asks for pages of 10.
        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("identify", "dxy_article_" + articleId);
        params.put("pge", page);
        params.put("limit", "10");
        ApiClient.getInstance().getComments(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                // A network failure shows a count of 0.
                showCommentCount(0);
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                onResponse(jsonObject);
            }

            public void onResponse(JsonObject jsonObject) {
                handleComments(jsonObject, null, false, page);
            }
        }, params);
    }

    /**
     * Works in two modes. With no request and needAll false, it only updates the count. With a
     * request and needAll true, it answers the page. Other combinations do nothing, and a null
     * body does nothing at all.
     */
    private void handleComments(JsonObject jsonObject, JsInvokeRequest request, boolean needAll, String page) {
        if (jsonObject != null) {
            CommentRsp commentRsp = new Gson().fromJson(jsonObject, CommentRsp.class);
            int total = 0;
            if (commentRsp != null && commentRsp.message != null) {
                total = commentRsp.message.total;
            }
            if (request == null && !needAll) {
                showCommentCount(total);
            } else if (request != null && needAll) {
                // Pages are 1-based with 10 items each, so page p has data only if (p-1)*10 <
                // total. With a total of 25, page 3 checks 20 < 25 and returns data, while page 4
                // checks 30 >= 25 and returns empty. Page 0 or below skips the check.
                boolean nodata = false;
                try {
                    int p = Integer.parseInt(page);
                    if (p > 0) {
                        p--;
                        if (p * 10 >= total) nodata = true;
                    }
                    if (!nodata) {
                        request.respond(request.wrapResult(new JSONObject(jsonObject.toString())));
                    } else {
                        request.respond(request.wrapResult(""));
                    }
                } catch (JSONException | JsonSyntaxException e) {
                    request.respond(request.wrapResult(""));
                }
            }
        }
    }

    private void addFavorite(final int articleId) {
        // Builds the add-favorite request with fixed type and platform codes plus the current
        // username.
        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("bv", "2013");
        params.put("id", String.valueOf(articleId));
        params.put("type", "1");
        params.put("plat", "4");
        params.put("username", MyApplication.username);
        params.put("ctype", "1");

        ApiClient.getInstance().addFavor(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                // Failures only show a toast; the icon and the cache stay as they were.
                ToastUtil.showNetworkError(context);
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                onResponse(jsonObject);
            }

            public void onResponse(JsonObject jsonObject) {
                handleFavoriteResult(articleId, true, jsonObject);
            }
        }, params);
    }

    private void removeFavorite(final int articleId) {
        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("username", MyApplication.username);
        params.put("id", String.valueOf(articleId));
        params.put("plat", "4");
        params.put("type", "1");
        params.put("ctype", "1");

        ApiClient.getInstance().removeFavor(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                ToastUtil.showNetworkError(context);
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                onResponse(jsonObject);
            }

            public void onResponse(JsonObject jsonObject) {
                handleFavoriteResult(articleId, false, jsonObject);
            }
        }, params);
    }

    /**
     * Round-trips the JsonObject through Gson into HttpStatus. Success or status 10030 updates the
     * local cache entry and refreshes the icon. Statuses 7, 10000 and 10002 show an error, clear
     * the session and open login. Anything else shows an add- or remove-failure toast, chosen by
     * the add flag. A null body does nothing.
     */
    private void handleFavoriteResult(int articleId, boolean add, JsonObject jsonObject) {
        HttpStatus status = null;
        if (jsonObject != null) {
            try {
                String data = new Gson().toJson(jsonObject);
                status = new Gson().fromJson(data, HttpStatus.class);
            } catch (JsonSyntaxException e) {
                ToastUtil.showMessage(context, "操作失败，稍后重试");
                return;
            }
        }
        if (status != null) {
            boolean success = status.isSuccess();
            int state = status.status;

            if (success || state == 10030) {
                // The same cache call serves both add and remove; updateFavorIcon then reads the
                // cache back.
                FavoriteUtil.updateFavorite(context, 5, String.valueOf(articleId));
                updateFavorIcon();
            } else if (state == 7 || state == 10000 || state == 10002) {
                ToastUtil.showMessageRes(context, R.string.error_7);
                UserSession.getInstance(context.getApplicationContext()).clear();
                SSOLoginActivity.start(context);
            } else {
                if (add) {
                    ToastUtil.showMessageRes(context, R.string.add_favorite_fail);
                } else {
                    ToastUtil.showMessageRes(context, R.string.delete_favorite_fail);
                }
            }
        }
    }
    private void updateFavorIcon() {
        // Re-reads the cache rather than using the add flag, which keeps the icon in step with
        // FavoriteUtil.
        if (FavoriteUtil.isFavorite(this, 5, String.valueOf(articleId))) {
            toolbarHelper.setFavorIconImageRes(R.drawable.top_collect_sel);
        } else {
            toolbarHelper.setFavorIconImageRes(R.drawable.top_collect);
        }
    }

    /**
     * 分享部分, 记录 shareBean
     */
    public ShareBean buildShareBean() {
        // Creates a fresh bean from the current fields on each call, using app strings for an
        // empty title, description or image.
        shareBean = new ShareBean();
        shareBean.id = String.valueOf(articleId);
        shareBean.title = !TextUtils.isEmpty(title) ? title: getString(R.string.share_app_title);
        shareBean.description = !TextUtils.isEmpty(description) ? description : getString(R.string.share_app_content);
        shareBean.imageUrl = !TextUtils.isEmpty(titleImg) ? titleImg : getString(R.string.drugs_app_icon);
        // For warnings, the share URL always comes from a resource formatted with articleId, and
        // any server URL is ignored.
        if (fromWarning) {
            url = getString(R.string.web_info_url, articleId);
        }
        shareBean.shareUrl = !TextUtils.isEmpty(url) ? url : "";
        // 只有网页地址非空时才添加 app 参数
        if (!TextUtils.isEmpty(shareBean.shareUrl)) {
            // A non-empty page URL gets ?app=drugs appended; an empty URL stays empty.
            shareBean.shareUrl = shareBean.shareUrl + "?app=drugs";
        }
        String shareAt = getString(R.string.share_at);
        // The Weibo text joins title, description and link with two spaces, then adds the share
        // suffix after one space.
        shareBean.weiboContent = shareBean.title + "  " + shareBean.description + "  " + shareBean.shareUrl + " " + shareAt;
        shareBean.shareIconId = R.drawable.icon_120;
        shareBean.shareAppName = getString(R.string.app_name);
        shareBean.shareAppSiteUrl = getString(R.string.app_site_url);
        return shareBean;
    }

    /*
     * 被评论人 id
     */
    private void replyToComment(final int cid, final String username) {
        // Posted to the UI thread because it touches views. It stores the target comment id for
        // the next post, reveals the send button through performClick, focuses the input, forces
        // the keyboard open and shows a reply hint with the username.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                replyCid = String.valueOf(cid);
                commentInput.performClick();
                commentInput.requestFocus();
                commentInput.setFocusableInTouchMode(true);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(commentInput, InputMethodManager.SHOW_FORCED);
                commentInput.setHint("回复@" + username + " ");
            }
        });
    }

    /**
     * Same query as fetchComments, but for a page the template asks for; handleComments answers
     * the request, or answers empty past the last page.
     */
    private void fetchCommentList(final JsInvokeRequest request, final String page) {
        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("identify", "dxy_article_" + articleId);
        params.put("pge", page);
        params.put("limit", "10");

        ApiClient.getInstance().getCommentPage(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                request.respond(request.wrapResult(""));
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                onResponse(jsonObject);
            }

            public void onResponse(JsonObject jsonObject) {
                handleComments(jsonObject, request, true, page);
            }
        }, params);
    }

    /**
     * 提交评论内容
     *
     * @param content 评论内容
     */
    private void postComment(final String content) {
        // Posts the comment under the same article identify key used for comment queries; a
        // username is added only when one is set.
        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("identify", "dxy_article_" + articleId);
        params.put("site", "drugs01");
        if (!TextUtils.isEmpty(MyApplication.username)) {
            params.put("username", MyApplication.username);
        }
        // A comment is sent only once the article title is known; before that, only a wait toast
        // is shown.
        if (!TextUtils.isEmpty(title)) {
            params.put("title", title);
            if (!TextUtils.isEmpty(replyCid)) {
                params.put("cid", replyCid);
            }
            params.put("content", content);
            ApiClient.getInstance().sendComment(new Subscriber<JsonObject>() {
                @Override
                public void onCompleted() {}

                @Override
                public void onError(Throwable e) {
                    // The reply target is cleared on failure too, and the button is re-enabled so
                    // the user can send again.
                    replyCid = "";
                    sendButton.setEnabled(true);
                    sendButton.setClickable(true);
                    ToastUtil.showMessage(context, "提交评论失败");
                }

                @Override
                public void onNext(JsonObject jsonObject) {
                    onResponse(jsonObject);
                }

                public void onResponse(JsonObject jsonObject) {
                    // On success the input is cleared; the page is not asked to reload its comment
                    // list.
                    replyCid = "";
                    ToastUtil.showLongMessage(context, "评论由编辑筛选后择优显示在精彩评论中，并对所有人可见。");
                    sendButton.setEnabled(true);
                    sendButton.setClickable(true);
                    commentInput.getText().clear();
                }
            }, params);
        } else {
            ToastUtil.showMessage(context, "请稍后");
        }
    }

    /**
     * 点赞评论
     *
     * @param id 评论 id
     */
    private void digComment(final JsInvokeRequest request, String id) {
        // Likes a comment and hands the server JSON back to the page; on failure it answers empty
        // and shows a network toast.
        Map<String, String> params = RequestParams.getCommonParams(context);
        params.put("id", id);
        ApiClient.getInstance().likeComment(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                request.respond(request.wrapResult(""));
                ToastUtil.showMessage(context, "网络错误，请连接后重试");
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                onResponse(jsonObject);
            }

            public void onResponse(JsonObject jsonObject) {
                if (jsonObject != null) {
                    try {
                        request.respond(request.wrapResult(new JSONObject(jsonObject.toString())));
                    } catch (JSONException e) {
                        request.respond(request.wrapResult(""));
                    }
                } else {
                    request.respond(request.wrapResult(""));
                }
            }
        }, params);
    }

    //-------- 喜欢-提示条 --------------
    @Override
    protected void onResume() {
        // The rating prompt shows when the current version is not yet rated and has been opened at
        // least 3 times. The check runs on every resume, so the prompt can appear after returning
        // to the page.
        super.onResume();
        // show like prompt
        boolean liked = MyApplication.prefs.hasRated(MyApplication.versionName);
        int launchCount = MyApplication.prefs.getOpenCount(MyApplication.versionName);
        if (!liked && launchCount >= 3) {
            findViewById(R.id.ll_like_app).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_very_much).setOnClickListener(this);
            findViewById(R.id.tv_not_really).setOnClickListener(this);
            findViewById(R.id.tv_not_now).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_very_much:
                // If no app can open the market link, the exception is swallowed and the prompt
                // stays visible, because dismissLikePrompt is skipped.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.market_details))));
                    dismissLikePrompt();
                } catch (ActivityNotFoundException ignored) {}
                break;
            case R.id.tv_not_really:
                startActivity(new Intent(context, FeedbackActivity.class));
                dismissLikePrompt();
                break;
            case R.id.tv_not_now:
                dismissLikePrompt();
                break;
        }
    }

    /**
     * Any of the three answers marks this version as rated and resets its open count, so onResume
     * no longer shows the prompt for this version.
     */
    private void dismissLikePrompt() {
        findViewById(R.id.ll_like_app).setVisibility(View.GONE);
        MyApplication.prefs.setRated(true, MyApplication.versionName);
        MyApplication.prefs.setRateTime(System.currentTimeMillis());
        MyApplication.prefs.setOpenCount(0, MyApplication.versionName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    // jsbridge
    private class ArticleJsHandler extends JsBridgeHandler {
        ArticleJsHandler(WebView webView) {
            super(webView);
        }

        @Override
        public void invoke(JsInvokeRequest request) {
            // Data is parsed into JsInvokeParam up front. Empty or malformed data leaves dataBean
            // null, and the branches that need it then do nothing.
            final String method = request.getMethod();
            final String url = request.getUrl();
            final String dataStr = request.getData();
            JsInvokeParam dataBean = null;

            try {
                if (!TextUtils.isEmpty(dataStr)) {
                    dataBean = new Gson().fromJson(dataStr, JsInvokeParam.class);
                }
            } catch (JsonSyntaxException ignored) {}

            switch (method) {
                // Answers with the id and the current font scale directly, not through wrapResult,
                // so the template can request the article and size its text.
                case "pageInit":
                    JSONObject data = new JSONObject();
                    try {
                        data.put("id", articleId);
                        data.put("fontScale", DensityUtil.getFontScale());
                    } catch (JSONException ignored) {}
                    request.respond(data);
                    break;
                case "getServerData":
                    // The exact article endpoint loads the article or warning; the comment list
                    // and like endpoints are matched by substring. Unmatched URLs are not
                    // answered.
                    if (!TextUtils.isEmpty(url)) {
                        if (TextUtils.equals(url, "http://www.medicine.example/webservices/article")) {
                            loadArticle(request);
                        } else if (url.contains("webservices/comment/list/mark")) {
                            if (dataBean != null) {
                                int p = dataBean.params.pge;
                                fetchCommentList(request, String.valueOf(p));
                            }
                        } else if (url.contains("webservices/comment/dig")) {
                            if (dataBean != null && dataBean.params != null) {
                                // Ids of 0 or below are ignored, which leaves the request
                                // unanswered.
                                if (dataBean.params.id > 0) {
                                    String id = String.valueOf(dataBean.params.id);
                                    digComment(request, id);
                                }
                            }
                        }
                    }
                    break;
                case "refComment":
                    if (dataBean != null) {
                        // The page passes the comment id and author name, and replyToComment
                        // prepares the input for a reply.
                        int cid = dataBean.id;
                        String name = dataBean.username;
                        replyToComment(cid, name);
                    }
                    break;
                case "getAds":
                    loadAds(request);
                    break;
                case "clickAd":
                    // clickAd uses the adBean from an earlier getAds call and sends no response.
                    openAdLink();
                    break;
                case "openGallery":
                    if (dataBean != null && dataBean.imgUrls != null) {
                        if (!dataBean.imgUrls.isEmpty()) {
                            // The gallery opens at the page's image index; an empty or missing
                            // list is ignored.
                            startActivity(ViewPictureActivity.newIntent(context, dataBean.imgUrls, dataBean.imgIndex, 3));
                        }
                    }
            }
        }
    }

}
