/*
 * Hosts a guide list fragment under a toolbar whose title comes from the intent. createIntent
 * stores the title, a url under the "id" key and a type under "TYPE". onCreate reads them back and
 * hands id and type to GuideListFragment.newInstance, and reload, from RefreshableView, delegates
 * to refreshPage.
 */
package cn.sylatec.medicinehelper.biz.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.callback.RefreshableView;
import cn.sylatec.medicinehelper.util.FragmentUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

public class GuideListActivity extends BaseActivity2 implements RefreshableView {

    /**
     * The url argument is stored under the key "id", which onCreate reads back as the fragment's
     * id.
     */
    public static Intent createIntent(Context context, String title, String url, int type) {
        Intent intent = new Intent(context, GuideListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("id", url);
        intent.putExtra("TYPE", type);
        return intent;
    }

    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide_list);
        pageName = "guide_list";

        // Without extras, id stays "", type keeps its field default of 0, and the title becomes
        // "".
        Bundle extras = getIntent().getExtras();
        String title = null;
        String id = "";
        if (extras != null) {
            title = extras.getString("title");
            id = extras.getString("id");
            type = extras.getInt("TYPE");
        }
        // A null title becomes "" before it is passed to the toolbar.
        title = TextUtils.isEmpty(title) ? "" : title;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper toolbarHelper = new ToolbarHelper(GuideListActivity.this, 10) {
            @Override
            protected void onNavigationClick() {
                finish();
            }
        };
        toolbarHelper.setTitle(0, title);
        super.setupToolbar(toolbar, toolbarHelper);

        // The fragment is put in the fl_guide_list container with the id and type read above.
        FragmentUtil.replaceFragment(this, R.id.fl_guide_list, GuideListFragment.newInstance(id, type));
    }

    @Override
    public void reload() {
        // refreshPage comes from the base activity; this is how a RefreshableView caller reloads
        // this screen.
        refreshPage();
    }
}
