/*
 * Sends a drug name typed by the user to the server as feedback. The input is prefilled from the
 * "name" intent extra. The toolbar's right action checks the text has at least two characters,
 * logs an analytics event and posts the name through the API client. A progress dialog covers the
 * asynchronous request. A successful HttpStatus closes the screen with a success toast; any other
 * outcome leaves it open with a failure toast.
 */
package cn.sylatec.medicinehelper.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.model.HttpStatus;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackDrug extends BaseActivity2 {
    private EditText feedbackInput;
    private String pageName;

    @Override protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_feedback);

        pageName = "search_feedback";

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 0x0e) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onRightClick() {
                // length() counts the characters of the current text, so an empty or one-character
                // entry only shows the hint toast and sends nothing.
                if (feedbackInput.length() < 2) {
                    ToastUtil.showToast(FeedbackDrug.this, R.string.feedback_drug_hint);
                } else {
                    AnalyticsUtil.logDetailEvent(FeedbackDrug.this, pageName, "search_no_drug_submit", "", feedbackInput.getText().toString());
                    submitFeedback(feedbackInput.getText().toString());
                }
            }
        };
        helper.addMenuItem(0x00, getString(R.string.drug_feedback_title));
        helper.addMenuItem(0x03, getString(R.string.send));
        super.initToolbar(toolbar, helper);

        // When the extra is missing this is null, and setText then leaves the field empty.
        final String drugName = getIntent().getStringExtra("name");

        feedbackInput = (EditText) findViewById(R.id.feedback_msg);
        feedbackInput.setText(drugName);
    }

    private void submitFeedback(String name) {
        // Stored in the inherited progressDialog field so that both callbacks can dismiss it.
        progressDialog = ProgressDialog.show(this, "", "正在加载，请稍候...");
        ApiService apiService = ApiClient.getClient(ApiConfig.getBaseUrl()).create(ApiService.class);
        // Sends the common request parameters plus the name. Retrofit runs enqueue off the main
        // thread and delivers callbacks on Android's main thread, where toasts and finish may be
        // called.
        Map<String, String> params = RequestParams.commonParams();
        params.put("name", name);
        Call<HttpStatus> call = apiService.postFeedback(params);
        call.enqueue(new Callback<HttpStatus>() {
            @Override public void onResponse(Call<HttpStatus> call, Response<HttpStatus> response) {
                if (progressDialog != null) progressDialog.dismiss();
                if (response == null) return;
                HttpStatus result = response.body();
                // A missing body, or isSuccess() returning false, is handled the same as a failed
                // post.
                if (result != null && result.isSuccess()) {
                    ToastUtil.showToast(FeedbackDrug.this, R.string.feedback_success);
                    finish();
                } else {
                    ToastUtil.showToast(FeedbackDrug.this, R.string.post_fail);
                }
            }

            // Network failures show post_fail.
            @Override public void onFailure(Call<HttpStatus> call, Throwable t) {
                if (progressDialog != null) progressDialog.dismiss();
                ToastUtil.showToast(FeedbackDrug.this, R.string.post_fail);
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, pageName);
    }

    /**
     * Page timing ends here instead of in onPause, pairing with onPageStart in onResume.
     */
    @Override protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
    }
}
