/*
 * Lets the user report a drug that search did not find. The page opens with the text box prefilled
 * from the "name" extra. The toolbar's text button runs `submitFeedback`, which checks the length,
 * logs an analytics event and then sends the text with `DrugService`. A progress dialog stays up
 * until the request succeeds or fails. On success the page closes; on failure it stays open so the
 * user can resend.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;

import com.google.gson.JsonObject;

public class DrugFeedbackActivity extends BaseSwipeBackActivity {

    private EditText feedbackEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_feedback);
        pageName = "search_feedback";

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrugsToolbarView drugsToolbarView = new DrugsToolbarView(this, DrugsToolbarView.ToolbarButton.TEXT);
        drugsToolbarView.setTitle(getString(R.string.drug_feedback_title));
        drugsToolbarView.setToolbarText(getString(R.string.send));
        initToolbar(toolbar, drugsToolbarView);

        // The drug name from the caller becomes the starting text, so the user can edit or add to
        // it before sending.
        String drugName = getIntent().getStringExtra("name");

        feedbackEditText = (EditText)findViewById(R.id.feedback_msg);
        feedbackEditText.setText(drugName);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        if(target == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            submitFeedback();
        }
    }

    private void submitFeedback(){
        // Text shorter than two characters is rejected with a hint and nothing is sent. For
        // example, "a" (length 1) is blocked, while "ab" (length 2) goes through.
        if(feedbackEditText.length() < 2){
            ToastUtil.showToast(this, R.string.feedback_drug_hint);
        }else{
            AnalyticsUtils.trackEventWithIds(mContext, pageName, "search_no_drug_submit", "", feedbackEditText.getText().toString());
            sendFeedback(feedbackEditText.getText().toString());
        }
    }

    private void sendFeedback(String content){
        // The dialog is stored in `progress` so that both callbacks can dismiss it. Each callback
        // dismisses it before showing its toast, and only the success path closes the page.
        progress = ProgressDialog.show(this, "", "正在提交，请稍候...");
        addDisposable(DrugService.getInstance().submitDrugFeedback(content, new ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                progress.dismiss();
                ToastUtil.showToast(DrugFeedbackActivity.this, R.string.feedback_success);
                finish();
            }

            @Override
            public void onError(Throwable throwable) {
                progress.dismiss();
                ToastUtil.showToast(DrugFeedbackActivity.this, R.string.post_fail);
            }
        }));
    }
}
