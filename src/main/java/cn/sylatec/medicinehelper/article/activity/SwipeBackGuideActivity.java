/*
 * Displays the swipe-back gesture guide and records it as seen by clearing its cached flag on
 * create; it sets no click handler, so closing is left to the inherited activity behavior.
 */
package cn.sylatec.medicinehelper.article.activity;

import android.os.Bundle;

import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;

public class SwipeBackGuideActivity  extends BaseSwipeBackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ArticleResources.ArticleLayout.activity_swipeback_guide);
        pageName = "swipe_guide";
        CommonApplication.CacheUtil.setShowSwipeBackGuide(false);
    }
}
