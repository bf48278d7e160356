package cn.sylatec.medicinehelper.drug.biz.drug;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.sso.v2.fragment.LoadingDialogFragment;
import cn.sylatec.medicinehelper.common.model.HttpStatus;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.drug.R;

/**
 * 说明书及资讯纠错Activity
 */
public class DrugCorrectActivity extends BaseSwipeBackActivity {
    /**
     * 0：说明书纠错，1：资讯纠错
     */
    private int type;
    /**
     * if type=0表示说明书id，type=1为资讯id
     */
    private long id;
    /**
     * 药品名或资讯标题
     */
    private String title;
    /**
     * 纠错字段对应的内容
     */
    private String content;
    /**
     * 纠错字段，如：功能主治
     */
    private String fieldName;

    private EditText inputEditText;//建议

    private EditText contentEditText;

    private TextView leftCountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drg_err_correct);
        pageName = "drug_debug";

        parseIntent();
        setupToolbar();
        initViews();
    }

    private void initViews() {
        TextView title = (TextView) findViewById(R.id.tv_error_title);
        TextView content = (TextView) findViewById(R.id.tv_content);

        title.setText((type == 0 && !TextUtils.isEmpty(fieldName)) ?
                this.title + " — " + fieldName : this.title);

        if (TextUtils.isEmpty(this.content)) {
            content.setVisibility(View.GONE);
        } else {
            try {
                this.content = this.content.replaceAll("\\\\u0003", "")
                        .replaceAll("\\\\u0002", "").replaceAll("\\\\n", "");
            } catch (Exception e) {
                //ignore
            }
            content.setText(Html.fromHtml(this.content));
        }

        inputEditText = (EditText) findViewById(R.id.et_input);
        contentEditText = (EditText) findViewById(R.id.email_content);
        inputEditText.setHint((type == 0)
                ? getResources().getString(R.string.drug_err_correct_hint)
                : getResources().getString(R.string.article_err_correct_hint));
        leftCountView = (TextView) findViewById(R.id.tv_left_count);
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                int length = str.length();
                int left = 140 - length;
                leftCountView.setText(String.valueOf(left));
            }
        });
    }

    private void parseIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getInt("type");
            id = extras.getLong("id");
            title = extras.getString("title");
            content = extras.getString("content");
            fieldName = extras.getString("fieldName");
        }
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            submit();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext, DrugsToolbarView.ToolbarButton.TEXT);
        String toolbarTitle = "";
        if (type == 0) {
            // 说明书纠错
            toolbarTitle = getResources().getString(R.string.drug_error_correct);
        } else { // 资讯纠错
            toolbarTitle = getResources().getString(R.string.article_error_correct);
        }
        toolbarView.setTitle(toolbarTitle);
        super.initToolbar(toolbar, toolbarView);
        mDrugsToolbarView.setToolbarText("发送");
    }

    private void submit() {
        if (TextUtils.isEmpty(inputEditText.getText().toString())) {
            ToastUtil.showToast(this, R.string.drug_err_correct_pre_check);
        } else {
            AnalyticsUtils.trackEventWithIds(mContext, pageName, "drug_error_submit", String.valueOf(id), title);
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtil.showNoNetwork(this);
            } else {
                sendCorrection(id, inputEditText.getText().toString()
                        + "\n" + contentEditText.getText().toString());
            }
        }
    }

    private void sendCorrection(long id, String msg) {
        LoadingDialogFragment.showLoading(getString(R.string.waiting_please),
                getSupportFragmentManager());

        String message = TextUtils.isEmpty(msg) ? "" : msg;
        fieldName = TextUtils.isEmpty(fieldName) ? "" : fieldName;

        addDisposable(DrugService.getInstance().subscribeHttpStatus(type + "", id + "",
                message, fieldName, new ResultCallback<HttpStatus>() {
                    @Override
                    public void onSuccess(HttpStatus data) {
                        LoadingDialogFragment.dismissLoading(getSupportFragmentManager());
                        onSendResult(data);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LoadingDialogFragment.dismissLoading(getSupportFragmentManager());
                        ToastUtil.showTip(DrugCorrectActivity.this, R.string.drug_err_correct_send_fail);
                    }
                }));
    }

    /**
     * 发送结果
     */
    private void onSendResult(HttpStatus status) {
        if (status == null || !status.isSuccess()) {
            ToastUtil.showTip(DrugCorrectActivity.this, R.string.drug_err_correct_send_fail);
        } else {
            ToastUtil.showTip(DrugCorrectActivity.this, R.string.drug_err_correct_feedback_success);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LoadingDialogFragment.dismissLoading(getSupportFragmentManager());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
