/*
 * Lists the clinical pathways of one category and opens a chosen pathway either in full or in its
 * simple form. The category id and title come from the launching intent; onCreate injects a
 * PathwayListPresenter and asks it for that category's pathways, which arrive through
 * showFavorites. For pro members a click checks whether a locally saved pathway file is at least
 * as new as the server's modify date. If it is, the detail page opens at once; if not, the
 * presenter downloads the file and reports back through ResultHandler, whose message codes choose
 * between opening the detail, a toast, or a new login. The pendingRefresh flag makes onResume
 * reload the list once after either page is left.
 */
package cn.sylatec.medicinehelper.article.biz.pathway.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import cn.sylatec.medicinehelper.article.R;
import cn.sylatec.medicinehelper.article.biz.pathway.detail.ClinicPathwayDetailActivity;
import cn.sylatec.medicinehelper.article.biz.pathway.simple.ClinicPathwaySimpleActivity;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.mvp.BaseMvpActivity;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.FavoriteBean;
import cn.sylatec.medicinehelper.common.model.PathwayCategoryBean;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ListJoiner;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;
import cn.sylatec.sso.v2.UserSession;
import cn.sylatec.sso.v2.activity.SSOLoginActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 临床路径具体科室的列表页面
 */
public class ClinicPathwaySpecificListActivity
        extends BaseMvpActivity<PathwayListPresenter>
        implements PathwayListContract.PathwayListView {

    /**
     * Category title for the toolbar; never null after readIntentExtras.
     */
    private String title;
    /**
     * Category id, -1 when the intent carries none; used for the first load and for each reload.
     */
    private long id;
    /**
     * Pathway last clicked by a pro member; openDetail reads it when it runs, including later from
     * ResultHandler after a download, so it always refers to the most recent click.
     */
    private FavoriteBean favorite;
    /**
     * Set whenever another page is opened from here, then cleared and acted on in onResume.
     */
    private boolean pendingRefresh = false;

    private FavoriteAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before the layout is set up, so title is already filled when
        // createToolbarView uses it.
        readIntentExtras();
        setContentView(R.layout.activity_pathway_specific_list);

        pageName = "clinical_list";

        DaggerPathwayListComponent.builder()
                .setAppComponent(createAppComponent())
                .setModule(new PathwayListModule(this))
                .build()
                .inject(this);

        initList();

        presenter.loadFavorites(id);
    }

    private void initList() {
        ArrayList<FavoriteBean> clinicPathwayList = new ArrayList<>();

        RecyclerView recyclerList = (RecyclerView) findViewById(R.id.rv_clinic);

        adapter = new FavoriteAdapter(mContext, clinicPathwayList);
        recyclerList.setLayoutManager(new LinearLayoutManager(this));
        recyclerList.setAdapter(adapter);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        id = intent.getLongExtra("id", -1);
        title = intent.getStringExtra("title");

        if (TextUtils.isEmpty(title)) {
            title = "";
        }
    }

    @Override public void showError(String error) {
        ToastUtil.showToast(mContext, error);
    }

    /**
     * This page loads only the pathways of one category, so category results are not used.
     */
    @Override public void showCategories(ArrayList<PathwayCategoryBean> categories) {

    }

    @Override public void showFavorites(ArrayList<FavoriteBean> favorites) {
        // The presenter calls this only with a non-empty list, so an empty or failed load leaves
        // the current rows in place.
        adapter.replaceData(favorites);

        // The shown pathways go to the page view event as one string, joined with "," by
        // ListJoiner.
        AnalyticsUtils.trackPageView(mContext, "list_pathway", "", ListJoiner.join(",", favorites), "");
    }

    @Override protected View createToolbarView() {
        DrugsToolbarView toolbar = new DrugsToolbarView(mContext);
        toolbar.setTitle(title);

        return toolbar;
    }

    private class FavoriteAdapter extends BaseRecyclerAdapter<FavoriteBean> {
        FavoriteAdapter(Context context, ArrayList<FavoriteBean> list) {
            super(context, list, R.layout.layout_pathway_item);
        }

        @Override public void bindItem(ItemViewHolder holder, int position) {
            final FavoriteBean item = getItem(position);
            GuideItemView itemView = (GuideItemView) holder.findView(R.id.GuideItemView);
            itemView.bindFavoriteBean(item, false);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    AnalyticsUtils.trackEventWithIds(context,
                            pageName,
                            "read_clinical_abstract",
                            String.valueOf(item.id),
                            item.title);
                    //pro用户跳转到详情页面，非pro用户跳转到简版
                    if (CommonApplication.MemberUtil.isPro()) {
                        // Stored before the branch so that openDetail, whether it runs now or from
                        // the download result, knows which pathway to open.
                        favorite = item;
                        if (isCacheValid(item.id, item.modifyDate)) {
                            openDetail();
                        } else {
                            // The handler is created here on the main thread, so its messages,
                            // including those sent from the background file write, are handled on
                            // the main thread.
                            presenter.downloadPathway(item.id, new ResultHandler(ClinicPathwaySpecificListActivity.this));
                        }
                    } else {
                        // Non-pro members get the simple version; setting the flag makes the list
                        // reload when they return.
                        Intent intent = ClinicPathwaySimpleActivity.createIntent(context, String.valueOf(item.id), item.title);
                        startActivity(intent);
                        pendingRefresh = true;
                    }
                }
            });
        }
    }

    public static Intent createIntent(Context context, String title, long id) {
        Intent intent = new Intent(context, ClinicPathwaySpecificListActivity.class);
        // The keys "title" and "id" must match the ones read in readIntentExtras.
        intent.putExtra("title", title);
        intent.putExtra("id", id);

        return intent;
    }

    //是否使用缓存
    private boolean isCacheValid(long id, String modifyTime) {
        // The cache is valid only when the pathway file exists as a regular file and its
        // last-modified time is not earlier than the server's modify time. For example, a file
        // modified at 5000 ms checked against a server time of 4000 ms gives true, and one
        // modified at 3000 ms gives false. An empty or unparseable modifyTime leaves newTime at 0,
        // so any existing file counts as valid.
        String path = FilePaths.getPathwayFilePath(id);
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            long time = file.lastModified();

            //服务器上该临床路径的上次更新时间毫秒数
            long newTime = 0;

            // Parses the server string as "yyyy-MM-dd HH:mm:ss" in the device's default time zone,
            // so it can be compared in epoch milliseconds with the file time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

            if (!TextUtils.isEmpty(modifyTime)) {
                try {
                    newTime = simpleDateFormat.parse(modifyTime).getTime();
                } catch (ParseException ignore) {
                }
            }

            //本地文件修改时间比服务器文件最后修改时间要晚，说明上一次下载后服务器文件没有更新，可以使用本地文件
            return newTime <= time;
        }

        return false;
    }

    /**
     * Opens the detail page for favorite only if its file is on disk, and logs the read event just
     * before; pendingRefresh then reloads the list when the user comes back.
     */
    private void openDetail() {
        //安全起见，还是判断一下
        String path = FilePaths.getPathwayFilePath(favorite.id);
        if (!new File(path).exists()) {
            ToastUtil.showToast(mContext, "未找到下载文件，请重新下载");
            return;
        }
        AnalyticsUtils
                .trackEventWithIds(mContext,
                        pageName,
                        "read_clinical_detail",
                        String.valueOf(favorite.id),
                        favorite.title);
        startActivity(ClinicPathwayDetailActivity.newIntent(mContext, favorite.id, favorite.title));
        pendingRefresh = true;
    }

    /**
     * 继承{@link Handler}实现WeakHandler,防止内存泄漏
     */
    public static class ResultHandler extends Handler {

        /**
         * The weak reference lets the activity be collected while a download is still pending;
         * messages that arrive afterwards find null and are dropped.
         */
        private final WeakReference<ClinicPathwaySpecificListActivity> activityRef;

        ResultHandler(ClinicPathwaySpecificListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override public void handleMessage(Message msg) {
            final ClinicPathwaySpecificListActivity activity =
                    activityRef.get();
            if (activity != null) {
                // Message codes: 1 means the file is saved and the detail opens, -2 a download or
                // write error, -3 a server error, -5 an unauthorized request; any other code is
                // ignored.
                switch (msg.what) {

                    case 1:
                        activity.openDetail();
                        break;

                    case -2:
                        // A non-null but empty error text shows no toast at all; only a null obj
                        // falls back to the generic download failure text.
                        if (msg.obj != null) {
                            String error = msg.obj.toString();
                            if (!TextUtils.isEmpty(error)) {
                                ToastUtil.showToast(activity, error);
                            }
                        } else {
                            ToastUtil.show(activity, R.string.download_guide_fail);
                        }
                        break;

                    case -3: {
                        ToastUtil.show(activity, R.string.server_error_try_later);
                        break;
                    }

                    case -5: {
                        ToastUtil.show(activity, R.string.error_7);

                        // The stored session is cleared before the login page opens, so the user
                        // has to sign in again.
                        UserSession.getInstance(activity).clear();

                        SSOLoginActivity.start(activity);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // The flag is cleared first so one return reloads once; later resumes without another
        // click do not reload.
        if (pendingRefresh) {
            pendingRefresh = false;
            presenter.loadFavorites(id);
        }
    }

}
