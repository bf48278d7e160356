/*
 * Robolectric tests drive the news screens: the main activity's feed, the news tab's two pages,
 * the topic and tag list activities, the article page and the article search. Each test builds
 * activities from intents it captures from earlier clicks and waits through await until
 * asynchronously loaded rows or answers appear. The helpers read lists by the texts of their
 * laid-out rows, walk fragment managers recursively, and stand in for the page script by invoking
 * the JS bridge and waiting for the callback URL it loads. Every test ends by signing out, so
 * tests that sign in leave no user behind.
 */
package cn.sylatec.medicinehelper.article;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.MainActivity;
import cn.sylatec.medicinehelper.article.biz.news.ArticleDetailActivity;
import cn.sylatec.medicinehelper.article.biz.news.NewsListActivity;
import cn.sylatec.medicinehelper.article.biz.news.TopicListActivity;
import cn.sylatec.medicinehelper.article.biz.news.search.NewsSearchActivity;
import cn.sylatec.medicinehelper.article.biz.news.tab.NewsArticleFragment;
import cn.sylatec.medicinehelper.article.biz.news.tab.NewsTabFragment;
import cn.sylatec.medicinehelper.article.biz.news.tab.TopicFragment;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.webtool.CustomActionWebView;
import cn.sylatec.medicinehelper.common.webtool.js.JsBridge;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.drug.biz.drug.SimpleDrugActivity;
import cn.sylatec.medicinehelper.user.UserTestSupport;
import cn.sylatec.testing.DrugDb;
import cn.sylatec.testing.Screen;
import cn.sylatec.testing.ServerRule;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * News: the news tab with articles and topics, a topic's and a tag's lists, reading an
 * article (comments, votes, favourite, share, correction) and the article search.
 */
@RunWith(RobolectricTestRunner.class)
// a phone's screen (Robolectric's default is 320x470), so that the lists' first rows fit on it
@Config(application = CommonApplication.class, qualifiers = "w411dp-h891dp")
public class NewsJobTest {

    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Runs after each test, including failed ones, so a sign-in made by one test cannot change
     * what the next test sees.
     */
    @After
    public void signOut() {
        UserTestSupport.signOut();
    }

    @Test
    public void homeRowsOpenTheirArticleOrTopicAndTheNewsTabShowsBothPages() throws Exception {
        // The drug database is installed before MainActivity is built, so it is in place when the
        // activity sets up.
        DrugDb.install();
        UserTestSupport.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rows arrive asynchronously, and row() returns null until a matching row has height, so
        // the test waits for both the container and the topic's row.
        assertTrue(await(() -> main.findViewById(R.id.ll_news_container) != null
                && row(main.findViewById(R.id.ll_news_container), "抗菌药物合理使用专题") != null));
        ViewGroup feed = main.findViewById(R.id.ll_news_container);

        // an article's row opens the article
        row(feed, "布洛芬说明书修订：新").performClick();
        // getNextStartedActivity removes the intent it returns, so later calls see only activities
        // started after this one.
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), read.getComponent().getClassName());
        // A default of -1 makes the assertion fail if the id extra is missing.
        assertEquals(4001, read.getIntExtra("id", -1));

        // the topic's row is labelled as one and opens the topic with its articles
        View topicRow = row(feed, "抗菌药物合理使用专题");
        // The topic row and the article row carry different labels, so both are checked to show
        // the label depends on the row's kind.
        assertEquals(main.getString(R.string.tag_special), Screen.texts(topicRow.findViewById(R.id.tv_label)));
        assertEquals(main.getString(R.string.tag_exp), Screen.texts(row(feed, "布洛芬说明书修订：新").findViewById(R.id.tv_label)));
        topicRow.performClick();
        Intent topicIntent = shadowOf(main).getNextStartedActivity();
        // A topic's id travels as a string extra, while an article's id is an int extra.
        assertEquals("51", topicIntent.getStringExtra("topic_tag_id"));
        // The topic activity is built from the captured intent, so it gets exactly the extras the
        // feed put in it.
        TopicListActivity topic = Robolectric.buildActivity(TopicListActivity.class, topicIntent).setup().get();
        RecyclerView topicRows = topic.findViewById(R.id.rv_topic_list);
        assertTrue(await(() -> Screen.texts(topicRows).contains("抗菌药物分级管理要点")));
        // The titles are joined by |, and the list's footer text comes last, so this also proves
        // no further page is pending.
        assertEquals("抗菌药物合理使用专题|社区获得性肺炎的经验|头孢类抗菌药与饮酒：|静脉输液配伍禁忌速查|抗菌药物分级管理要点|没有更多数据",
                titles(topicRows));

        // 更多 opens the news tab: its two pages have a size and show their rows
        main.findViewById(R.id.rl_news_more).performClick();
        // The fragment is searched through every nested fragment manager, because the test does
        // not rely on where the tab is hosted.
        assertTrue(await(() -> find(main.getSupportFragmentManager(), NewsTabFragment.class) != null));
        NewsTabFragment tab = find(main.getSupportFragmentManager(), NewsTabFragment.class);
        assertTrue(await(() -> child(tab, NewsArticleFragment.class) != null));
        // The article page lives in the tab's child fragment manager, so it is found through
        // child() rather than the activity's manager.
        RecyclerView articles = child(tab, NewsArticleFragment.class).getView().findViewById(R.id.rv_load_more);
        assertTrue(await(() -> row(articles, "社区获得性肺炎的经验") != null));
        assertSized(child(tab, NewsArticleFragment.class).getView());
        // Only a prefix is checked because more rows may follow; the message shows the actual
        // titles when the check fails.
        assertTrue(titles(articles), titles(articles).startsWith("布洛芬说明书修订：新|抗菌药物合理使用专题|一图读懂：2型糖尿病|社区获得性肺炎的经验"));
        row(articles, "社区获得性肺炎的经验").performClick();
        read = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(4003, read.getIntExtra("id", -1));
        // The default false means this passes only if the flag was put in the intent.
        assertTrue(read.getBooleanExtra("qa_tag", false));

        ((ViewPager) tab.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        assertTrue(await(() -> child(tab, TopicFragment.class) != null));
        RecyclerView topics = child(tab, TopicFragment.class).getView().findViewById(R.id.rv_load_more);
        assertTrue(await(() -> row(topics, "糖尿病用药专题") != null));
        assertSized(child(tab, TopicFragment.class).getView());
        assertEquals("抗菌药物合理使用专题|糖尿病用药专题|没有更多数据", titles(topics));
        row(topics, "糖尿病用药专题").performClick();
        assertEquals("52", shadowOf(main).getNextStartedActivity().getStringExtra("topic_tag_id"));
    }

    @Test
    public void aDrugsArticlesAreTheTagsOfItsNamesAndATopicWithoutDetailsIsFetched() throws Exception {
        DrugDb.install();
        // The drug's id is put as a long, unlike the int id of an article intent.
        Intent drugIntent = new Intent(RuntimeEnvironment.getApplication(), SimpleDrugActivity.class)
                .putExtra("id", 1008L).putExtra("title", "布洛芬缓释胶囊");
        SimpleDrugActivity drug = Robolectric.buildActivity(SimpleDrugActivity.class, drugIntent).setup().get();
        // the names 布洛芬缓释胶囊,…,布洛芬 are looked up one by one: the ingredient's tag brings its two articles
        assertTrue(await(() -> !titleOf(drug.findViewById(R.id.news_item_first)).isEmpty()));
        assertEquals("布洛芬说明书修订：新", titleOf(drug.findViewById(R.id.news_item_first)));
        assertEquals("儿童发热的正确处理", titleOf(drug.findViewById(R.id.news_item_second)));

        drug.findViewById(R.id.rl_news_more).performClick();
        // The list's intent is read from the application's shadow, not from the drug activity's.
        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, more).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_load_more);
        assertTrue(await(() -> row(rows, "儿童发热的正确处理") != null));
        assertEquals("布洛芬说明书修订：新|儿童发热的正确处理|没有更多数据", titles(rows));

        // opened with the topic's id alone: the head is filled from the server's topic detail
        TopicListActivity topic = Robolectric.buildActivity(TopicListActivity.class,
                TopicListActivity.createIntent(list, "52", null, null, null)).setup().get();
        // Only the id is passed to createIntent, so the expected head title can only come from the
        // server's topic detail.
        RecyclerView rv = topic.findViewById(R.id.rv_topic_list);
        assertTrue(await(() -> Screen.texts(rv).contains("降糖药新进展一览")));
        assertEquals("糖尿病用药专题|一图读懂：2型糖尿病|降糖药新进展一览|没有更多数据", titles(rv));
    }

    @Test
    public void articlePageGetsTheArticleItsCommentsVotesAndAPostedComment() throws Exception {
        // The user is signed in before the page is built, so every bridge call below runs as that
        // member.
        ArticleTestSupport.signInAsProMember();
        ArticleDetailActivity page = Robolectric.buildActivity(ArticleDetailActivity.class,
                ArticleDetailActivity.createIntentWithFlags(RuntimeEnvironment.getApplication(), 4003, true, false,
                        "news_list")).setup().get();
        WebView web = page.findViewById(R.id.wv_article);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("article.html"));
        // The bridge is fetched under the name the page script calls, so invoking it here stands
        // in for the page itself.
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("AndroidJSBridger");

        // Each call gets a new index; reusing one would let call() accept the previous callback
        // URL, which ends the same way.
        String init = call(web, bridge, "pageInit", "{}", 1);
        assertTrue(init, init.contains("\"id\":4003"));
        String article = call(web, bridge, "getServerData",
                "{\"url\":\"http://www.article-service.example/webservices/article\",\"params\":{\"id\":4003}}", 2);
        assertTrue(article, article.contains("社区获得性肺炎的经验性抗菌治疗"));
        String comments = call(web, bridge, "getServerData", commentList(1), 3);
        assertTrue(comments, comments.contains("收藏了。"));

        // an up-vote is kept: the comment's count rises
        String vote = call(web, bridge, "getServerData",
                "{\"url\":\"http://www.article-service.example/webservices/comment/dig\",\"params\":{\"id\":7003}}", 4);
        // The dig answer is checked for success here; its effect on the count is checked after the
        // comment list is fetched again.
        assertTrue(vote, vote.contains("\"success\":true"));

        // a comment typed in the bottom bar is posted and listed
        page.findViewById(R.id.tv_fake_input).performClick();
        ((EditText) page.findViewById(R.id.et_input)).setText("请问儿童剂量？");
        page.findViewById(R.id.tv_send_comment).performClick();
        // The post's result shows only as a toast, so the test waits until the latest toast holds
        // that text.
        assertTrue(await(() -> "评论将择优筛选后显示在精彩评论中".equals(ShadowToast.getTextOfLatestToast())));
        String after = call(web, bridge, "getServerData", commentList(1), 5);
        assertTrue(after, after.contains("请问儿童剂量？"));
        // [^}]* keeps the match inside one JSON object, so the count of 1 belongs to comment 7003
        // and not to a later comment.
        assertTrue(after, after.matches(".*\"id\":7003,[^}]*\"digg\":1.*"));

        // a down-vote takes it back
        call(web, bridge, "getServerData",
                "{\"url\":\"http://www.article-service.example/webservices/comment/bury\",\"params\":{\"id\":7003}}", 6);
        // After the bury call the same comment's count must read 0 again.
        assertTrue(call(web, bridge, "getServerData", commentList(1), 7).matches(".*\"id\":7003,[^}]*\"digg\":0.*"));

        // a page past the last one gets no comments
        String past = call(web, bridge, "getServerData", commentList(3), 8);
        // Page 3 lies past the comments fetched, and the answer carries code 404 instead of rows.
        assertTrue(past, past.contains("\"code\":404"));
    }

    @Test
    public void articleIsFavouredSharedAndReportedForCorrection() throws Exception {
        ArticleDetailActivity page = Robolectric.buildActivity(ArticleDetailActivity.class,
                ArticleDetailActivity.createIntentWithFlags(RuntimeEnvironment.getApplication(), 4005, true, false,
                        "news_list")).setup().get();
        WebView web = page.findViewById(R.id.wv_article);
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("AndroidJSBridger");
        // The article is fetched through the bridge before any button is used.
        call(web, bridge, "getServerData",
                "{\"url\":\"http://www.article-service.example/webservices/article\",\"params\":{\"id\":4005}}", 1);

        // the first article opened shows the swipe-back guide over it
        assertEquals(cn.sylatec.medicinehelper.article.activity.SwipeBackGuideActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // nobody signed in: the server asks for a sign-in and the login page opens, nothing is favoured
        FavoriteManager.removeFavorite(page, 5, "4005");
        // The favourite was removed just before, so the click starts from an unfavoured article
        // with nobody signed in.
        page.findViewById(R.id.iv_favor_article).performClick();
        // peekNextStartedActivity does not remove the intent, so the next line still reads the
        // login activity.
        assertTrue(await(() -> shadowOf(page).peekNextStartedActivity() != null));
        assertEquals(cn.sylatec.sso.v2.activity.SSOLoginActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertFalse(FavoriteManager.isFavorite(page, 5, "4005"));

        // After sign-in the first click adds the favourite and the second removes it, each awaited
        // through FavoriteManager.
        ArticleTestSupport.signInAsProMember();
        page.findViewById(R.id.iv_favor_article).performClick();
        assertTrue(await(() -> FavoriteManager.isFavorite(page, 5, "4005")));
        page.findViewById(R.id.iv_favor_article).performClick();
        assertTrue(await(() -> !FavoriteManager.isFavorite(page, 5, "4005")));

        page.findViewById(R.id.iv_share_article).performClick();
        // Idling the main looper runs the posted fragment transaction, so the share fragment can
        // be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("ArticleDetailActivity"));

        // the selection menu's correction item opens the correction page for this article
        java.lang.reflect.Field listener = CustomActionWebView.class.getDeclaredField("menuClickListener");
        // The listener is read through reflection on the declared field; setAccessible lets the
        // test read it whatever its access.
        listener.setAccessible(true);
        ((CustomActionWebView.CustomMenuClickListener) listener.get(web)).onCustomMenuClick("纠错", "每次10mg/kg");
        Intent correct = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cn.sylatec.medicinehelper.drug.biz.drug.NewDrugCorrectActivity.class.getName(),
                correct.getComponent().getClassName());
        // A default of 0 makes a missing id fail, and the id must arrive as a long.
        assertEquals(4005L, correct.getLongExtra("id", 0));
        assertEquals("每次10mg/kg", correct.getStringExtra("content"));
        assertEquals("儿童发热的正确处理", correct.getStringExtra("title"));
    }

    @Test
    public void aSelectionWithALineBreakAndQuotesIsCopiedAsSelected() throws Exception {
        ArticleDetailActivity page = Robolectric.buildActivity(ArticleDetailActivity.class,
                ArticleDetailActivity.createIntentWithFlags(RuntimeEnvironment.getApplication(), 4005, true, false,
                        "news_list")).setup().get();
        // The view is held as CustomActionWebView so its startActionMode is the one exercised.
        CustomActionWebView web = page.findViewById(R.id.wv_article);
        // text is selected: the selection menu holds the article's items, 复制 first
        ActionMode mode = web.startActionMode(new ActionMode.Callback() {
            // This callback adds no items, so every item on the menu comes from the web view's own
            // handling.
            @Override public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            @Override public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(ActionMode m) { }
        });
        assertEquals("复制", mode.getMenu().getItem(0).getTitle().toString());
        // Running the first item starts the selection script, whose callback is answered below.
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);

        // the page answers the selection script with the text as a JSON string
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"每次10mg/kg，\\n\\\"最大量\\\"见说明书\"");
        // The callback got a JSON string literal; the clipboard must hold it decoded, with \n as a
        // line break and \" as a plain quote.
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("每次10mg/kg，\n\"最大量\"见说明书", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void searchFindsArticlesAndNothingForAnUnknownWord() throws Exception {
        NewsSearchActivity search = Robolectric.buildActivity(NewsSearchActivity.class).setup().get();
        DrugsSearchView searchView = search.findViewById(R.id.search);
        RecyclerView results = search.findViewById(R.id.sch_rv);

        // type() sends Enter, which is what starts the search.
        type(searchView, "抗菌");
        String expected = "抗菌药物合理使用专题|社区获得性肺炎的经验性抗菌治疗|头孢类抗菌药与饮酒：双硫仑样反应|抗菌药物分级管理要点|没有更多了";
        assertTrue(await(() -> row(results, "抗菌药物分级管理要点") != null));
        // The result of this wait is not asserted; it gives the list time to settle before the
        // exact check on the next line.
        await(() -> expected.equals(titles(results)));
        assertEquals(expected, titles(results));

        // a word no article holds: no rows are added and only the word that found something is kept
        type(searchView, "无此文章");
        // For two seconds the looper is drained every 20 ms and the rows must stay the same each
        // time, so a late answer that adds rows would fail.
        long until = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected, titles(results));
            Thread.sleep(20);
        }
        ArrayList<HistoryItem> history = HistoryItem.getHistoryMap(search, 6, 10);
        // A single history entry shows the word that found nothing was not stored.
        assertEquals(1, history.size());
        assertEquals("抗菌", history.get(0).name);
        // The history list stays hidden while the search results are shown.
        assertFalse(search.findViewById(R.id.rv_sch_history).isShown());
    }

    private static String commentList(int page) {
        // The page number goes into the pge parameter unchanged, with 10 comments per page.
        return "{\"url\":\"http://www.article-service.example/webservices/comment/list/mark\",\"params\":{\"pge\":"
                + page + ",\"limit\":10}}";
    }

    /** What the page does through window.AndroidJSBridger.invoke: the answer is the callback the app loads. */
    private static String call(WebView web, JsBridge bridge, String method, String params, int index)
            throws Exception {
        // The app answers asynchronously by loading a javascript: URL that calls back with the
        // same index.
        bridge.invoke(method, params, index);
        String end = ", " + index + ")";
        // Only the last loaded URL is checked, so the wait ends when this call's callback is the
        // newest one loaded.
        assertTrue(await(() -> {
            String url = shadowOf(web).getLastLoadedUrl();
            return url != null && url.startsWith("javascript:DXYJSBridge.callback(") && url.endsWith(end);
        }));
        // The whole javascript: URL is returned, and callers search it with contains or matches.
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The shown row of a list (a RecyclerView or the home feed) whose shown texts hold the text. */
    private static View row(ViewGroup list, String text) {
        // Only attached children are scanned, so a RecyclerView row scrolled off screen is never
        // found; the tall screen qualifier keeps the needed rows on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows that are not yet laid out have height 0 and are skipped even when their texts
            // match.
            if (row.getHeight() > 0 && Screen.texts(row).contains(text)) {
                return row;
            }
        }
        // null means no laid-out row matches yet, which callers wait on through await.
        return null;
    }

    /** The titles (the first text) of the shown rows, each row less high than its list. */
    private static String titles(ViewGroup list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String texts = Screen.texts(row);
            // Rows with no text at all add no title and are not size-checked.
            if (!texts.isEmpty()) {
                // Each titled row must be laid out and shorter than its list, so a row stretched
                // to the list's full height fails with its texts as the message.
                assertTrue(texts, row.getHeight() > 0 && row.getHeight() < list.getHeight());
                // Only the first |-separated text is taken; for example texts "A|B" and then "C|D"
                // give "A|C", with no leading separator.
                titles.append(titles.length() == 0 ? "" : "|").append(texts.split("\\|")[0]);
            }
        }
        return titles.toString();
    }

    private static String titleOf(View newsItemView) {
        // The news item's title is read from its title TextView, which may be empty before
        // loading.
        return ((TextView) newsItemView.findViewById(R.id.title)).getText().toString();
    }

    private static void assertSized(View page) {
        assertTrue(page.isShown());
        // The message gives the size as width x height, for example 0x0 for a page that was never
        // laid out.
        assertTrue(page.getWidth() + "x" + page.getHeight(), page.getWidth() > 0 && page.getHeight() > 0);
    }

    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // The search starts in the parent's child manager and goes down from there, never up to
        // the activity.
        return find(parent.getChildFragmentManager(), type);
    }

    /** The fragment of that type with a view, among the manager's fragments and their children. */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // The search is depth-first; a fragment of the right type without a view is skipped, but
        // its children are still searched.
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static void type(DrugsSearchView searchView, String text) {
        searchView.getEditTextView().setText(text);
        // Only an ACTION_DOWN Enter event is dispatched, and that is what starts the search.
        searchView.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Idling runs the work that setText and the key event posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
