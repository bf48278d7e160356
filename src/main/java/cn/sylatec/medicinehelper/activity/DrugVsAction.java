/*
 * Hosts a DrugVsActionFragment in the fragment container layout and passes the launching intent's
 * extras unchanged to the fragment's newInstance factory.
 */
package cn.sylatec.medicinehelper.activity;

import android.os.Bundle;

import cn.sylatec.android.medicinehelper.ui.base.BaseActivity;
import cn.sylatec.android.medicinehelper.ui.fragment.DrugVsActionFragment;
import cn.sylatec.medicinehelper.R;

public class DrugVsAction extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);
		
		// getExtras returns null when the intent carries no extras, and newInstance then receives
		// that null.
		DrugVsActionFragment searchFailFragment = DrugVsActionFragment.newInstance(getIntent().getExtras());
		
		getSupportFragmentManager().a().a(
				R.id.fragment_container,
				searchFailFragment).b();
	}
}
