/*
 * Shows a list of version introductions loaded from ProDrugApi. The adapter is built over the
 * versions list itself, so the success callback refreshes the display by clearing and refilling
 * that list and then notifying the adapter. A failed request or an invalid result leaves whatever
 * was shown before.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.model.CommonResults;
import cn.sylatec.medicinehelper.common.model.VersionIntro;
import cn.sylatec.medicinehelper.common.network.api.ProDrugApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.widgets.DividerDecoration;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.user.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;

public class VersionIntroductionActivity extends BaseSwipeBackActivity {

    private ArrayList<VersionIntro> versions = new ArrayList<>();
    private BaseQuickAdapter<VersionIntro, BaseViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_introduction);

        initViews();
        fetchVersionIntros();
    }

    private void fetchVersionIntros() {
        addDisposable(ProDrugApi.getInstance().fetchVersionIntro(
                new ResultCallback<CommonResults<VersionIntro>>() {
                    @Override
                    public void onSuccess(CommonResults<VersionIntro> response) {
                        // When resultsValid is false, the current items and the adapter are left
                        // untouched.
                        if (response.resultsValid()) {
                            // Clearing before addAll stops a repeated load from appending
                            // duplicates to the list the adapter displays.
                            versions.clear();
                            versions.addAll(response.results.items);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }));
    }

    private void initViews() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_version_intro);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(
                this, R.drawable.divider_e5e5e5_half, 1));
        // The adapter receives the same versions instance that fetchVersionIntros mutates.
        // Replacing that field with a new list would disconnect the adapter from later loads.
        adapter = new BaseQuickAdapter<VersionIntro, BaseViewHolder>(R.layout.layout_version_intro_item, versions) {
            @Override
            protected void convert(BaseViewHolder holder, VersionIntro versionIntro) {
                // For example, version "2.1" yields the title "V2.1版本更新说明". The second text view
                // shows the item's comment field.
                holder.setText(R.id.txt_version_title, "V" + versionIntro.version + "版本更新说明");
                holder.setText(R.id.txt_version_date, versionIntro.comment);
            }
        };
        recyclerView.setAdapter(adapter);


        DrugsToolbarView toolbarView = new DrugsToolbarView(mContext);
        toolbarView.setTitle("功能介绍");
        initToolbar((Toolbar) findViewById(R.id.toolbar), toolbarView);
    }
}
