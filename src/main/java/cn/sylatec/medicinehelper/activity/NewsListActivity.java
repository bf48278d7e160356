/*
 * Hosts a NewsListFragment for a single tag inside a detail layout, with a back-only toolbar and a
 * fixed title. The tag id is read from the launching intent and passed to the fragment, and page
 * timing for analytics runs from onResume to onStop as "news_list".
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.fragment.NewsListFragment;
import cn.sylatec.medicinehelper.util.AnalyticsUtil;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

public class NewsListActivity extends BaseActivity2 {

    private String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        pageName = "news_list";

        Intent i = getIntent();
        // A missing extra gives null, which is passed to the fragment as it is.
        String tag_id = i.getStringExtra("tag_id");
        String title = getString(R.string.news_layout_title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 10) {
            @Override
            protected void onBackClick() {
                finish();
            }
        };
        helper.setItemText(0, title);
        super.initToolbar(toolbar, helper);
        // The container is made visible before the fragment is placed in it.
        findViewById(R.id.fragment_detail).setVisibility(View.VISIBLE);
        Fragment fragment = NewsListFragment.newInstance(tag_id);
        FragmentUtil.replaceFragment(this, R.id.fragment_detail, fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtil.onPageStart(this, pageName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsUtil.onPageEnd(this, pageName);
    }

    /**
     * Builds a launch intent that carries only the tag id.
     */
    public static Intent newIntent(Context context, String tag_id) {
        Intent intent = new Intent(context, NewsListActivity.class);
        intent.putExtra("tag_id", tag_id);
        return intent;
    }

    /**
     * Builds the same intent and adds tag_name next to tag_id.
     */
    public static Intent newIntentWithName(Context context, String tag_id, String tag_name) {
        Intent intent = new Intent(context, NewsListActivity.class);
        intent.putExtra("tag_id", tag_id);
        intent.putExtra("tag_name", tag_name);
        return intent;
    }
}
