package cn.sylatec.medicinehelper.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.article.biz.news.ArticleDetailActivity;
import cn.sylatec.medicinehelper.article.biz.news.NewsListActivity;
import cn.sylatec.medicinehelper.article.biz.news.TopicListActivity;
import cn.sylatec.medicinehelper.article.biz.news.a.NewsArticleFragment;
import cn.sylatec.medicinehelper.article.biz.news.a.NewsTabFragment;
import cn.sylatec.medicinehelper.article.biz.news.a.TopicFragment;
import cn.sylatec.medicinehelper.article.biz.news.search.NewsSearchActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.model.HistoryItem;
import cn.sylatec.medicinehelper.common.model.NewsItem;
import cn.sylatec.medicinehelper.common.model.TopicBean;
import cn.sylatec.medicinehelper.common.webtool.CustomActionWebView;
import cn.sylatec.medicinehelper.common.webtool.js.JsBridge;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.testing.ServerRule;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
 * News (jobs 24-26): the news tab with articles and topics, a topic's and a tag's lists, reading an
 * article (comments, votes, favourite, share, correction) and the article search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class NewsJobTest {

    @Rule
    public ServerRule server = new ServerRule();

    @After
    public void signOut() {
        ArticleTestSupport.signOut();
    }

    @Test
    public void newsTabListsTheAppsArticlesAndTopicsAndATopicListsItsArticles() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(R.style.AppTheme_NoActionBar);
        NewsTabFragment tab = NewsTabFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        await(() -> child(tab, NewsArticleFragment.class) != null && child(tab, TopicFragment.class) != null);
        BaseQuickAdapter<?, ?> articles = adapterOf(child(tab, NewsArticleFragment.class).getView());
        await(() -> !articles.getData().isEmpty() && ((NewsItem) articles.getData().get(0)).id != 0);
        // all twelve sample articles carry the app's tag 53114, newest first
        assertEquals(4001, ((NewsItem) articles.getData().get(0)).id);
        assertEquals(12, ids(articles).size());

        articles.getOnItemClickListener().onItemClick(articles, null, 2);
        Intent read = shadowOf(host).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(4003, read.getIntExtra("id", -1));
        assertTrue(read.getBooleanExtra("qa_tag", false));

        BaseQuickAdapter<?, ?> topics = adapterOf(child(tab, TopicFragment.class).getView());
        await(() -> topics.getData().size() == 2 && ((TopicBean) topics.getData().get(0)).specialTagId != 0);
        topics.getOnItemClickListener().onItemClick(topics, null, 0);
        Intent topicIntent = shadowOf(host).getNextStartedActivity();
        assertEquals("51", topicIntent.getStringExtra("topic_tag_id"));

        TopicListActivity topic = Robolectric.buildActivity(TopicListActivity.class, topicIntent).setup().get();
        BaseQuickAdapter<?, ?> topicArticles = adapterOf(topic.findViewById(R.id.rv_topic_list));
        await(() -> !topicArticles.getData().isEmpty());
        List<Integer> expected = new ArrayList<>();
        expected.add(4003);
        expected.add(4006);
        expected.add(4007);
        expected.add(4011);
        assertEquals(expected, ids(topicArticles));
    }

    @Test
    public void aTagsListHoldsOnlyItsArticlesAndATopicWithoutDetailsIsFetched() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsListActivity.class)
                .putExtra("tag_id", "4").putExtra("title", "循证医学");
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
        BaseQuickAdapter<?, ?> rows = adapterOf(list.findViewById(R.id.rv_load_more));
        await(() -> !rows.getData().isEmpty());
        List<Integer> expected = new ArrayList<>();
        expected.add(4004);
        expected.add(4008);
        expected.add(4012);
        assertEquals(expected, ids(rows));

        // opened with the topic's id alone: the head is filled from the server's topic detail
        TopicListActivity topic = Robolectric.buildActivity(TopicListActivity.class,
                TopicListActivity.createIntent(list, "52", null, null, null)).setup().get();
        RecyclerView rv = topic.findViewById(R.id.rv_topic_list);
        BaseQuickAdapter<?, ?> adapter = adapterOf(rv);
        await(() -> adapter.getHeaderLayoutCount() == 1 && adapter.getData().size() == 2);
        android.widget.TextView title = adapter.getHeaderLayout().findViewById(R.id.tv_topic_title);
        assertEquals("糖尿病用药专题", title.getText().toString());
    }

    @Test
    public void articlePageGetsTheArticleItsCommentsVotesAndAPostedComment() throws Exception {
        ArticleTestSupport.signInAsProMember();
        ArticleDetailActivity page = Robolectric.buildActivity(ArticleDetailActivity.class,
                ArticleDetailActivity.createIntentWithFlags(RuntimeEnvironment.getApplication(), 4003, true, false,
                        "news_list")).setup().get();
        WebView web = page.findViewById(R.id.wv_article);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("article.html"));
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("AndroidJSBridger");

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
        assertTrue(vote, vote.contains("\"success\":true"));

        // a comment typed in the bottom bar is posted and listed
        page.findViewById(R.id.tv_fake_input).performClick();
        ((EditText) page.findViewById(R.id.et_input)).setText("请问儿童剂量？");
        page.findViewById(R.id.tv_send_comment).performClick();
        await(() -> "评论将择优筛选后显示在精彩评论中".equals(ShadowToast.getTextOfLatestToast()));
        String after = call(web, bridge, "getServerData", commentList(1), 5);
        assertTrue(after, after.contains("请问儿童剂量？"));
        assertTrue(after, after.matches(".*\"id\":7003,[^}]*\"digg\":1.*"));

        // a down-vote takes it back
        call(web, bridge, "getServerData",
                "{\"url\":\"http://www.article-service.example/webservices/comment/bury\",\"params\":{\"id\":7003}}", 6);
        assertTrue(call(web, bridge, "getServerData", commentList(1), 7).matches(".*\"id\":7003,[^}]*\"digg\":0.*"));

        // a page past the last one gets no comments
        String past = call(web, bridge, "getServerData", commentList(3), 8);
        assertTrue(past, past.contains("\"code\":404"));
    }

    @Test
    public void articleIsFavouredSharedAndReportedForCorrection() throws Exception {
        ArticleDetailActivity page = Robolectric.buildActivity(ArticleDetailActivity.class,
                ArticleDetailActivity.createIntentWithFlags(RuntimeEnvironment.getApplication(), 4005, true, false,
                        "news_list")).setup().get();
        WebView web = page.findViewById(R.id.wv_article);
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("AndroidJSBridger");
        call(web, bridge, "getServerData",
                "{\"url\":\"http://www.article-service.example/webservices/article\",\"params\":{\"id\":4005}}", 1);

        // the first article opened shows the swipe-back guide over it
        assertEquals(cn.sylatec.medicinehelper.article.activity.SwipeBackGuideActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // nobody signed in: the server asks for a sign-in and the login page opens, nothing is favoured
        FavoriteManager.removeFavorite(page, 5, "4005");
        page.findViewById(R.id.iv_favor_article).performClick();
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(cn.sylatec.sso.v2.activity.SSOLoginActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertFalse(FavoriteManager.isFavorite(page, 5, "4005"));

        ArticleTestSupport.signInAsProMember();
        page.findViewById(R.id.iv_favor_article).performClick();
        await(() -> FavoriteManager.isFavorite(page, 5, "4005"));
        page.findViewById(R.id.iv_favor_article).performClick();
        await(() -> !FavoriteManager.isFavorite(page, 5, "4005"));

        page.findViewById(R.id.iv_share_article).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("ArticleDetailActivity"));

        // the selection menu's correction item opens the correction page for this article
        java.lang.reflect.Field listener = CustomActionWebView.class.getDeclaredField("menuClickListener");
        listener.setAccessible(true);
        ((CustomActionWebView.CustomMenuClickListener) listener.get(web)).onCustomMenuClick("纠错", "每次10mg/kg");
        Intent correct = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cn.sylatec.medicinehelper.drug.biz.drug.NewDrugCorrectActivity.class.getName(),
                correct.getComponent().getClassName());
        assertEquals(4005L, correct.getLongExtra("id", 0));
        assertEquals("每次10mg/kg", correct.getStringExtra("content"));
        assertEquals("儿童发热的正确处理", correct.getStringExtra("title"));
    }

    @Test
    public void searchFindsArticlesAndNothingForAnUnknownWord() throws Exception {
        NewsSearchActivity search = Robolectric.buildActivity(NewsSearchActivity.class).setup().get();
        DrugsSearchView searchView = search.findViewById(R.id.search);
        RecyclerView results = search.findViewById(R.id.sch_rv);
        BaseQuickAdapter<?, ?> adapter = adapterOf(results);

        type(searchView, "抗菌");
        await(() -> !adapter.getData().isEmpty());
        List<Integer> expected = new ArrayList<>();
        expected.add(4003);
        expected.add(4006);
        expected.add(4011);
        assertEquals(expected, ids(adapter));
        assertEquals(View.VISIBLE, results.getVisibility());

        // a word no article holds: no rows are added and only the word that found something is kept
        type(searchView, "无此文章");
        long until = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected, ids(adapter));
            Thread.sleep(20);
        }
        ArrayList<HistoryItem> history = HistoryItem.getHistoryMap(search, 6, 10);
        assertEquals(1, history.size());
        assertEquals("抗菌", history.get(0).name);
        assertFalse(search.findViewById(R.id.rv_sch_history).getVisibility() == View.VISIBLE);
    }

    private static String commentList(int page) {
        return "{\"url\":\"http://www.article-service.example/webservices/comment/list/mark\",\"params\":{\"pge\":"
                + page + ",\"limit\":10}}";
    }

    /** What the page does through window.AndroidJSBridger.invoke: the answer is the callback the app loads. */
    private static String call(WebView web, JsBridge bridge, String method, String params, int index)
            throws Exception {
        bridge.invoke(method, params, index);
        String end = ", " + index + ")";
        await(() -> {
            String url = shadowOf(web).getLastLoadedUrl();
            return url != null && url.startsWith("javascript:DXYJSBridge.callback(") && url.endsWith(end);
        });
        return shadowOf(web).getLastLoadedUrl();
    }

    private static BaseQuickAdapter<?, ?> adapterOf(View view) {
        RecyclerView rv = view instanceof RecyclerView ? (RecyclerView) view : view.findViewById(R.id.rv_load_more);
        return (BaseQuickAdapter<?, ?>) rv.getAdapter();
    }

    private static List<Integer> ids(BaseQuickAdapter<?, ?> adapter) {
        List<Integer> ids = new ArrayList<>();
        for (Object o : adapter.getData()) {
            NewsItem item = (NewsItem) o;
            if (item.labelType != 19) {
                ids.add(item.id);
            }
        }
        return ids;
    }

    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static void type(DrugsSearchView searchView, String text) {
        searchView.getEditTextView().setText(text);
        searchView.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock too (the screens post delayed work), until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
