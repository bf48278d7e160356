/*
 * Shows one guide in the web page guide.html, whose body comes from a locally cached JSON file,
 * with a catalog drawer and favorite and share actions. onCreate reads a GuideItem, or a bare id
 * and title, from the intent. It then wires the drawer, WebView and JS bridge, sets up the bottom
 * toolbar and share data, and loads the cached HTML and the page. The page gets its content by
 * calling the GuideJsBridge methods, which read the fields set by readIntentExtras and
 * loadGuideContent. Favorite state is read again on each FavoriteChangeEvent of type 2 and synced
 * in onStop.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sylatec.library.jsbridge.JsBridgeConfig;
import cn.sylatec.library.jsbridge.JsBridgeHandler;
import cn.sylatec.library.jsbridge.JsCallbackHelper;
import cn.sylatec.library.jsbridge.JsMethod;
import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleAnim;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleDrawable;
import cn.sylatec.medicinehelper.article.ArticleResources.ArticleString;
import cn.sylatec.medicinehelper.common.CommonApplication.CacheUtil;
import cn.sylatec.medicinehelper.common.CommonApplication.MemberUtil;
import cn.sylatec.medicinehelper.common.activity.ViewPictureActivity;
import cn.sylatec.medicinehelper.common.base.activity.BaseWebDetailActivity;
import cn.sylatec.medicinehelper.common.dialog.ShareDialog;
import cn.sylatec.medicinehelper.common.event.FavoriteChangeEvent;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.model.GuideItem;
import cn.sylatec.medicinehelper.common.model.HtmlDetailResult;
import cn.sylatec.medicinehelper.common.model.JsInvokeParam;
import cn.sylatec.medicinehelper.common.model.ShareBean;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.FileUtils;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsBottomToolbar;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsDrawerCatView;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import com.alibaba.android.arouter.facade.annotation.Route;

/**
 * 指南详情页
 */
@Route(path = "/article/guide/detail")
public class GuideDetailActivity extends BaseWebDetailActivity {

    /**
     * -1 when the intent has neither a "guideItem" nor an "id" extra.
     */
    private long guideId;
    private String title;
    /**
     * isFreeGuide, isProMember, hasMaker and publishDate are set only when a GuideItem was passed;
     * with a bare id they stay false or null.
     */
    private boolean isFreeGuide;
    private boolean isProMember;
    private boolean hasMaker;

    /**
     * Headings parsed from the cached HTML; the same list is cleared and refilled on each load.
     */
    private ArrayList<Spanned> catalog;

    private ShareBean shareBean;
    private GuideItem guideItem;
    private String publishDate;
    /**
     * Stays null or empty when no cached file could be read; it is sent to the page as the body in
     * pageInit.
     */
    private String guideHtml;

    /**
     * The item goes in as a Parcelable under "guideItem", the key readIntentExtras checks first.
     */
    public static Intent createIntent(Context context, GuideItem item) {
        Intent intent = new Intent(context, GuideDetailActivity.class);
        intent.putExtra("guideItem", item);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageStatisticType = 10;
        pageName = "guide_detail";

        // The order matters. readIntentExtras sets guideId and title, which initBottomToolbar uses to
        // build the share data. initDrawerAndWebView installs the JS bridge before
        // loadGuideContent loads guide.html, so the page's pageInit call gets an answer.
        readIntentExtras();
        setToolbarTitle();
        initDrawerAndWebView();
        initBottomToolbar();
        loadGuideContent();
        progressBar.startFakeProgress();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent.hasExtra("guideItem")) {
            guideItem = intent.getParcelableExtra("guideItem");
            guideId = guideItem.id;
            title = guideItem.title;
            // The free flag is the inverse of newSign; pageInit sends it back inverted again as
            // isNew.
            isFreeGuide = !guideItem.newSign;
            isProMember = MemberUtil.isProMember();
            hasMaker = !TextUtils.isEmpty(guideItem.maker);
            publishDate = guideItem.publishDate;
        } else {
            guideId = intent.getLongExtra("id", -1);
            title = intent.getStringExtra("title");
        }
        // Normalised to non-null, because the share text and the drawer title use it directly.
        title = TextUtils.isEmpty(title) ? "" : title;
    }

    /**
     * Returns the first non-empty field of maker, magazine and author. For example, an empty maker
     * and a magazine "X" give "X"; no GuideItem gives "".
     */
    private String getOrigin() {
        if (guideItem == null) {
            return "";
        }
        if (!TextUtils.isEmpty(guideItem.maker)) {
            return guideItem.maker;
        } else if (!TextUtils.isEmpty(guideItem.magazine)) {
            return guideItem.magazine;
        } else if (!TextUtils.isEmpty(guideItem.author)) {
            return guideItem.author;
        } else {
            return "";
        }
    }


    @Override
    protected void pageStatisticWithExtraInfo() {
        Map<String, Object> extra = new HashMap<>();
        // Both flags are sent as the strings "true" or "false".
        extra.put("freeguide", isFreeGuide ? "true" : "false");
        extra.put("promember", isProMember ? "true" : "false");
        AnalyticsUtils.trackPageWithExtra(this, pageName, extra);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with push_up_out after the base handles back.
        overridePendingTransition(0, ArticleAnim.push_up_out);
    }

    private void initBottomToolbar() {
        bottomToolbar.setStyle(1);
        bottomToolbar.setDrugsBottomToolbarListener(new DrugsBottomToolbar.TabClickListener() {
            @Override
            public void onTabClick(int tab) {
                // 1: catalog, 2: favorite, 3: share
                switch (tab) {
                    case 1:
                        drawerLayout.openDrawer(Gravity.START);
                        break;
                    case 2:
                        // The state is checked before toggling, so the event name matches the
                        // change the toggle makes: a guide that is not a favorite logs an add.
                        if (!FavoriteManager.isFavorite(mContext, 2, String.valueOf(guideId))) {
                            AnalyticsUtils.trackEventWithIds(mContext, pageName,
                                    "add_guide_favorite", guideId + "", title);
                        } else {
                            AnalyticsUtils.trackEventWithIds(mContext, pageName,
                                    "remove_guide_favorite", guideId + "", title);
                        }
                        FavoriteManager.toggleFavorite(mContext, 2, String.valueOf(guideId));
                        break;
                    case 3:
                        showShareDialog();
                        break;
                    default:
                        break;
                }
            }
        });
        // Sets the initial favorite icon; later changes arrive through onEvent.
        boolean favored = FavoriteManager.isFavorite(this, 2, String.valueOf(guideId));
        bottomToolbar.setFavorState(favored);
        // Uses guideId and title, so it relies on readIntentExtras having run first.
        initShareBean();
    }

    private void showShareDialog() {
        // Uses shareBean from initShareBean; both the bottom share tab and the toolbar's right
        // image lead here.
        ShareDialog dialog = ShareDialog.newInstance(3, shareBean);
        dialog.setChannelClickListener(new ShareDialog.OnChannelClickListener() {
            @Override
            public void onClickChannel(int channel) {
                Map<String, Object> extra = new HashMap<>();
                extra.put("channel", channel);
                // The chosen channel is logged as extra data alongside the guide id.
                AnalyticsUtils.trackEventFull(mContext, pageName, "guide_share",
                        guideId + "", "", "click", extra);
            }
        });
        FragmentUtils.addDialogFragment(this, dialog, "ShareGuideDetailFragment");
    }

    private void initShareBean() {
        shareBean = new ShareBean();
        shareBean.id = String.valueOf(guideId);
        shareBean.title = title;
        shareBean.imageUrl = getString(ArticleString.drugs_app_icon);
        shareBean.description = getString(ArticleString.share_drug_desc);
        // The share URL is formatted with guideId. The Weibo text is the title, two spaces, the
        // URL, one space, then the share_at string.
        shareBean.shareUrl = getString(ArticleString.share_guide_url, guideId);
        String at = getString(ArticleString.share_at);
        shareBean.weiboContent = shareBean.title + "  " + shareBean.shareUrl + " " + at;
        shareBean.shareIconId = ArticleDrawable.icon_120;
        shareBean.shareAppName = getString(ArticleString.app_name);
        shareBean.shareAppSiteUrl = getString(ArticleString.app_site_url);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        // Only RIGHT_IMAGE_1 is handled here, beyond what the base class does.
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_IMAGE_1) {
            showShareDialog();
        }
    }

    private void setToolbarTitle() {
        mDrugsToolbarView.setTitle("指南详情");
    }

    private void initDrawerAndWebView() {
        drawerCatView.setDrugsDrawerCatViewListener(new DrugsDrawerCatView.OnClickMenuListener() {
            @Override
            public void onClickMenu(String id, int position) {
                if (!TextUtils.isEmpty(id)) {
                    // Scrolls the page by passing the catalog id as a quoted string to
                    // window.goto; an empty id just closes the drawer.
                    webView.loadUrl("javascript:window.goto('" + id + "')");
                }
                drawerLayout.closeDrawer(Gravity.START);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the fake progress started in onCreate once the page has loaded.
                progressBar.finish();
            }
        });

        // Installs GuideJsBridge, whose methods answer the page's native calls.
        JsBridgeConfig.setupWebView(webView, new JsBridgeHandler(), new GuideJsBridge(webView));
    }

    private void loadGuideContent() {
        // The drawer catalog is filled only when cached HTML was found, but guide.html is loaded
        // either way.
        guideHtml = loadGuideHtml(guideId);
        if (!TextUtils.isEmpty(guideHtml)) {
            HtmlDetailResult data = HtmlDetailResult.initGuideCatalog(guideHtml);
            if (catalog == null) {
                catalog = new ArrayList<>();
            } else {
                catalog.clear();
            }
            // The parsed Spanned headings are copied, then turned into plain strings for the
            // drawer view.
            catalog.addAll(data.catalog);

            ArrayList<String> catalogs = new ArrayList<>();
            for (Spanned spanned : catalog) {
                catalogs.add(spanned.toString());
            }
            drawerCatView.setData(catalogs);
            drawerCatView.setTitle(title);
        }
        JsBridgeConfig.loadUrl(this, webView, "guide.html");
    }

    @Subscribe
    public void onEvent(FavoriteChangeEvent event) {
        // Only events of type 2 refresh the favorite icon.
        if (event.type == 2) {
            boolean favored = FavoriteManager.isFavorite(this, 2, String.valueOf(guideId));
            bottomToolbar.setFavorState(favored);
        }
    }

    private String loadGuideHtml(long id) {
        try {
            String path = FilePaths.getGuideJsonPath(id);
            // The cached file is read only when CacheUtil marks this id as downloaded; the guide
            // text sits under the JSON key "data".
            String file = CacheUtil.isDownloaded(id) ? FileUtils.readTextFile(path) : "";
            JSONObject object = new JSONObject(file);
            return object.getString("data");
        } catch (IOException ignored) {
        } catch (JSONException e) {
            // Deletes the cached file that could not be parsed as JSON; an IOException instead
            // returns "" and keeps the file.
            String path = FilePaths.getGuideJsonPath(id); //delete error format json
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        return "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Syncs favorites of type 2 whenever the page leaves the foreground.
        FavoriteManager.syncFavorites(this, 2, false);
    }

    private class GuideJsBridge extends WebViewJsBridge {
        public GuideJsBridge(WebView webView) {
            super(webView);
        }

        @JsMethod
        public void pageInit(HashMap<String, String> params, int callbackId) {
            JSONObject json = new JSONObject();
            try {
                json.put("title", title);
                json.put("body", guideHtml);
                json.put("fontScale", CacheUtil.getFontScale());
                json.put("origin", getOrigin());
                json.put("isNew", !isFreeGuide);
                json.put("isMakerAvailable", hasMaker);
                json.put("date", publishDate);
                if (guideItem != null) {
                    json.put("guideType", guideItem.guideType);
                }
            } catch (JSONException e) {
            }
            JsCallbackHelper.callbackWithJson(mWebView, json, callbackId);
        }

        @JsMethod
        public void getNetworkEnv(HashMap<String, String> params, int callbackId) {
            // When offline the reply holds code 200 and network "offline"; when online the reply
            // is an empty JSON object.
            JSONObject json = new JSONObject();
            try {
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    json.put("code", 200);
                    json.put("network", "offline");
                }
            } catch (JSONException e) {
            }
            JsCallbackHelper.callbackWithJson(mWebView, json, callbackId);
        }

        @JsMethod
        public void redirectToGuides(HashMap<String, String> params, int callbackId) {
            // Opens the maker's guide list only for a non-zero makerId, which is narrowed to int
            // for FramerGuideListActivity.start.
            if (guideItem != null && guideItem.makerId != 0) {
                FramerGuideListActivity.start(GuideDetailActivity.this, (int) guideItem.makerId, guideItem.maker);
                AnalyticsUtils.trackEvent(mContext, pageName, "click_maker");
            }
        }

        @JavascriptInterface
        @Override
        public void invoke(String method, String param, int callback) {
            // openGallery is handled natively and every other method goes to the base bridge. The
            // gallery needs a network connection: the parameter JSON is parsed with Gson, and the
            // picture viewer opens at imgIndex only when imgUrls is non-empty. When offline a
            // toast is shown instead.
            if (method.equals("openGallery")) {
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    Gson gson = new Gson();
                    JsInvokeParam img = gson.fromJson(param, JsInvokeParam.class);
                    ArrayList<String> urls = img.imgUrls;
                    int index = img.imgIndex;
                    if (urls != null && !urls.isEmpty()) {
                        startActivity(ViewPictureActivity.newIntent(mContext,
                                urls, index, 1));
                    }
                } else {
                    ToastUtil.showToast(mContext, getString(ArticleString.img_need_network));
                }
            } else {
                super.invoke(method, param, callback);
            }
        }
    }
}
