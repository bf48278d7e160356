/*
 * Detail page for one membership privilege: the int "type" extra from newIntent picks, in
 * loadPrivilegeData, a page name, title, description and main icon for values 0 to 6. onCreate
 * finds the views first, then loads the data, because initToolbar and showContent both read the
 * fields it fills. A null intent or an unmatched type leaves title and description null and
 * iconRes 0, and the page is drawn with those defaults.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.base.activity.BaseActivity;
import cn.sylatec.medicinehelper.common.widgets.TitleToolbar;
import cn.sylatec.medicinehelper.user.R;

public class PrivilegeDetailActivity extends BaseActivity {

    public static Intent newIntent(Context context, int type) {
        Intent intent = new Intent(context, PrivilegeDetailActivity.class);
        intent.putExtra("type", type);
        return intent;
    }

    TextView titleView;
    TextView descriptionView;
    ImageView icon1;
    ImageView icon2;
    ImageView icon3;
    ImageView icon4;

    /**
     * Filled only by loadPrivilegeData and read by initToolbar and showContent.
     */
    private String title;
    private String description;
    private int iconRes;
    /**
     * A zero value means no extra icon; showContent only touches icon2 to icon4 when their id is
     * nonzero.
     */
    private int iconRes2;
    private int iconRes3;
    private int iconRes4;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privilege_detail);
        initViews();
        loadPrivilegeData();
        initToolbar();
        showContent();
        afterCreate();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        descriptionView = (TextView) findViewById(R.id.tv_description);
        icon1 = (ImageView) findViewById(R.id.iv_1);
        icon2 = (ImageView) findViewById(R.id.iv_2);
        icon3 = (ImageView) findViewById(R.id.iv_3);
        icon4 = (ImageView) findViewById(R.id.iv_4);
    }

    private void loadPrivilegeData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // A missing extra defaults to 0, so the pregnancy and lactation page is shown.
        int type = intent.getIntExtra("type", 0);
        // There is no default branch: any type outside 0 to 6 leaves every field unchanged,
        // pageName included.
        switch (type) {
            case 0:
                pageName = "priority_pregnant";
                title = "妊娠哺乳安全";
                description = "查看妊娠和哺乳期安全使用数据";
                iconRes = R.drawable.pic_privilege_pregnant;
                break;
            case 1:
                pageName = "priority_clinical";
                title = "临床路径查询";
                description = "查看临床路径、住院流程";
                iconRes = R.drawable.pic_privilege_path;
                break;
            case 2:
                pageName = "priority_guide";
                title = "用药相关说明";
                description = "快速查阅指南全文和相关指南";
                iconRes = R.drawable.pic_privilege_guide;
                break;
            case 3:
                pageName = "priority_professionalMark";
                title = "专业会员标识";
                description = "专业身份展现卓越追求";
                iconRes = R.drawable.pic_privilege_member;
                break;
            case 4:
                pageName = "priority_collection";
                title = "提升收藏上限";
                description = "数据收藏上限提升到 200 条";
                iconRes = R.drawable.pic_privilege_favorite;
                break;
            case 5:
                pageName = "priority_medical_examination";
                title = "医学检验与影像检查";
                description = "了解检验结果和临床意义";
                iconRes = R.drawable.pic_privilege_exam;
                break;
            case 6:
                pageName = "priority_multiDevice";
                title = "多台设备支持";
                description = "最多支持同时登录 5 台设备";
                iconRes = R.drawable.equipment;
                break;
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TitleToolbar titleToolbar = new TitleToolbar(this, 10) {
            @Override protected void onLeftClick() {
                PrivilegeDetailActivity.this.finish();
            }
        };
        // The toolbar title comes from the same title field as the body, so loadPrivilegeData must
        // run before this.
        titleToolbar.setItemText(0, title);
        super.setupToolbar(toolbar, titleToolbar);
    }

    private void showContent() {
        titleView.setText(title);
        descriptionView.setText(description);
        icon1.setImageResource(iconRes);
        // Each extra icon is set and made visible only when its id is nonzero; otherwise it keeps
        // the visibility from the layout.
        if (iconRes2 != 0) {
            icon2.setImageResource(iconRes2);
            icon2.setVisibility(View.VISIBLE);
        }
        if (iconRes3 != 0) {
            icon3.setImageResource(iconRes3);
            icon3.setVisibility(View.VISIBLE);
        }
        if (iconRes4 != 0) {
            icon4.setImageResource(iconRes4);
            icon4.setVisibility(View.VISIBLE);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }
}
