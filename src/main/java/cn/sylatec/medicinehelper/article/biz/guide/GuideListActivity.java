/*
 * Routed screen at "/article/guide/list" that shows a titled list of guides by hosting a
 * GuideFragment. newIntent writes the title, id and type extras under the keys onCreate reads
 * back. The title goes to the toolbar, and the id and type go to the fragment.
 */
package cn.sylatec.medicinehelper.article.biz.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.article.ArticleResources;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.util.FragmentUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import com.alibaba.android.arouter.facade.annotation.Route;

@Route(path = "/article/guide/list")
public class GuideListActivity extends BaseSwipeBackActivity {
    private int guideType;

    /**
     * The keys "title", "id" and "TYPE" must match the ones read in onCreate.
     */
    public static Intent newIntent(Context context, String title, String id, int guideType) {
        Intent intent = new Intent(context, GuideListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("id", id);
        intent.putExtra("TYPE", guideType);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ArticleResources.ArticleLayout.activity_guide_list);
        pageName = "guide_list";

        // Both strings default to empty when the intent has no extras at all.
        String text = "";
        Bundle mBundle = getIntent().getExtras();
        String mId = "";
        if (mBundle != null) {
            text = mBundle.getString("title");
            mId = mBundle.getString("id");
            // getInt gives 0 when "TYPE" is absent, so a missing type never matches 301.
            guideType = mBundle.getInt("TYPE");
        }
        // getString can return null for a missing key, and this turns it into an empty title.
        text = TextUtils.isEmpty(text) ? "" : text;

        Toolbar toolbar = (Toolbar) findViewById(ArticleResources.ArticleId.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this);
        toolbarView.setTitle(text);
        initToolbar(toolbar, toolbarView);

        // The fragment gets the id and type from the intent and is added under the tag
        // "GuideList". For type 301 the id is the disease's, which the fragment reads as dis_id.
        GuideFragment guideListFragment = GuideFragment.newInstance(mId, guideType);
        // For type 301 mId must be a numeric string, or parseLong throws NumberFormatException; an
        // empty id fails the same way.
        if (guideType == 301) guideListFragment.getArguments().putLong("dis_id", Long.parseLong(mId));
        FragmentUtils.addFragment(this, ArticleResources.ArticleId.fl_guide_list, guideListFragment, "GuideList");
    }

}
