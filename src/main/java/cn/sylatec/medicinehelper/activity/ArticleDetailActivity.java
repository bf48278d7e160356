/*
 * Shows one article, or one drug-warning item, inside a WebView that loads a bundled HTML page,
 * and answers that page's data requests through a JavaScript bridge. The launching intent supplies
 * the article id, source tag and mode flags. The page then asks ArticleJsHandler for article,
 * comment, ad and gallery actions; the handler fetches over Retrofit and answers each JsInvocation
 * with the JSON body or an empty result. A parsed article response updates shared fields (title,
 * description, url, title image, QA and ppt flags). Those fields drive the toolbar items, the
 * comment input bar and the ShareBean used for sharing. onResume may also show a rate-the-app
 * panel once enough visits are counted.
 */
package cn.sylatec.medicinehelper.activity;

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
import android.widget.TextView;

import cn.sylatec.library.ad.AdManager;
import cn.sylatec.library.ad.model.AdvertisementBean;
import cn.sylatec.library.share.ShareManager;
import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.event.HomeNavigateEvent;
import cn.sylatec.medicinehelper.fragment.FontSizeDialogFragment;
import cn.sylatec.medicinehelper.fragment.ShareDialogFragment2;
import cn.sylatec.medicinehelper.model.ArticleDetailRsp;
import cn.sylatec.medicinehelper.model.Comment;
import cn.sylatec.medicinehelper.model.CommonArticleRsp;
import cn.sylatec.medicinehelper.model.HttpStatus;
import cn.sylatec.medicinehelper.model.JsInvokeParam;
import cn.sylatec.medicinehelper.model.NewsWarningDetail;
import cn.sylatec.medicinehelper.model.ShareBean;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.FontScaleUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.util.IntentUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.webtool.js.JsChromeClient;
import cn.sylatec.medicinehelper.webtool.js.JsInvocation;
import cn.sylatec.medicinehelper.webtool.js.JsInvokeHandler;
import cn.sylatec.medicinehelper.webtool.js.JsWebView;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.net.URISyntaxException;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 资讯详情页
 */
public class ArticleDetailActivity extends BaseActivity2 implements View.OnClickListener {
	private static final String TAG = ArticleDetailActivity.class.getSimpleName();
	/**
	 * Read from the "id" extra, with -1 when it is absent. loadArticle treats -1 as an error and
	 * never sends a request.
	 */
	private int articleId;// 文章id
	/**
	 * Source tag from the intent. It decides whether going back posts a HomeNavigateEvent, and it
	 * picks the referrer code that addReferrer sends with the article request.
	 */
	private String from;
	/**
	 * Analytics page name used by onResume, onStop and the share event. handleIntent sets it to
	 * "drug_warning_detail" or "news_detail" from the from_warning extra.
	 */
	private String pageName;
	/**
	 * Replaced by buildShareBean after a detail response is parsed; it is null until then.
	 */
	private ShareBean shareBean;
	private JsWebView webView;
	// 留言模块初始化
	private EditText contentInput;// 输入框
	private TextView sendView;// 发送按钮
	/**
	 * Text of the last submitted comment. notifyCommentSent compares list entries against it to
	 * find the user's new comment after a refresh.
	 */
	private String commentText;// 用户输入的内容
	private FontSizeDialogFragment fontSizeDialog;
	/**
	 * Saves the chosen level and pushes the matching scale into the page. Example: level 3 gives
	 * 1.25, so the page receives "javascript:changeFontSize(1.25)".
	 */
	private FontSizeDialogFragment.FontSizeListener fontSizeListener = new FontSizeDialogFragment.FontSizeListener() {
		@Override
		public void onFontSizeChanged(int fontSize) {
			// 记录用户选择
			MyApplication.prefs.setFontSize(fontSize);
			// 修改字体大小
			float fontScale = 1.0f;
			// Only levels 0, 2 and 3 change the scale; level 1 and any other value keep 1.0.
			switch (fontSize) {
			case 0:
				fontScale = 0.875f;
				break;
			case 2:
				fontScale = 1.125f;
				break;
			case 3:
				fontScale = 1.25f;
				break;


			default:
				break;
			}
			// Runs a function defined by the loaded HTML page, so the scale only applies once the
			// page has been loaded.
			webView.loadUrl("javascript:changeFontSize(" + fontScale + ")");
		}
	};
	/**
	 * Set by loadAds and read by onAdClick. An ad click does nothing until an ad has been loaded.
	 */
	private AdvertisementBean adBean;


	/**
	 * Plain article intent. The qa_tag and from_warning extras are left absent, so handleIntent
	 * reads both as false.
	 */
	public static Intent createIntent(Context context , int id, String from){
		Intent intent = new Intent(context, ArticleDetailActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("from", from);
		return intent;
	}
	/**
	 * Intent for QA or drug-warning content. isFromWarning switches loading to the warning
	 * endpoint and the warning analytics page name.
	 */
	public static Intent createQaIntent(Context context, int id, boolean isQaTag , boolean isFromWarning, String from) {
		Intent intent = new Intent(context, ArticleDetailActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("qa_tag", isQaTag);
		intent.putExtra("from_warning", isFromWarning);
		intent.putExtra("from", from);
		return intent;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_detail);
		// Assigned before any view setup, because the listeners and network callbacks below read
		// context.
		context = this;
		pageName = "news_detail";
		ShareManager.getInstance().init(this);
		// Must come before initToolbar and initViews: the favorite icon needs articleId, and
		// initInput reads qaTag.
		handleIntent(getIntent());

		initToolbar();
		initViews();
		setupWebView();
		// 显示左滑引导
		if (MyApplication.prefs.isShowSwipeBackGuide()) {
			startActivity(new Intent(context, SwipeBackGuideActivity.class));
		}
	}


	private void handleIntent(Intent intent) {
		// Fills articleId, qaTag, from and fromWarning from the extras; the rest of the activity
		// reads only these fields.
		articleId = intent.getIntExtra("id", -1);
		qaTag = intent.getBooleanExtra("qa_tag", false);
		from = intent.getStringExtra("from");

		// 切换状态栏颜色
		if (intent.getBooleanExtra("chg_stt_clr", false)) {
			changeStatusBarColor();
		}

		//药品风险
		fromWarning = intent.getBooleanExtra("from_warning",false);
		if (fromWarning){
			pageName = "drug_warning_detail";
		} else {
			pageName = "news_detail";
		}
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Anonymous ToolbarHelper whose overridden hooks route each toolbar tap to this activity.
		toolbarHelper = new ToolbarHelper(this, 12) {

			@Override
			protected void onBackClick() {
				// Returning from the home news list also posts a HomeNavigateEvent before the
				// activity finishes.
				if ("home_news".equals(ArticleDetailActivity.this.from)) {
					HomeNavigateEvent homeNavigateEvent = new HomeNavigateEvent();
					EventBus.getDefault().post(homeNavigateEvent);
				}
				finish();
			}

			@Override
			protected void onShareClick() {
				AnalyticsUtil.onEvent(ArticleDetailActivity.this.context, "news_detail", ArticleDetailActivity.this.pageName,
						String.valueOf(ArticleDetailActivity.this.articleId), ArticleDetailActivity.this.title);
				ShareDialogFragment2 dialog = ShareDialogFragment2.newInstance(1, ArticleDetailActivity.this.shareBean);
				FragmentUtil.showDialog(ArticleDetailActivity.this, dialog, TAG);
			}

			@Override
			protected void onFavorClick() {
				// Looks up the local favorite record under category 5, the same key used by
				// refreshFavorIcon and handleFavorResult. The local state flips only after the
				// server confirms the change.
				if (FavoriteUtil.isFavorite(ArticleDetailActivity.this.context, 5, String.valueOf(ArticleDetailActivity.this.articleId))) {
					removeFavorite(ArticleDetailActivity.this.articleId);
				} else {
					if (ArticleDetailActivity.this.context != null) {
						AnalyticsUtil.onEvent(ArticleDetailActivity.this.context, "news_detail", "info_favorite",
								String.valueOf(ArticleDetailActivity.this.articleId), ArticleDetailActivity.this.title);
					}
					addFavorite(ArticleDetailActivity.this.articleId);
				}
			}

			@Override
			protected void onTextSizeClick() {
				showFontSizeDialog();
			}
			@Override
			protected void onCommentsClick() {
				startActivity(CommentsListActivity.newIntent(ArticleDetailActivity.this.context,
						String.valueOf(ArticleDetailActivity.this.articleId), ArticleDetailActivity.this.title, false));
			}


		};
		// The text-size and comments items stay hidden until a detail response decides which of
		// them apply.
		toolbarHelper.setItemVisibility(R.id.iv_text_size, View.GONE);
		toolbarHelper.setItemVisibility(R.id.ll_comments, View.GONE);

		// The initial icon comes from the local favorite store, before any server call.
		if (FavoriteUtil.isFavorite(ArticleDetailActivity.this, 5, String.valueOf(articleId))) {
			toolbarHelper.setFavorIconImageRes(R.drawable.top_collect_sel);
		} else {
			toolbarHelper.setFavorIconImageRes(R.drawable.top_collect);
		}

		super.setToolbar(toolbar, toolbarHelper);
	}
	/**
	 * Starts from the intent and is overwritten by the server's QATag in loadArticleData. When the
	 * value changes, initInput runs again.
	 */
	private boolean qaTag;// 是否是问答精选
	/**
	 * Set from the article response; updateCommentCount shows the text-size item for ppt and
	 * non-ppt pages alike.
	 */
	private boolean ppt; // 是否是ppt详情页
	private boolean fromWarning;

	private void initViews() {
		// 初始化正文
		webView = (JsWebView) findViewById(R.id.wv_article);

		// 初始化留言
		initInput();

		// The rate-the-app panel starts hidden; onResume may reveal it.
		findViewById(R.id.ll_like_app).setVisibility(View.GONE);
	

	}

	/**
	 * Runs from onCreate and again from loadArticleData when the server's QA flag differs from the
	 * current one. It shows the input bar for QA content and hides it otherwise.
	 */
	private void initInput() {
		contentInput = (EditText) findViewById(R.id.et_content);
		sendView = (TextView) findViewById(R.id.tv_send);
		View qaPadding = findViewById(R.id.view_qa_comment_padding);

		// The send button stays hidden until the input is tapped or edited.
		sendView.setVisibility(View.GONE);

		// 始终隐藏软键盘
		if (getWindow() != null) {
			// The keyboard does not pop up on its own when the screen opens.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		// Touching the article hides the keyboard. Returning false still lets the WebView handle
		// the touch for scrolling and links.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});

		bindInputListeners();

		if (qaTag) {
			// 精选问答
			findViewById(R.id.ll_input).setVisibility(View.VISIBLE);
			qaPadding.setVisibility(View.VISIBLE);
		} else {
			// 资讯详情
			findViewById(R.id.ll_input).setVisibility(View.GONE);
			qaPadding.setVisibility(View.GONE);
		}
	}

	private void bindInputListeners() {
		// Validates, submits, then locks the button. Example: input "a" has length 1 and is
		// rejected with a toast, so no request is sent.
		sendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 隐藏键盘
				hideKeyboard();

				// 获取输出内容
				commentText = contentInput.getText().toString();

				// 内容不能为空
				if (TextUtils.isEmpty(commentText)) {
					ToastUtil.showToast(context, "输入内容不能为空");
					return;
				} else if (commentText.length() < 2) {
					ToastUtil.showToast(context, "输入不能少于 2 个字符");
					return;
				}

				// 提交消息
				submitComment(commentText);

				// The button stays grey and disabled until submitComment's callback re-enables it,
				// which blocks repeated submissions while a post is in flight.
				sendView.setTextColor(ContextCompat.getColor(context, R.color.color_b3b3b3));
				sendView.setEnabled(false);
				sendView.setClickable(false);
			}
		});

		contentInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendView.setVisibility(View.VISIBLE);
			}
		});

		// Shows the send button on any edit and colours it blue while the field has text, grey
		// when it is empty.
		contentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				sendView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(contentInput.getText().toString())) {
					sendView.setTextColor(ContextCompat.getColor(context, R.color.color_3260a8));
				} else {
					sendView.setTextColor(ContextCompat.getColor(context, R.color.color_b3b3b3));
				}
			}
		});

		contentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter or the Done action only hides the keyboard and consumes the event; it does
				// not submit the comment.
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Uses the focused view's window token; when nothing has focus, nothing happens.
	 */
	private void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Creates and shows a new dialog only when none exists yet or the earlier fragment no longer
	 * holds a Dialog. If one is still attached, the tap does nothing. Both branches pass the saved
	 * level so the dialog opens on the current choice.
	 */
	private void showFontSizeDialog() {
		// 显示字号选择对话框
		int fontSize = MyApplication.prefs.getFontSize();
		if (fontSizeDialog == null) {
			fontSizeDialog = FontSizeDialogFragment.newInstance(fontSize);
			fontSizeDialog.setCancelable(true);
			fontSizeDialog.setFontSizeListener(fontSizeListener);
			FragmentUtil.showDialog(this, fontSizeDialog, "FontChangeDialogFragment");
		} else if (fontSizeDialog.getDialog() == null) {
			fontSizeDialog = null;
			fontSizeDialog = FontSizeDialogFragment.newInstance(fontSize);
			fontSizeDialog.setCancelable(true);
			fontSizeDialog.setFontSizeListener(fontSizeListener);
			FragmentUtil.showDialog(this, fontSizeDialog, "FontChangeDialogFragment");
		}
	}

	private void setupWebView() {
		// init runs before any settings are applied, so these settings are applied after whatever
		// init sets.
		webView.init();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.setJsChromeClient(new JsChromeClient());
		// Routes links tapped inside the article. Returning true stops the WebView from loading
		// the URL; returning false lets it load the URL itself.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;

				if (TextUtils.isEmpty(url)) {
					return handled;
				}

				// Comment anchors are matched against the current id. For id 42, a URL containing
				// "/article/42#comments/list" opens the comment list. The compose anchor also
				// opens the ordinary list, and the mark anchor opens the featured list.
				if (url.contains(String.format("/article/%s#comments/list", String.valueOf(articleId)))) {
					// 查看评论列表
					startActivity(CommentsListActivity.newIntent(context, String.valueOf(articleId), title, false));
					handled = true;
				} else if (url.contains(String.format("/article/%s#comments/mark", String.valueOf(articleId)))) {
					// 查看精彩评论列表
					startActivity(CommentsListActivity.newIntent(context, String.valueOf(articleId), title, true));
					handled = true;
				} else if (url.contains(String.format("/article/%s#comments/compose", String.valueOf(articleId)))) {
					// 查看评论列表
					startActivity(CommentsListActivity.newIntent(context, String.valueOf(articleId), title, false));
					handled = true;
				}
				// 文章或话题
				else if (url.contains("http://www.medsite.example/tag/")) {
					// The last path segment becomes the tag name, so ".../tag/abc" opens the list
					// for "abc". A trailing slash yields an empty name, which leaves the URL
					// unhandled for the WebView to load.
					String tagName = url.substring(url.lastIndexOf("/") + 1);
					if (!TextUtils.isEmpty(tagName)) {
						startActivity(NewsListActivity.newIntent(context, tagName));
						handled = true;
					}
				} else if (url.startsWith("dxy-") || url.contains("tel:") || url.contains("mailto:")) {
					if (url.contains("dxy-drugs://")) {
						Intent intent = FontScaleUtil.parseSchemeIntent(context, url);
						if (intent != null) {
							startActivity(intent);
							handled = true;
						}
					} else {
						IntentUtil.startExternalUrl(view.getContext(), url);
						handled = true;
					}
				} else if (url.startsWith("intent:")) {
					// intent: URLs are always reported as handled, even when parsing fails, so the
					// WebView never tries to load them.
					String intentUrl = toBrowsableIntentUrl(url);
					if (intentUrl != null) {
						IntentUtil.startIntentUrl(context, intentUrl);
					}
					handled = true;
				} else if (url.contains("http://app.medsite.example/")) {
					// App-host links become in-app intents when one can be parsed. Otherwise the
					// WebView loads the link itself.
					Intent intent = FontScaleUtil.parseSchemeIntent(context, url);
					if (intent != null) {
						startActivity(intent);
						handled = true;
					}
				} else {
					// Every other URL opens in WebActivity, titled with the app name, after
					// ApiConfig.formatUrl.
					Intent intent = new Intent(context, WebActivity.class);
					intent.putExtra("title", getString(R.string.app_name));
					intent.putExtra("url", ApiConfig.formatUrl(url));
					startActivity(intent);
					handled = true;
				}

				return handled;
			}
		});
		// 启用DOM存储
		webView.getSettings().setDomStorageEnabled(true);
		// Installed before the asset page is loaded, since the page requests all of its data
		// through this handler.
		webView.setJsBridge(new ArticleJsHandler(webView));
		webView.loadUrl(String.format("file:///%s/detail_page/article.html", "android_asset"));
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				// Only PDF and APK downloads are handed to ACTION_VIEW; every other MIME type is
				// ignored.
				if ("application/pdf".equals(mimetype) || "application/vnd.android.package-archive".equals(mimetype)) {
					// 打开pdf或apk
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Parses an intent: URI, adds the BROWSABLE category and clears any explicit component and
	 * selector, so only activities that accept browsable intents can resolve it. It then
	 * serializes the intent back to a URI string, and returns null when the URI does not parse.
	 */
	private static String toBrowsableIntentUrl(String url) {
		try {
			Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			return intent.toUri(Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	private void loadAds(JsInvocation invocation) {
		// When an ad exists, the page receives {"ads":[{"img":<material src>}]}. When there is
		// none, no callback is sent at all.
		adBean = AdManager.getAdvertisement(context, "16692");
		if (adBean != null) {
			String materialSrc = adBean.getMaterial_src();

			JsonObject arrJson = new JsonObject();
			JsonArray arrAd = new JsonArray();
			JsonObject adJson = new JsonObject();
			adJson.addProperty("img", materialSrc);
			arrAd.add(adJson);
			arrJson.add("ads", arrAd);
			
			invocation.callback(arrJson.toString());
		}
	}

	/**
	 * Reports the click and opens the ad's click URL in WebActivity; it does nothing before
	 * loadAds has found an ad.
	 */
	private void onAdClick() {
		if(adBean != null){
			String adUrl = AdManager.getClickUrl(adBean.getMaterial_url());
			AdManager.reportClick(context, adBean);
			Intent clickIntent = new Intent(context, WebActivity.class);
			clickIntent.putExtra("url", ApiConfig.formatUrl(adUrl));
			startActivity(clickIntent);
		}
	}

	/**
	 * Chooses the article or the drug-warning endpoint from fromWarning. A missing id (-1) only
	 * shows a toast and leaves the page without a callback.
	 */
	private void loadArticle(final JsInvocation invocation) {
		if (articleId != -1) {
			if (!fromWarning){
				loadArticleData(String.valueOf(articleId), invocation);
			} else {
				loadNewsWarning(String.valueOf(articleId),invocation);
			}
		} else {
			ToastUtil.showToast(this, "^_^出错了^_^");
		}
	}

	/**
	 * Sends username, id and referrer. On success it first hands the raw JSON to the page, then
	 * parses the same body into ArticleDetailRsp to update the fields that sharing, the toolbar
	 * and the input bar read.
	 */
	private void loadArticleData(String id, final JsInvocation invocation) {
		ApiService webService = ApiClient.getService(ApiConfig.getBaseUrl());

		Map<String, String> paramsMap = RequestParams.create();
		paramsMap.put("username", MyApplication.getInstance().getUsername());
		paramsMap.put("id", id);
		addReferrer(paramsMap);

		Call<JsonObject> webCall = webService.getArticleDetail(paramsMap);
		webCall.enqueue(new Callback<JsonObject>() {
			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				// A failed request still answers the page with an empty result.
				invocation.callback(invocation.buildResult(""));
			}

			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response != null && response.isSuccessful()) {
					// 判断显示逻辑
					if(!qaTag){
						toolbarHelper.setItemVisibility(R.id.ll_comments, View.GONE);
						toolbarHelper.setItemVisibility(R.id.iv_text_size, View.VISIBLE);
					} else {
						toolbarHelper.setItemVisibility(R.id.iv_text_size, View.GONE);
						toolbarHelper.setItemVisibility(R.id.tv_comments, View.VISIBLE);
						toolbarHelper.setItemVisibility(R.id.ll_comments, View.VISIBLE);
					}
					JsonObject responseJSON = response.body();
					if (responseJSON != null) {
						// js 回调
						try {
							// The Gson tree is re-parsed into an org.json JSONObject before being
							// passed to buildResult.
							JSONObject replyJSON = new JSONObject(responseJSON.toString());
							invocation.callback(invocation.buildResult(replyJSON));
						} catch (JSONException e) {
							// parse json fail.
							invocation.callback(invocation.buildResult(""));
						}

						try {
							Gson gson = new Gson();
							ArticleDetailRsp rsp = gson.fromJson(responseJSON, ArticleDetailRsp.class);
							if (rsp != null) {
								if (rsp.message != null) {
									ArticleDetailRsp.Message message = rsp.message;
									// 刷新QA状态
									boolean oldQaTag = qaTag;
									qaTag = message.QATag;
									ppt = message.ppt;
									title = message.title;
									description = message.description;
									url = message.url;
									titleImage = message.titleImg;

									if (oldQaTag != qaTag) {
										initInput();
									}

									//更新shareBean
									buildShareBean();

									
								}
							}
						} catch (JsonSyntaxException e) {
						}
					}
				} else {
					// bad response.
					invocation.callback(invocation.buildResult(""));
				}
			}
		});
	}

	// 请求来源2--推送 1--列表
	private void addReferrer(Map<String, String> paramsMap) {
		// Maps the source tag to a referrer code, with "1" for unknown tags. Example: "push_news"
		// sends "2" and "drug_related" sends "8".
		String referrer;
		switch (from) {
		// 首页（新闻）
		case "home_news":
			referrer = String.valueOf(1);
			break;
		// 相关推荐
		case "link_news":
			referrer = String.valueOf(4);
			break;
		// 新闻列表
		case "news_list":
			referrer = String.valueOf(1);
			break;
		// 推送
		case "push_news":
			referrer = String.valueOf(2);
			break;
		// 话题列表
		case "topic_list":
			referrer = String.valueOf(1);
			break;
		// 搜索
		case "new_search":
			referrer = String.valueOf(3);
			break;
		// 我的-药安心-新闻收藏列表
		case "news_favor":
			referrer = String.valueOf(5);
			break;
		// 我的-药安心-相关新闻
		case "drug_related":
			referrer = String.valueOf(8);
			break;
		// 任务中心
		case "task_center":
			referrer = String.valueOf(6);
			break;
		// 消息中心
		case "msg_center":
			referrer = String.valueOf(7);
			break;
		// 外链
		case "export_news":
			referrer = String.valueOf(4);
			break;
		default:
			referrer = String.valueOf(1);
			break;
		}
		// Sent under the key "reffer", spelled as written here.
		paramsMap.put("reffer", referrer);
	}

	private String url;

	private String titleImage;

	/**
	 * QA content shows the comments item with an abbreviated total; other pages only show the
	 * text-size item. Called after a page-driven comment list load.
	 */
	private void updateCommentCount(int total){
		
		if(qaTag){
			toolbarHelper.setItemVisibility(R.id.iv_text_size, View.GONE);
			toolbarHelper.setItemVisibility(R.id.ll_comments, View.VISIBLE);
			toolbarHelper.setItemVisibility(R.id.tv_comments, View.VISIBLE);
		
			final int count = total;
			toolbarHelper.post(new Runnable() {
				@Override
				public void run() {
					String c;
					// Totals above 999 are cut to whole thousands. Example: 1234 gives (1234 -
					// 234) / 1000 = 1, shown as "1k+"; 25000 shows "25k+"; 999 stays "999".
					if (count > 999) {
						int h = (count - (count % 1000)) / 1000;
						c = String.valueOf(h) + "k+";
					} else {
						c = String.valueOf(count);
					}
					// Posted to the toolbar's message queue, so the text is set after anything
					// already queued for the toolbar.
					toolbarHelper.setItemText(4, c);
				}
			});
			
		} else if(ppt){
			toolbarHelper.setItemVisibility(R.id.iv_text_size, View.VISIBLE);
		} else {
			toolbarHelper.setItemVisibility(R.id.iv_text_size, View.VISIBLE);
		}
		
	}
	
	/**
	 * Warning items use their own base URL and an "infoId" parameter. The reply is reshaped into
	 * an ArticleDetailRsp, with the warning data as the body, so the same page can render it.
	 */
	private void loadNewsWarning(final String id, final JsInvocation invocation) {
		ApiService webService = ApiClient.getRetrofit(ApiConfig.getWarningBaseUrl()).create(ApiService.class);
		Map<String, String> paramsMap = RequestParams.create();
		paramsMap.put("infoId", id);

		Call<JsonObject> webCall = webService.getNewsWarningDetail(paramsMap);
		webCall.enqueue(new Callback<JsonObject>() {
			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				invocation.callback(invocation.buildResult(""));
			}

			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response != null && response.isSuccessful()) {
					//隐藏评论，隐藏右上角评论
					toolbarHelper.setItemVisibility(R.id.ll_comments, View.GONE);
					toolbarHelper.setItemVisibility(R.id.iv_text_size, View.VISIBLE);
					JsonObject responseJSON = response.body();
					// Stays null when parsing fails or id is not numeric; the page then receives
					// an empty result.
					ArticleDetailRsp newsWarningDetailRsp = null;
					try {
						Gson g = new Gson();
						NewsWarningDetail newsWarningDetail = g.fromJson(responseJSON, NewsWarningDetail.class);
						if (newsWarningDetail != null) {
							title = newsWarningDetail.title;
							description = newsWarningDetail.description;

							buildShareBean();

							newsWarningDetailRsp = new ArticleDetailRsp();
							newsWarningDetailRsp.success = true;
							// id comes from articleId, so Integer.parseInt turns it back into the
							// same number.
							newsWarningDetailRsp.message.id = Integer.parseInt(id);
							newsWarningDetailRsp.message.title = newsWarningDetail.title;
							newsWarningDetailRsp.message.description = newsWarningDetail.description;
							newsWarningDetailRsp.message.body = newsWarningDetail.data;
						}
					} catch (JsonSyntaxException | NumberFormatException e) {
					}

					if (newsWarningDetailRsp != null) {
						Gson g1 = new Gson();
						String regJson = g1.toJson(newsWarningDetailRsp);

						try {
							JSONObject warningDetailJSON = new JSONObject(regJson);
							invocation.callback(invocation.buildResult(warningDetailJSON));
						} catch (JSONException e) {
							// parse json fail.
							invocation.callback(invocation.buildResult(""));
						}
					} else {
						// bad response
						invocation.callback(invocation.buildResult(""));
					}
				} else {
					// bad response
					invocation.callback(invocation.buildResult(""));
				}
			}
		});
	}

	/**
	 * Serves two callers. A page request (non-null invocation, configPage true) forwards the JSON
	 * and refreshes the comment count. The refresh after posting (null invocation, configPage
	 * false) goes to notifyCommentSent. Each request asks for 10 comments of page pge; for article
	 * 42 the identify value is "dxy_article_42".
	 */
	private void loadComments(final JsInvocation invocation, String pge, final boolean configPage) {
		final ApiService webService = ApiClient.getService(ApiConfig.getBaseUrl());
		Map paramsMap = RequestParams.create();
		paramsMap.put("identify", "dxy_article_" + articleId);
		paramsMap.put("pge", pge);
		paramsMap.put("limit", "10");

		Call<JsonObject> commentInfoCall = webService.getComments(paramsMap);
		commentInfoCall.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response != null && response.isSuccessful()) {
					JsonObject responseJSON = response.body();
					if (responseJSON != null) {

						// Because this test covers page requests, the branch below runs only for
						// refreshes made after posting.
						if (invocation != null || configPage) {
							// js 回调
							try {
								JSONObject replyJSON = new JSONObject(responseJSON.toString());
								if (invocation != null) {
									invocation.callback(invocation.buildResult(replyJSON));
								}

							} catch (JSONException e) {
								// parse json fail.
								if (invocation != null) {
									invocation.callback(invocation.buildResult(""));
								}
							}

							Gson g = new Gson();
							CommonArticleRsp articleRsp = g.fromJson(responseJSON, CommonArticleRsp.class);
							int total = articleRsp.message.total;

							// The server's total feeds the abbreviated count shown on the toolbar.
							updateCommentCount(total);
						} else {
							notifyCommentSent(responseJSON);
						}
					}
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				if (invocation != null) {
					invocation.callback(invocation.buildResult(""));
				}
			}

		});
	}

	/**
	 * Looks through the refreshed first page for the first comment written by the current user
	 * whose body equals commentText. It passes that comment as JSON to the page's onSendComment.
	 * If nothing matches, the page is not notified.
	 */
	private void notifyCommentSent(JsonObject reponseJSON) {
		Gson g = new Gson();
		CommonArticleRsp articleRsp = g.fromJson(reponseJSON, CommonArticleRsp.class);
		if (articleRsp == null || articleRsp.message == null || articleRsp.message.list == null
				|| articleRsp.message.list.isEmpty()) {
			return;
		}

		for (Comment comment : articleRsp.message.list) {
			if (TextUtils.equals(comment.username, MyApplication.getInstance().getUsername())
					&& TextUtils.equals(comment.body, commentText)) {
				String newComment = new Gson().toJson(comment);
				// 调用通知js
				webView.loadUrl("javascript:onSendComment(" + newComment + ")");
				break;
			}
		}
	}


	/**
	 * The server adds the favorite first; handleFavorResult then flips the local record with
	 * add=true. A network failure only shows a toast.
	 */
	private void addFavorite(final int id) {
		ApiService webService = ApiClient.getService(ApiConfig.getBaseUrl());

		Map<String, String> paramsMap = RequestParams.create();
		paramsMap.put("bv", "2013");
		paramsMap.put("id", String.valueOf(id));
		paramsMap.put("type", "1");
		paramsMap.put("plat", "4");
		paramsMap.put("username", MyApplication.getInstance().getUsername());
		paramsMap.put("ctype", "1");

		Call<JsonObject> favorCall = webService.addFavorite(paramsMap);
		favorCall.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response != null && response.isSuccessful()) {
					handleFavorResult(response, id, true);
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				ToastUtil.showNetworkError(context);
			}
		});

	}

	/**
	 * Mirror of addFavorite against the remove endpoint, without the "bv" parameter; the result
	 * also goes through handleFavorResult.
	 */
	private void removeFavorite(final int id) {
		ApiService webService = ApiClient.getService(ApiConfig.getBaseUrl());

		Map<String, String> paramsMap = RequestParams.create();
		paramsMap.put("username", MyApplication.getInstance().getUsername());
		paramsMap.put("id", String.valueOf(id));
		paramsMap.put("plat", "4");
		paramsMap.put("type", "1");
		paramsMap.put("ctype", "1");

		Call<JsonObject> favorCall = webService.removeFavorite(paramsMap);
		favorCall.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response != null && response.isSuccessful()) {
					handleFavorResult(response, id, false);
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				ToastUtil.showNetworkError(context);
			}
		});

	}

	/**
	 * Re-serializes the body and parses it into HttpStatus. Success or status 10030 flips the
	 * local favorite. Status 7, 10000 or 10002 clears the session and opens SSOActivity. Any other
	 * status shows the add or delete failure message, and a null body does nothing.
	 */
	private void handleFavorResult(Response<JsonObject> response, int favId, boolean add) {
		HttpStatus httpStatus = null;
		JsonObject responseJSON = response.body();
		if (responseJSON != null) {
			try {
				Gson g = new Gson();
				String regJson = g.toJson(responseJSON);
				// 解析收藏服务器返回数据
				g = new Gson();
				httpStatus = g.fromJson(regJson, HttpStatus.class);

			} catch (JsonSyntaxException e) {
				ToastUtil.showToast(context, "操作失败，稍后重试");
				return;
			}
		}

		if (httpStatus != null) {
			boolean success = httpStatus.isSuccess();
			int status = httpStatus.status;
			// The local record is toggled, not set, so it flips relative to its current value.
			if (success || status == 10030) {
				// 修改本地
				FavoriteUtil.toggleLocalFavorite(context, 5, String.valueOf(favId));
				// 更新收藏按钮
				refreshFavorIcon();
			} else if (status == 7 || status == 10000 || status == 10002) {
				ToastUtil.showToastRes(context, R.string.error_7);
				Intent ssoIntent = new Intent(context, SSOActivity.class);
				UserSession.getInstance(context.getApplicationContext()).clear();
				startActivity(ssoIntent);
			} else {
				if (add) {
					ToastUtil.showToastRes(context, R.string.add_favorite_fail);
				} else {
					ToastUtil.showToastRes(context, R.string.delete_favorite_fail);
				}
			}
		}
	}

	/**
	 * Reads the local store again, so the icon matches whatever handleFavorResult just toggled.
	 */
	private void refreshFavorIcon() {
		if (FavoriteUtil.isFavorite(this, 5, String.valueOf(articleId))) {
			toolbarHelper.setFavorIconImageRes(R.drawable.top_collect_sel);
		} else {
			toolbarHelper.setFavorIconImageRes(R.drawable.top_collect);
		}
	}

	private String title;// 新闻标题
	private String description;// 摘要
	/**
	 * Builds the share payload from the latest fields, using app-level strings when title,
	 * description or title image are empty.
	 */
	public ShareBean buildShareBean() {
		shareBean = new ShareBean();
		// 分享标识
		shareBean.id = String.valueOf(articleId);
		// 标题
		shareBean.title = !TextUtils.isEmpty(title) ? title : getString(R.string.share_app_title);
		// 内容详情
		shareBean.description = !TextUtils.isEmpty(description) ? description : getString(R.string.share_app_content);
		// 显示图片地址
		shareBean.imageUrl = !TextUtils.isEmpty(titleImage) ? titleImage
				: getString(R.string.drugs_app_icon);
		//warning地址，特殊处理
		if(fromWarning){
			// Warning items build their share URL from a string resource formatted with articleId,
			// replacing any url from a response.
			url = getString(R.string.web_info_url, articleId);
		}
		// 分享地址
		shareBean.shareUrl = url != null ? url : "";
		// The source parameter "?app=drugs" is appended only to a non-empty URL, so a missing URL
		// stays "".
		if (!TextUtils.isEmpty(shareBean.shareUrl)) {
			// 分享地址加来源参数
			shareBean.shareUrl += "?app=drugs";
		}
		// 微博内容
		String atApp = getString(R.string.share_at);
		// Joins title, description and URL with double spaces, then one space and the at-mention
		// string, for the Weibo share text.
		shareBean.weiboContent = shareBean.title + "  " + shareBean.description + "  " + shareBean.shareUrl + " " + atApp;
		shareBean.shareIconId = R.drawable.icon_120;
		shareBean.shareAppName = getString(R.string.app_name);
		shareBean.shareAppSiteUrl = getString(R.string.app_site_url);

		return shareBean;
	}



	/**
	 * Always requests the first page of 10 featured comments. A network failure sends no callback
	 * to the page.
	 */
	private void loadMarkComments(final JsInvocation invocation) {
		ApiService webService = ApiClient.getService(ApiConfig.getBaseUrl());
		Map paramsMap = RequestParams.create();
		paramsMap.put("identify", "dxy_article_" + articleId);
		paramsMap.put("pge", "1");
		paramsMap.put("limit", "10");

		Call<JsonObject> commentInfoCall = webService.getMarkComments(paramsMap);
		commentInfoCall.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response != null && response.isSuccessful()) {
					JsonObject responseJSON = response.body();
					if (responseJSON != null) {
						try {
							JSONObject replyJSON = new JSONObject(responseJSON.toString());
							invocation.callback(invocation.buildResult(replyJSON));
						} catch (JSONException e) {
							// parse json fail.
							invocation.callback(invocation.buildResult(""));
						}
					}
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {

			}

		});
	}

	/**
	 * Encodes username, title and content before posting. Any response re-enables the button and
	 * clears the input. When the body's "success" is true, it reloads the first page with
	 * loadComments(null, "1", false), which ends in notifyCommentSent.
	 */
	private void submitComment(String commentText) {
		ApiService webService = ApiClient.getService(ApiConfig.getBaseUrl());
		Map paramsMap = RequestParams.create();
		paramsMap.put("identify", "dxy_article_" + articleId);
		paramsMap.put("site", "drugs01");
		paramsMap.put("username", RequestParams.encode(MyApplication.getInstance().getUsername()));
		paramsMap.put("title", RequestParams.encode(title));
		paramsMap.put("content", RequestParams.encode(commentText));

		Call<JsonObject> commentInfoCall = webService.postComment(paramsMap);
		commentInfoCall.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				sendView.setEnabled(true);
				sendView.setClickable(true);
				// The input is cleared for every response, including one without "success".
				contentInput.getText().clear();

				if (response != null && response.isSuccessful()) {
					JsonObject responseJSON = response.body();
					if (responseJSON.get("success").getAsBoolean()) {
						loadComments(null, "1", false);
					}
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				sendView.setEnabled(true);
				sendView.setClickable(true);
				// On failure the typed text stays in the field and the button is re-enabled, so
				// the user can try again.
				ToastUtil.showToast(context, "提交评论失败");
			}

		});
	}

	/**
	 * Sends the comment id to the endpoint that registers support for a comment. Every path
	 * answers the page: with the JSON body, or with an empty result on a null body, bad status or
	 * failure.
	 */
	private void digComment(final JsInvocation invocation, String id) {
		ApiService webService = ApiClient.getService(ApiConfig.getBaseUrl());
		Map<String, String> paramsMap = RequestParams.create();
		paramsMap.put("id", id);

		Call<JsonObject> digCall = webService.digComment(paramsMap);
		digCall.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response != null && response.isSuccessful()) {
					JsonObject responseJSON = response.body();
					if (responseJSON != null) {
						try {
							JSONObject replyJSON = new JSONObject(responseJSON.toString());
							invocation.callback(invocation.buildResult(replyJSON));
						} catch (JSONException e) {
							// parse json fail.
							invocation.callback(invocation.buildResult(""));
						}
					} else {
						// bad response
						invocation.callback(invocation.buildResult(""));
					}
				} else {
					// bad response
					invocation.callback(invocation.buildResult(""));
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				invocation.callback(invocation.buildResult(""));
				// A network failure also shows a toast besides the empty result.
				ToastUtil.showToast(context, "网络错误，请连接后重试");
			}
		});
	}

	// Js Bridge
	public class ArticleJsHandler extends JsInvokeHandler {

		ArticleJsHandler(WebView jsWebView) {
			super(jsWebView);
		}

		/**
		 * Dispatches page calls by action name. Each data action answers through the same
		 * JsInvocation it received, either in a network callback or right away.
		 */
		@Override
		public void invoke(JsInvocation jsInvocation) {
			String url = jsInvocation.getUrl();
			String paramJson = jsInvocation.getParams();
			JsInvokeParam jsInvokeParam = null;
			// Params are parsed once. They are null when empty or malformed, and the actions that
			// need them then do nothing.
			try {
				if (!TextUtils.isEmpty(paramJson)) {
					Gson g = new Gson();
					jsInvokeParam = g.fromJson(paramJson, JsInvokeParam.class);
				}
			} catch (JsonSyntaxException e) {
				jsInvokeParam = null;
			}

			switch (jsInvocation.getAction()) {
			// 初始化页面数据
			case "pageInit": {
				// Returns the start data for the page, e.g. {"id":42,"fontScale":1.0}, so the page
				// knows which article to request and at what scale.
				JSONObject pageData = new JSONObject();
				try {
					pageData.put("id", ArticleDetailActivity.this.articleId);
					pageData.put("fontScale", FontScaleUtil.getFontScale());
				} catch (JSONException e) {
				}
				jsInvocation.callback(pageData);
				break;
			}
			// Http 服务请求
			case "getServerData":
				if (!TextUtils.isEmpty(url)) {
					// The article URL must match exactly; the comment URLs match by substring. The
					// mark check comes first because "comment/list/mark" also contains
					// "comment/list".
					if (TextUtils.equals(url, "http://www.medsite.example/webservices/article")) {
						loadArticle(jsInvocation);
					} else if (url.contains("webservices/comment/list/mark")) {
						loadMarkComments(jsInvocation);
					} else if (url.contains("webservices/comment/list")) {
						if (jsInvokeParam != null) {
							int pge = jsInvokeParam.params.pge;
							loadComments(jsInvocation, String.valueOf(pge), true);
						}
					} else if (url.contains("webservices/comment/dig")) {
						// 支持评论
						if (jsInvokeParam != null && jsInvokeParam.params != null && jsInvokeParam.params.id > 0) {
							String commentId = String.valueOf(jsInvokeParam.params.id);
							digComment(jsInvocation, commentId);
						}

					}
				}
				break;
			case "getAds":
				loadAds(jsInvocation);
				break;
			case "clickAd":
				onAdClick();
				break;
			// 打开图片相册
			case "openGallery":
				// Opens the image viewer at imgIndex, and only when at least one image URL was
				// passed.
				if (jsInvokeParam != null && jsInvokeParam.imgUrls != null && !jsInvokeParam.imgUrls.isEmpty()) {
					startActivity(ViewPictureActivity.newIntent(ArticleDetailActivity.this.context, jsInvokeParam.imgUrls, jsInvokeParam.imgIndex, 3));
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the rate-the-app panel and wires its three choices to onClick.
	 */
	private void showLikeAppDialog() {

		findViewById(R.id.ll_like_app).setVisibility(View.VISIBLE);

		findViewById(R.id.tv_very_much).setOnClickListener(this);
		findViewById(R.id.tv_not_really).setOnClickListener(this);
		findViewById(R.id.tv_not_now).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	

		// Handles the panel's three choices: open the market page, open the feedback conversation,
		// or dismiss.
		switch (v.getId()) {
		case R.id.tv_very_much:
			try {
				// If no market app can handle the intent, the exception is swallowed and
				// dismissLikeApp is skipped, so the panel stays visible.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_details)));
				startActivity(marketIntent);
				dismissLikeApp();
			} catch (ActivityNotFoundException e) {

			}
			break;
		case R.id.tv_not_really: {
			Bundle metaData = new Bundle();
			// The feedback screen receives the feedback agent's default conversation id as
			// "conversation_id".
			String conversationId = new com.umeng.fb.FeedbackAgent(context).getDefaultConversation().getId();
			metaData.putString("conversation_id", conversationId);
			Intent feedbackIntent = new Intent(context, ConversationActivity.class);
			feedbackIntent.putExtras(metaData);
			startActivity(feedbackIntent);
			dismissLikeApp();
			break;
		}
		case R.id.tv_not_now:
			dismissLikeApp();
			break;
		default:
			break;
		}
	}

	/**
	 * Every choice marks the app as rated for this account, records the time and resets the visit
	 * count to 0. While the rated flag stays true, onResume does not show the panel again for this
	 * account.
	 */
	private void dismissLikeApp() {
		
		findViewById(R.id.ll_like_app).setVisibility(View.GONE);
		
		//记录不再喜欢
		MyApplication.prefs.setRatedApp(true, MyApplication.getInstance().getAccountId());
		//记录点击不，好，有反馈的时间
		MyApplication.prefs.setRateActionTime(System.currentTimeMillis());
		//重置计数器
		MyApplication.prefs.setVisitCount(0, MyApplication.getInstance().getAccountId());
	}

	/**
	 * Starts analytics for the page and checks whether to show the rating prompt. Example: with
	 * the app not rated, a visit count of 2 shows nothing and a count of 3 shows the panel.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtil.onPageStart(this, pageName);
		// 计算是否要显示提示评价
		boolean hadLiked = MyApplication.prefs.hasRatedApp(MyApplication.getInstance().getAccountId());
		// 当前账号的计数
		int visitCount = MyApplication.prefs.getVisitCount(MyApplication.getInstance().getAccountId());
		// 用户还没评分且访问次数达到3次
		if (!hadLiked) {
			if (visitCount >= 3) {
				showLikeAppDialog();
			}
		}
	}
	
	
	/**
	 * Ends the analytics page opened in onResume, under the same pageName.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsUtil.onPageEnd(this, pageName);

	}

}
