/*
 * Shows the answer guide once. Creating it clears the cached flag so the guide counts as seen, and
 * a tap anywhere on the root view closes it.
 */
package cn.sylatec.medicinehelper.article.activity;

import android.os.Bundle;
import android.view.View;

import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;

public class AnswerGuideActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ArticleResources.ArticleLayout.activity_answer_guide);
        // Cleared on create rather than on dismissal, so the guide counts as shown even if the
        // user leaves another way.
        CommonApplication.CacheUtil.setShowAnswerGuide(false);
        findViewById(ArticleResources.ArticleId.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
