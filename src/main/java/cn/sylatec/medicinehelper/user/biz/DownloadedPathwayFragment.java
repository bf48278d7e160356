/*
 * Shows the clinical pathways saved on the device as a list, and lets the user open or delete each
 * one. onCreateView inflates the shared list layout and sets the pathway empty text.
 * onActivityCreated then attaches an empty adapter and calls loadData, which fetches the saved
 * pathways from DataRepository and switches between the list and the empty view. A tap always
 * opens the pathway summary. A long press asks for confirmation, deletes the pathway file and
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
import cn.sylatec.medicinehelper.common.base.fragment.BaseFragment;
import cn.sylatec.medicinehelper.common.data.DataRepository;
import cn.sylatec.medicinehelper.common.favorite.FilePaths;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.FavoriteBean;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.GuideItemView;
import cn.sylatec.medicinehelper.user.R2;

import java.io.File;
import java.util.ArrayList;

public class DownloadedPathwayFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private View emptyView;
    private View loadingView;
    /**
     * Created with an empty list in onActivityCreated; only loadData changes its contents after
     * that.
     */
    private PathwayAdapter pathwayAdapter;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View content = inflater.inflate(R2.Layout.download_favorite_list, container, false);
        recyclerView = (RecyclerView) content.findViewById(R2.Id.rv_favor_stuff);

        // Inherited page tag that openPathway's analytics event sends.
        pageName = "downloaded_clinic";

        emptyView = content.findViewById(R2.Id.empty_view);
        TextView tvTextEmpty = (TextView) content.findViewById(R2.Id.tv_favor_stuff_empty);
        ImageView ivImageEmpty = (ImageView) content.findViewById(R2.Id.iv_favor_stuff_empty);
        tvTextEmpty.setText(getString(R2.String.download_empty_clinic));
        ivImageEmpty.setImageResource(R2.Drawable2.no_content);
        // Kept hidden until loadData's result decides between the list and the empty state.
        emptyView.setVisibility(View.GONE);

        loadingView = content.findViewById(R2.Id.loading);
        return content;
    }

    /**
     * Deletes the pathway file for this id only after the user confirms. Nothing happens when the
     * fragment is not attached to an activity.
     */
    private void confirmDelete(final long id) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R2.String.delete))
                    .setMessage(getString(R2.String.whether_delete_pathway));
            builder.setPositiveButton(getString(R2.String.confirm),
                    new DialogInterface.OnClickListener() {

                        @Override public void onClick(DialogInterface dialog, int which) {
                            File file = new File(FilePaths.getPathwayFilePath(id));
                            // A missing file is reported as a failure, because exists() must be
                            // true before delete() is attempted.
                            if (file.exists() && file.delete()) {
                                ToastUtil.showToast(context, R2.String.pathway_delete_success);
                                // Reloads the list from the repository rather than removing the
                                // row from the adapter.
                                loadData();
                            } else {
                                ToastUtil.showToast(context, R2.String.pathway_delete_fail);
                            }
                        }
                    });
            builder.setNegativeButton(getString(R2.String.cancel),
                    new DialogInterface.OnClickListener() {

                        // Nothing to do; the dialog closes by itself.
                        @Override public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        }
    }

    /**
     * Logs the open and goes to the summary screen, passing the id as a string along with the
     * title. Unlike guides, there is no network or membership check here.
     */
    private void openPathway(FavoriteBean favoriteBean) {
        if (getActivity() != null) {
            AnalyticsUtils.trackEventWithIds(context, pageName, "open_download_pathway",
                    String.valueOf(favoriteBean.id), favoriteBean.title);
            Navigator.openPathwaySummary(String.valueOf(favoriteBean.id), favoriteBean.title);
        }
    }

    /**
     * The adapter must exist before loadData, because the success path calls replaceData;
     * recyclerView is already set by onCreateView.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pathwayAdapter = new PathwayAdapter(context, new ArrayList<FavoriteBean>());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(pathwayAdapter);
        loadData();
    }

    /**
     * Fetches the saved pathways and registers the subscription with addDisposable. Every outcome
     * hides the loading view and shows either the list or the empty view.
     */
    private void loadData() {
        addDisposable(DataRepository.getInstance()
                .loadLocalPathwayFavorites(new ResultCallback<ArrayList<FavoriteBean>>() {
                    @Override public void onSuccess(ArrayList<FavoriteBean> response) {
                        // A null result, an empty result, or a detached fragment all show the
                        // empty state.
                        if (response == null || response.isEmpty() || getActivity() == null) {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            // Replaces the whole data set with the fresh result.
                            pathwayAdapter.replaceData(response);
                        }
                    }

                    // Shows the empty state plus a fixed text toast.
                    @Override public void onError(Throwable throwable) {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                        ToastUtil.showTextToast(context, "数据库异常, 请稍后重试！");
                    }
                }));
    }

    /**
     * Uses the layout_pathway_item row but reuses the GuideItemView widget inside it.
     */
    private class PathwayAdapter extends BaseRecyclerAdapter<FavoriteBean> {
        PathwayAdapter(Context context, ArrayList<FavoriteBean> data) {
            super(context, data, R2.Layout.layout_pathway_item);
        }

        @Override public void bindItem(ItemViewHolder holder, int position) {
            final FavoriteBean item = getItem(position);
            GuideItemView itemView = (GuideItemView) holder.findView(R2.Id.GuideItemView);
            // false selects the pathway binding, where the guide adapter passes true.
            itemView.bindFavoriteBean(item, false);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    openPathway(item);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    confirmDelete(item.id);
                    // Consuming the long press stops the click listener from also opening the
                    // pathway.
                    return true;
                }
            });
        }
    }
}
