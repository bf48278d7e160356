/*
 * Lets the user report an error in one drug's information. onCreate reads drugName and drugId from
 * the launching Intent, and the name is shown in the page title. The toolbar's right item runs
 * submit, which checks the input, logs an analytics event and posts the text through
 * sendCorrection. A loading dialog stays up while the request runs and is dismissed by onError, by
 * onNext or by onStop. A successful HttpStatus closes the page; anything else leaves it open with
 * a failure toast.
 */
package cn.sylatec.medicinehelper.biz.drugdis;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.dialog.LoadingDialog;
import cn.sylatec.medicinehelper.api.ApiClient2;
import cn.sylatec.medicinehelper.model.HttpStatus;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.Map;

import rx.Subscriber;

/**
 * 药品纠错页面
 */
public class DrugCorrectActivity extends BaseActivity2{
    private long drugId;//药品id
    private String drugName;//药品名字
    private EditText correctionInput,emailInput;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drg_err_correct);
        pageName = "drug_debug";
        initToolbar();
        Bundle extras = getIntent().getExtras();
        // The launching Intent must carry extras; if drugId is absent, getLong returns 0.
        drugName = extras.getString("drugName");
        drugId = extras.getLong("drugId");
        TextView titleContent = (TextView)findViewById(R.id.title_content);
        titleContent.setText(String.format(getString(R.string.drug_err_correct_name),drugName));
        correctionInput = (EditText)findViewById(R.id.et_input);
        emailInput = (EditText)findViewById(R.id.email_content);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The left item closes the page without sending; the right item runs submit, which
        // validates the input before sending.
        ToolbarHelper helper = new ToolbarHelper(this, 14) {
            @Override
            protected void onLeftClick() {
                DrugCorrectActivity.this.finish();
            }

            @Override
            protected void onRightClick() {
                DrugCorrectActivity.this.submit();
            }
        };
        helper.setItemText(0,getString(R.string.drug_error_correct));
        helper.setItemText(3,getString(R.string.send));
        helper.setUnderLineVisibility(0);
        super.setupToolbar(toolbar,helper);
    }

    /**
     * 提交
     */
    private void submit(){
        // Only the correction text is required, so the email may be blank: "Wrong dose" with no
        // email is sent as "Wrong dose\n".
        if(TextUtils.isEmpty(correctionInput.getText().toString())){
            ToastUtil.showHint(this,R.string.drug_err_correct_pre_check);
        }else {
            Analytics.trackEvent(context, pageName, "drug_error_submit",String.valueOf(drugId),drugName);
            // The correction and email share one content field, separated by a newline, and
            // fieldId is always 0 from this page.
            sendCorrection(drugId, 0, correctionInput.getText().toString()+"\n"+emailInput.getText().toString());
        }
    }

    /**
     * 发送纠错
     */
    private void sendCorrection(long drugId, int fieldId, String content){
        // The dialog is shown before the request starts; each result callback dismisses it before
        // showing a toast.
        LoadingDialog.show(getString(R.string.waiting_please),getSupportFragmentManager());
        Map<String, String> params = RequestParams.buildBaseParams(context);
        params.put("drugId", String.valueOf(drugId));
        params.put("fieldId", String.valueOf(fieldId));
        params.put("content", content);
        ApiClient2.getInstance().submitDrugCorrection(new Subscriber<HttpStatus>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable throwable) {
                LoadingDialog.dismiss(getSupportFragmentManager());
                ToastUtil.showMessage(DrugCorrectActivity.this, R.string.drug_err_correct_send_fail);
            }

            @Override
            public void onNext(HttpStatus response) {
                LoadingDialog.dismiss(getSupportFragmentManager());
                handleResult(response);
            }
        },params);
    }

    /**
     * A null response is treated the same as an unsuccessful one. Only success finishes the page,
     * so on failure the user can edit and send again.
     */
    private void handleResult(HttpStatus response){
        if (response != null && response.isSuccess()) {
            ToastUtil.showMessage(DrugCorrectActivity.this, R.string.drug_err_correct_feedback_success);
            finish();
        } else {
            ToastUtil.showMessage(DrugCorrectActivity.this, R.string.drug_err_correct_send_fail);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from lingering when the page leaves view while a
        // request is still pending.
        LoadingDialog.dismiss(getSupportFragmentManager());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
