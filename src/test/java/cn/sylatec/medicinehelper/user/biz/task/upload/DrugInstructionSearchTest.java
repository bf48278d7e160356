package cn.sylatec.medicinehelper.user.biz.task.upload;

import static cn.sylatec.testing.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sylatec.library.jsbridge.WebViewJsBridge;
import cn.sylatec.medicinehelper.common.model.user.DrugTaskBean;
import cn.sylatec.medicinehelper.common.network.ApiUrls;
import cn.sylatec.medicinehelper.common.widgets.DrugsSearchView;
import cn.sylatec.medicinehelper.user.R;
import cn.sylatec.medicinehelper.user.SignedInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Searching the instruction-upload tasks lists the server's matching drug with a claim button, or
 * says that nothing was found; a submission the server refuses is told with a toast. Runs under
 * the manifest's application, which gives the state pages (loading, no result) their layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class DrugInstructionSearchTest {

    @Rule
    public SignedInRule signedIn = new SignedInRule();

    @Test
    public void searchListsTheMatchingTaskToClaim() {
        DrugInstructionSearchActivity activity = Robolectric.buildActivity(DrugInstructionSearchActivity.class).setup().get();
        DrugsSearchView search = activity.findViewById(R.id.search);
        search.getEditTextView().setText("布洛芬");
        search.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        RecyclerView results = activity.findViewById(R.id.rl_result);
        assertTrue(await(() -> results.getChildCount() > 0));
        assertEquals("布洛芬缓释胶囊", ((TextView) results.getChildAt(0).findViewById(R.id.textTitle)).getText().toString());
        assertEquals("认领", ((TextView) results.getChildAt(0).findViewById(R.id.textButton)).getText().toString());

        // a search with no hit ends on the no-result page, not on "正在加载…"
        search.getEditTextView().setText("无此药品");
        search.getEditTextView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(await(() -> "没有找到相关结果".equals(shownState((ViewGroup) results.getParent()))));
    }

    @Test
    public void aReusedRowShowsTheDetailsOfItsNewTask() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        ClaimTaskAdapter adapter = new ClaimTaskAdapter(ClaimTaskAdapter.TaskState.ORIGINAL);
        list.setAdapter(adapter);

        // a task with neither approval number nor maker, then one with both in the same row
        adapter.setNewData(new ArrayList<>(Arrays.asList(task("维生素C片", null, null))));
        assertTrue(await(() -> list.getChildCount() > 0));
        adapter.setNewData(new ArrayList<>(Arrays.asList(task("阿莫西林胶囊", "国药准字H90000001", "华康示例制药有限公司"))));
        assertTrue(await(() -> "阿莫西林胶囊".equals(((TextView) list.getChildAt(0).findViewById(R.id.textTitle)).getText().toString())));
        TextView code = list.getChildAt(0).findViewById(R.id.textApproveCode);
        TextView company = list.getChildAt(0).findViewById(R.id.textCompany);
        assertTrue(code.isShown());
        assertEquals("批准文号：国药准字H90000001", code.getText().toString());
        assertTrue(company.isShown());
        assertEquals("生产企业：华康示例制药有限公司", company.getText().toString());

        // a task with a maker but no approval number: the maker shows once, in the first line
        adapter.setNewData(new ArrayList<>(Arrays.asList(task("板蓝示例颗粒", null, "青禾示例药业股份有限公司"))));
        assertTrue(await(() -> "板蓝示例颗粒".equals(((TextView) list.getChildAt(0).findViewById(R.id.textTitle)).getText().toString())));
        code = list.getChildAt(0).findViewById(R.id.textApproveCode);
        company = list.getChildAt(0).findViewById(R.id.textCompany);
        assertEquals("生产企业：青禾示例药业股份有限公司", code.getText().toString());
        assertTrue(code.isShown());
        assertTrue(!company.isShown());
    }

    @Test
    public void aRefusedSubmissionSaysSoAndKeepsThePage() {
        // a task nobody can have claimed, so the server refuses the submission
        Intent intent = new Intent().putExtra("", 9999).putExtra("from", "taskList");
        DrugInstructionDetailActivity activity = Robolectric.buildActivity(DrugInstructionDetailActivity.class, intent).setup().get();
        WebView page = activity.findViewById(R.id.web_view);
        WebViewJsBridge bridge = (WebViewJsBridge) shadowOf(page).getJavascriptInterface("Android_DXYJSBridge");

        bridge.invoke("getServerData", "{\"method\":\"post\",\"url\":\"" + ApiUrls.getDrugsUrl()
                + "app/drug/claiminstruction/claim\",\"params\":{\"claimId\":\"9999\",\"picPath\":\"a.jpg\"}}", 3);
        assertTrue(await(() -> ShadowToast.showedToast("提交失败 请重试")));
        assertTrue(!activity.isFinishing());
    }

    private static DrugTaskBean task(String name, String approveCode, String companyName) {
        DrugTaskBean task = new DrugTaskBean();
        task.commonName = name;
        task.approveCode = approveCode;
        task.companyName = companyName;
        return task;
    }

    /** The text of the state page the StatusLayout shows (loading, no result …), "" while it shows the list. */
    private static String shownState(ViewGroup statusLayout) {
        for (int i = 0; i < statusLayout.getChildCount(); i++) {
            View page = statusLayout.getChildAt(i);
            if (page.isShown() && page.findViewById(R.id.text) != null) return ((TextView) page.findViewById(R.id.text)).getText().toString();
        }
        return "";
    }
}
