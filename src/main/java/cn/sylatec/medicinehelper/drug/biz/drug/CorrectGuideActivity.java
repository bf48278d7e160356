/*
 * Shows a full-screen guide for the correction feature. On each creation it writes false to the
 * correction-guide flag in the shared config store, and a tap anywhere on the root view closes the
 * page.
 */
package cn.sylatec.medicinehelper.drug.biz.drug;

import android.os.Bundle;
import android.view.View;

import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.drug.R;

/**
 * Description: 纠错引导页
 *
 */

public class CorrectGuideActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correct_guide);
        // 更新纠错引导的显示标记
        CommonApplication.configStore.setCorrectGuideShown(false);

        // The whole root view acts as the close button, so any tap dismisses the guide.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
