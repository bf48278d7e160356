/*
 * Shows the guides saved on the device as a list, and lets the user open or delete each one.
 * onCreateView inflates the layout and reads the membership flag. onActivityCreated then attaches
 * an empty adapter and calls loadData, which asks DataRepository for the saved guides and switches
 * between the list and the empty view. A tap runs openGuide, which picks a screen based on network
 * state and membership. A long press runs confirmDelete, which removes the guide's file and
 * reloads the list.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.CommonApplication;
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.FavoriteBean;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.service.ProPayService;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;
import cn.sylatec.medicinehelper.user.R2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadedGuideFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private View emptyView;
    private View loadingView;

    /**
     * Starts out holding an empty list in onActivityCreated. Each successful load replaces its
     * contents, and a successful upgrade in openGuide refreshes it.
     */
    private GuideAdapter guideAdapter;

    /**
     * Decides what an offline tap does in openGuide. It is read once when the view is created, and
     * after that only the pay callback changes it.
     */
    private boolean isProUser;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View content = inflater.inflate(R2.Layout.download_favorite_list, container, false);
        recyclerView = (RecyclerView) content.findViewById(R2.Id.rv_favor_stuff);

        // Inherited page tag that the analytics calls in openGuide send with each event.
        pageName = "downloaded_guide";

        emptyView = content.findViewById(R2.Id.empty_view);
        TextView tvTextEmpty = (TextView) content.findViewById(R2.Id.tv_favor_stuff_empty);
        ImageView ivImageEmpty = (ImageView) content.findViewById(R2.Id.iv_favor_stuff_empty);
        tvTextEmpty.setText(getString(R2.String.download_empty_guide));
        ivImageEmpty.setImageResource(R2.Drawable2.no_content);
        // Kept hidden until loadData's result decides whether the list or the empty state is
        // shown.
        emptyView.setVisibility(View.GONE);

        loadingView = content.findViewById(R2.Id.loading);

        isProUser = CommonApplication.MemberUtil.isProUser();
        return content;
    }

    /**
     * Asks for confirmation before deleting the downloaded guide file for this id. Nothing happens
     * when the fragment is not attached to an activity.
     */
    private void confirmDelete(final long id) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R2.String.delete))
                    .setMessage(getString(R2.String.whether_delete_guide));
            builder.setPositiveButton(getString(R2.String.confirm),
                    new DialogInterface.OnClickListener() {

                        @Override public void onClick(DialogInterface dialog, int which) {
                            File file = new File(FilePaths.getGuideJsonPath(id));
                            // A missing file counts as a failure, because exists() is checked
                            // before delete(). Only a real removal shows the success toast and
                            // triggers a reload.
                            if (file.exists() && file.delete()) {
                                ToastUtil.showToast(context, R2.String.guide_delete_success);
                                // Reloads from the repository instead of removing the row from the
                                // adapter, so the list shows whatever the repository now returns.
                                loadData();
                            } else {
                                ToastUtil.showToast(context, R2.String.guide_delete_fail);
                            }
                        }
                    });
            builder.setNegativeButton(getString(R2.String.cancel),
                    new DialogInterface.OnClickListener() {

                        // Does nothing else; AlertDialog dismisses itself when a button is
                        // pressed.
                        @Override public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        }
    }

    /**
     * Logs the open, then routes by connectivity. When online, every user gets the summary screen.
     * When offline, members open the detail screen directly and other users are sent to the pay
     * flow with entrance code "9".
     */
    private void openGuide(FavoriteBean favoriteBean) {
        if (getActivity() != null) {
            AnalyticsUtils.trackEventWithIds(context, pageName, "open_download_guide",
                    String.valueOf(favoriteBean.id), favoriteBean.title);
            if (NetworkUtils.isNetworkAvailable(context)) {
                Navigator.openGuideSummary(favoriteBean.id);
            } else {
                if (isProUser) {
                    Navigator.openGuideDetail(favoriteBean.id, favoriteBean.title);
                } else {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("entrance", "9");
                    AnalyticsUtils.trackEventWithIdsAndExtra(context, pageName, "click_goto_pro", "",
                            "", map);
                    Navigator.openProPay(getActivity(), "9", new ProPayService.ProPayCallback() {
                        @Override public void onResult(boolean payState) {
                            // The flag is overwritten with the pay result, so a payment that
                            // returns false leaves the user treated as a non-member.
                            isProUser = payState;
                            if (isProUser) {
                                // Rebinds every row once the user has become a member.
                                guideAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The adapter is created here, after onCreateView has set recyclerView, and before loadData
     * runs, because loadData's success path calls replaceData on it.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        guideAdapter = new GuideAdapter(context, new ArrayList<FavoriteBean>());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(guideAdapter);
        loadData();
    }

    /**
     * Fetches the saved guide list through DataRepository and registers the subscription with
     * addDisposable. Each outcome hides the loading view and shows exactly one of the list or the
     * empty view.
     */
    private void loadData() {
        addDisposable(DataRepository.getInstance()
                .loadLocalGuideFavorites(new ResultCallback<ArrayList<FavoriteBean>>() {
                    @Override public void onSuccess(ArrayList<FavoriteBean> response) {
                        // A null list, an empty list, or a detached fragment all lead to the empty
                        // state; for example, a result of 0 entries shows the empty view.
                        if (response == null || response.isEmpty() || getActivity() == null) {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            // Swaps the whole data set, so rows deleted since the last load
                            // disappear.
                            guideAdapter.replaceData(response);
                        }
                    }

                    @Override public void onError(Throwable throwable) {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                        // Besides showing the empty state, an error also shows a fixed text toast.
                        ToastUtil.showTextToast(context, "数据库异常, 请稍后重试！");
                    }
                }));
    }

    /**
     * Binds each saved guide to a layout_guide_item row and wires tap-to-open and
     * long-press-to-delete.
     */
    private class GuideAdapter extends BaseRecyclerAdapter<FavoriteBean> {
        GuideAdapter(Context context, ArrayList<FavoriteBean> data) {
            super(context, data, R2.Layout.layout_guide_item);
        }

        @Override public void bindItem(ItemViewHolder holder, int position) {
            final FavoriteBean item = getItem(position);
            GuideItemView itemView = (GuideItemView) holder.findView(R2.Id.GuideItemView);
            // Passes true here, while the pathway adapter passes false for the same widget.
            itemView.bindFavoriteBean(item, true);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    openGuide(item);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    confirmDelete(item.id);
                    // Returning true consumes the long press, so the click listener does not also
                    // open the guide.
                    return true;
                }
            });
        }
    }
}
