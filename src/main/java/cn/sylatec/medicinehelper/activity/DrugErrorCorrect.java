/*
 * Collects a user's correction note for one drug and posts it to the server. onCreate reads the
 * drug name and id from the launching intent's extras and puts the name into the title. The
 * toolbar's done action runs submitCorrection, which rejects an empty note and passes the note
 * joined with the contact text to sendCorrection. sendCorrection shows a loading dialog and
 * enqueues a Retrofit request; its callbacks dismiss the dialog, toast the outcome and close the
 * screen only on a reported success. Page analytics start in onResume and end in onStop.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.fragment.LoadingDialogFragment;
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

public class DrugErrorCorrect extends BaseActivity {

	private EditText contentInput;
	private EditText contactInput;

	private String drugName;
	private long drugId;

	private String statPageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drg_err_correct);
		statPageName = "drug_debug";
		initToolbar();
		// getExtras() is used without a null check, so the activity must be started with extras
		// holding "drugName" and "drugId"; a missing drugId reads as 0.
		Bundle bundle = getIntent().getExtras();
		drugName = bundle.getString("drugName");
		drugId = bundle.getLong("drugId", 0l);
		TextView title = (TextView) findViewById(R.id.title_content);
		title.setText(String.format(getString(R.string.drug_err_correct_name), drugName));
		contentInput = (EditText) findViewById(R.id.et_input);
		contactInput = (EditText) findViewById(R.id.email_content);
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper h = new ToolbarHelper(this, 14) {
			@Override
			protected void onBackClick() {
				finish();
			}

			@Override
			protected void onDoneClick() {
				submitCorrection();
			}
		};
		h.setItemText(0, getString(R.string.drug_error_correct));
		h.setItemText(3, getString(R.string.send));
		h.setUnderLineVisibility(View.VISIBLE);
		super.setupToolbar(toolbar, h);
	}

	/**
	 * Only the correction text is required and the contact field may be blank, so content "dose
	 * wrong" with an empty contact sends "dose wrong\n".
	 */
	private void submitCorrection() {
		if (TextUtils.isEmpty(contentInput.getText().toString())) {
			ToastUtil.showShort(this, R.string.drug_err_correct_pre_check);
			return;
		}
		AnalyticsUtil.trackEvent(context, statPageName, "drug_error_submit", String.valueOf(drugId), drugName);
		// This screen always reports fieldId 0.
		sendCorrection(drugId, 0, contentInput.getText().toString() + '\n' + contactInput.getText().toString());
	}

	private void sendCorrection(long drugId, int fieldId, String content) {
		LoadingDialogFragment.showLoading(getString(R.string.waiting_please), getSupportFragmentManager());
		ApiService service = ApiClient.getRetrofit(ApiConfig.getBaseUrl()).create(ApiService.class);
		// Starts from the map returned by RequestParams.newParams() and adds the three fields the
		// submit call sends.
		Map<String, String> options = RequestParams.newParams();
		options.put("drugId", String.valueOf(drugId));
		options.put("fieldId", String.valueOf(fieldId));
		options.put("content", content);
		Call<HttpStatus> call = service.submitDrugError(options);
		call.enqueue(new Callback<HttpStatus>() {
			@Override
			public void onResponse(Call<HttpStatus> call, Response<HttpStatus> response) {
				LoadingDialogFragment.dismissLoading(getSupportFragmentManager());
				// A null response only clears the loading dialog and shows no message.
				if (response == null) {
					return;
				}
				HttpStatus status = response.body();
				// A missing body and a body reporting failure are both treated as a failed send;
				// the screen stays open so the note can be sent again.
				if (null == status || !status.isSuccess()) {
					ToastUtil.showLong(DrugErrorCorrect.this, R.string.drug_err_correct_send_fail);
					return;
				}
				ToastUtil.showLong(DrugErrorCorrect.this, R.string.drug_err_correct_feedback_success);
				finish();
			}

			@Override
			public void onFailure(Call<HttpStatus> call, Throwable t) {
				LoadingDialogFragment.dismissLoading(getSupportFragmentManager());
				ToastUtil.showLong(DrugErrorCorrect.this, R.string.drug_err_correct_send_fail);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsUtil.onPageStart(this, statPageName);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here as well covers a request still in flight when the screen stops; its
		// callback later calls dismiss again.
		LoadingDialogFragment.dismissLoading(getSupportFragmentManager());
		AnalyticsUtil.onPageEnd(this, statPageName);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
