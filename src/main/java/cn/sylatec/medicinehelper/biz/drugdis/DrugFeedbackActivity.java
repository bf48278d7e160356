/*
 * Lets the user send the name of a drug they could not find. The text box is prefilled from the
 * launching intent's "name" extra. The toolbar's right action checks the text and, if it has at
 * least two characters, logs an analytics action and posts it. submitFeedback shows a progress
 * dialog that each response path dismisses, and the screen closes only when the server reports
 * success.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.api.ApiClient2;
import cn.sylatec.medicinehelper.model.HttpStatus;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.Map;

import rx.Subscriber;

public class DrugFeedbackActivity extends BaseActivity2 {

    private EditText feedbackEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_feedback);

        pageName = "search_feedback";

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 14) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onRightClick() {
                // Text shorter than two characters, including an empty box, only shows a hint and
                // sends nothing.
                if (feedbackEdit.length() < 2) {
                    ToastUtil.show(DrugFeedbackActivity.this, R.string.feedback_drug_hint);
                    return;
                } else {
                    // The same text is logged and then sent, so the analytics record matches the
                    // posted name.
                    Analytics.trackAction(context, pageName, "search_no_drug_submit", "", feedbackEdit.getText().toString());
                    submitFeedback(feedbackEdit.getText().toString());
                }
            }

        };
        toolbarHelper.setItemText(0, getString(R.string.drug_feedback_title));
        toolbarHelper.setItemText(3, getString(R.string.send));

        super.bindToolbar(toolbar, toolbarHelper);

        // A missing extra leaves the box empty, because setText treats null as empty text; a
        // prefilled name can still be edited before sending.
        String name = getIntent().getStringExtra("name");
        feedbackEdit = (EditText) findViewById(R.id.feedback_msg);
        feedbackEdit.setText(name);
    }

    private void submitFeedback(String name) {
        // The dialog is stored in the inherited progressDialog field so the response callbacks
        // below can close it.
        progressDialog = ProgressDialog.show(this, "", "正在加载，请稍候...");
        // Starts from the common request parameters built for this context and adds the feedback
        // text under "name".
        Map<String, String> params = RequestParams.build(context);
        params.put("name", name);
        ApiClient2.getInstance().postDrugFeedback(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                progressDialog.dismiss();
                ToastUtil.show(DrugFeedbackActivity.this, R.string.post_fail);
            }

            @Override
            public void onNext(Object o) {
                // The client delivers the response as a plain Object, so it is cast to HttpStatus
                // here.
                HttpStatus status = (HttpStatus) o;
                handleResult(status);
            }

            private void handleResult(HttpStatus status) {
                progressDialog.dismiss();
                // A null status counts as a failure: it shows the same toast as a network error
                // and leaves the screen open for another try.
                if (status != null && status.isSuccess()) {
                    ToastUtil.show(DrugFeedbackActivity.this, R.string.feedback_success);
                    finish();
                } else {
                    ToastUtil.show(DrugFeedbackActivity.this, R.string.post_fail);
                }
            }
        }, params);
    }
}
