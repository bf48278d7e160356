/*
 * Lets the user choose which subjects to subscribe to, using two lists: top-level subjects in one
 * and the children of the selected parent in the other. On creation, two requests start together.
 * fetchSubjects loads the subject tree, and syncSubscriptions(null, null) fetches the server's
 * subscription ids into the FavoriteManager store under type 7. The subjectLoaded and syncLoaded
 * flags record which request has finished, so whichever callback arrives second copies the store
 * into subjectStates. Tapping a child flips its state. Saving writes all states to the store,
 * reads them back and sends them to the server before the page closes.
 */
package cn.sylatec.medicinehelper.user.biz;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import cn.sylatec.medicinehelper.common.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.favorite.FavoriteManager;
import cn.sylatec.medicinehelper.common.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.common.model.Subject;
import cn.sylatec.medicinehelper.common.model.SubjectResponse;
import cn.sylatec.medicinehelper.common.model.SubjectSyncRsp;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.DialogUtils;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.user.R;

import java.util.ArrayList;

@Route(path = "/user/departmentsubscribe")
public class SubjectSubscribeActivity extends BaseSwipeBackActivity {

    private SubjectParentAdapter parentAdapter;
    private SubjectChildAdapter childAdapter;

    private ArrayList<Subject> parentSubjects;
    private ArrayList<Subject> childSubjects;
    /**
     * Maps a parent subject id to its child subjects. It is filled in handleSubjectResponse with
     * an entry for every parent, even one with no children, and its lists are handed straight to
     * childAdapter.
     */
    private SparseArray<ArrayList<Subject>> childSubjectsMap;
    // subject id -> 10 (subscribed) or 20 (not subscribed)
    private SparseIntArray subjectStates;

    private StatusController statusLayout;

    /**
     * Integer copies of the two local key lists. They are rebuilt by each loadLocalSubscriptions
     * call and stay null until the first call.
     */
    private ArrayList<Integer> subscribedIds;
    private ArrayList<Integer> unsubscribedIds;
    private ArrayList<String> localSubscribedKeys;
    private ArrayList<String> localUnsubscribedKeys;

    /**
     * Set from the "order_guide" extra. When true, saving requires at least one subscription and
     * reports RESULT_OK to the caller.
     */
    private boolean orderGuide = false;
    private boolean subjectLoaded = false;
    /**
     * These two flags are set in both the success and error callbacks, so the later of the two
     * requests always triggers the state restore.
     */
    private boolean syncLoaded = false;

    public static Intent newIntent(Context context) {
        return new Intent(context, SubjectSubscribeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_subscribe);
        pageName = "department_subscribe";

        if (getIntent() != null) {
            orderGuide = getIntent().getBooleanExtra("order_guide", false);
        }

        setupToolbar();
        initViews();
        // The two requests run concurrently and may finish in either order; the loaded flags
        // decide which callback restores the states.
        fetchSubjects();
        syncSubscriptions(null, null);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        DrugsToolbarView toolbarView = new DrugsToolbarView(this,
                DrugsToolbarView.ToolbarButton.TEXT);
        toolbarView.setTitle(getString(R.string.order_manage));
        toolbarView.setToolbarText(getString(R.string.menu_save));
        super.initToolbar(toolbar, toolbarView);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        // Only the right text button, labelled with menu_save in setupToolbar, leads to the save
        // dialog.
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            showSaveConfirmDialog();
        }
    }

    private void showSaveConfirmDialog() {
        DialogUtils.showCallbackDialog(mContext, "保存订阅", "确认保存当前订阅吗？",
                getString(R.string.confirm), getString(R.string.cancel),
                new DialogUtils.DialogCallback() {
                    @Override
                    public void onPositive() {
                        saveSubscriptions();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
    }

    private void saveSubscriptions() {
        //更新本地订阅科室数据
        updateLocalSubscriptions();
        // Reads back the store just written, so the ids sent below and the emptiness check reflect
        // the saved states.
        loadLocalSubscriptions();
        // If the server replies with a non-empty list, handleSyncResult overwrites the local store
        // with that list.
        syncSubscriptions(subscribedIds, unsubscribedIds);
        // In guided mode an empty subscription set blocks leaving. The dialog's only button just
        // dismisses it and the page stays open, even though the sync above has already been sent.
        if (orderGuide && localSubscribedKeys.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("首次订阅")
                    .setMessage("您至少需要订阅一个科室")
                    .setNeutralButton("重新订阅", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 直接隐藏
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (orderGuide) {
            setResult(RESULT_OK);
            finish();
        } else {
            finish();
        }
    }

    private void updateLocalSubscriptions() {
        int count = subjectStates.size();
        // Only ids that have an entry in subjectStates are written, meaning those restored from
        // the store or toggled by the user. A value of 10 adds the id, and any other value removes
        // it.
        for (int i = 0; i < count; i++) {
            int key = subjectStates.keyAt(i);
            if (subjectStates.get(key) == 10) {
                FavoriteManager.addFavorite(mContext, 7, String.valueOf(key));
            } else {
                FavoriteManager.removeFavorite(mContext, 7, String.valueOf(key));
            }
        }
    }

    private void initViews() {
        RecyclerView parentRv = (RecyclerView) findViewById(R.id.rv_sbj_sub_prt);
        RecyclerView childRv = (RecyclerView) findViewById(R.id.rv_sbj_sub_chd);
        parentRv.setLayoutManager(new LinearLayoutManager(this));
        childRv.setLayoutManager(new LinearLayoutManager(this));
        parentSubjects = new ArrayList<>();
        childSubjects = new ArrayList<>();
        childSubjectsMap = new SparseArray<>();
        subjectStates = new SparseIntArray();
        parentAdapter = new SubjectParentAdapter(this, parentSubjects);
        childAdapter = new SubjectChildAdapter(this, childSubjects);
        parentRv.setAdapter(parentAdapter);
        childRv.setAdapter(childAdapter);

        // The retry action re-requests only the subject tree, not the subscription sync.
        statusLayout = StatusController.wrap(findViewById(R.id.ll_content), true,
                new StatusProvider() {
                    @Override
                    public void onNetworkRefresh(View v) {
                        super.onNetworkRefresh(v);
                        statusLayout.showLoading();
                        fetchSubjects();
                    }

                    @Override
                    public boolean isRefreshable() {
                        return true;
                    }
                });
    }

    private void restoreSubscriptionStates() {
        // Unsubscribed keys are applied second, so an id found in both lists ends up as 20.
        for (String key : localSubscribedKeys) {
            subjectStates.put(Integer.parseInt(key), 10);
        }
        for (String key : localUnsubscribedKeys) {
            subjectStates.put(Integer.parseInt(key), 20);
        }
    }

    private void loadLocalSubscriptions() {
        localSubscribedKeys = FavoriteManager.getFavoriteBodies(this, 7, 1);
        localUnsubscribedKeys = FavoriteManager.getFavoriteBodies(this, 7, 0);
        subscribedIds = new ArrayList<>();
        unsubscribedIds = new ArrayList<>();
        // A NumberFormatException stops all parsing at that point. For example, subscribed keys
        // ["3","x","5"] give subscribedIds [3], and unsubscribedIds stays empty because its loop
        // never runs.
        try {
            if (!localSubscribedKeys.isEmpty()) {
                for (String s : localSubscribedKeys) {
                    subscribedIds.add(Integer.parseInt(s));
                }
            }
            if (!localUnsubscribedKeys.isEmpty()) {
                for (String s : localUnsubscribedKeys) {
                    unsubscribedIds.add(Integer.parseInt(s));
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private void fetchSubjects() {
        addDisposable(SubjectGuideApi.getInstance().fetchSubject(new ResultCallback<SubjectResponse>() {
            @Override
            public void onSuccess(SubjectResponse subjectRsp) {
                subjectLoaded = true;
                handleSubjectResponse(subjectRsp);
            }

            @Override
            public void onError(Throwable e) {
                // The flag is set even on failure, so a later sync callback still restores states
                // and refreshes the child list.
                subjectLoaded = true;
                StatusController.handleError(statusLayout, e);
            }
        }));
    }

    private void handleSubjectResponse(SubjectResponse subjectRsp) {
        // A null or empty response leaves both lists and the status layout unchanged.
        if (subjectRsp != null && subjectRsp.data != null && !subjectRsp.data.isEmpty()) {
            for (Subject subject : subjectRsp.data) {
                if (subject.parent == 0) {
                    parentSubjects.add(subject);
                } else {
                    childSubjects.add(subject);
                }
            }
            // Groups children under their parent by id. For example, A(id 1, parent 0), B(id 5,
            // parent 1) and C(id 6, parent 1) give {1: [B, C]}. A child whose parent id matches no
            // top-level subject is never shown.
            for (Subject parent : parentSubjects) {
                ArrayList<Subject> chdArr = new ArrayList<>();
                for (Subject child : childSubjects) {
                    if (child.parent == parent.id) {
                        chdArr.add(child);
                    }
                }
                childSubjectsMap.put(parent.id, chdArr);
            }
            // Runs only if the sync finished first; otherwise handleSyncResult restores the states
            // when it arrives.
            if (syncLoaded) {
                loadLocalSubscriptions();
                restoreSubscriptionStates();
            }
            // Preselects the first parent, matching SubjectParentAdapter's initial
            // selectedPosition of 0.
            parentSubjects.get(0).focusStatus = 1;
            parentAdapter.replaceData(parentSubjects);
            childAdapter.replaceData(childSubjectsMap.get(parentSubjects.get(0).id));
            statusLayout.showContent();
        }
    }

    private void syncSubscriptions(ArrayList<Integer> subscribedIds,
                                   ArrayList<Integer> unsubscribedIds) {
        addDisposable(SubjectGuideApi.getInstance().syncSubjects(subscribedIds, unsubscribedIds,
                new ResultCallback<SubjectSyncRsp>() {
                    @Override
                    public void onSuccess(SubjectSyncRsp subjectSyncRsp) {
                        syncLoaded = true;
                        handleSyncResult(subjectSyncRsp);
                    }

                    @Override
                    public void onError(Throwable e) {
                        syncLoaded = true;
                        // Subjects already shown take their ticks from the local store.
                        handleSyncResult(null);
                    }
                }));
    }

    private void handleSyncResult(SubjectSyncRsp subjectSyncRsp) {
        // Only a non-empty server list replaces the local store. An empty list, or the null passed
        // on error, keeps the local data as it is.
        if (subjectSyncRsp != null &&
                subjectSyncRsp.data != null &&
                !subjectSyncRsp.data.isEmpty()) {
            FavoriteManager.clearFavorites(mContext, 7);
            FavoriteManager.addFavoriteIds(mContext, 7, subjectSyncRsp.data);
        }
        // If subjects have not arrived yet, restoring here is skipped because
        // handleSubjectResponse does it once they load.
        if (subjectLoaded) {
            loadLocalSubscriptions();
            restoreSubscriptionStates();
            childAdapter.notifyDataSetChanged();
        }
    }

    private void toggleChildSubject(ItemViewHolder holder, Subject subject) {
        // SparseIntArray.get returns 0 for a missing id, so a subject with no entry counts as not
        // subscribed and its first tap stores 10. The row's views are restyled in place rather
        // than rebinding through the adapter.
        if (subjectStates.get(subject.id) == 10) {
            holder.setTextColor(R.id.tv_subject_chd_name,
                    ContextCompat.getColor(mContext, R.color.color_333333));
            holder.setTypeface(R.id.tv_subject_chd_name, Typeface.DEFAULT);
            holder.setImageRes(R.id.iv_sub, R.drawable.order_add);
            subjectStates.put(subject.id, 20);
        } else {
            holder.setTextColor(R.id.tv_subject_chd_name,
                    ContextCompat.getColor(mContext, R.color.colorAccent));
            holder.setTypeface(R.id.tv_subject_chd_name, Typeface.DEFAULT_BOLD);
            holder.setImageRes(R.id.iv_sub, R.drawable.check_guide);
            subjectStates.put(subject.id, 10);
        }
    }

    private class SubjectParentAdapter extends BaseRecyclerAdapter<Subject> {
        /**
         * Adapter index of the focused parent. It must match the item whose focusStatus is 1 so
         * that the next click can clear it.
         */
        private int selectedPosition = 0;

        SubjectParentAdapter(Context mContext, ArrayList<Subject> items) {
            super(mContext, items, R.layout.layout_subject_parent_item);
        }

        @Override
        public void bindItem(final ItemViewHolder holder, int position) {
            final Subject subject = getItem(position);
            holder.setText(R.id.tv_subject_prt_name, subject.name);
            if (subject.focusStatus == 1) {
                holder.setTextColor(R.id.tv_subject_prt_name,
                        ContextCompat.getColor(context, R.color.colorAccent));
                holder.setTypeface(R.id.tv_subject_prt_name, Typeface.DEFAULT_BOLD);
                holder.setVisibility(R.id.im_focus, View.VISIBLE);
            } else {
                holder.setTextColor(R.id.tv_subject_prt_name,
                        ContextCompat.getColor(context, R.color.color_333333));
                holder.setTypeface(R.id.tv_subject_prt_name, Typeface.DEFAULT);
                holder.setVisibility(R.id.im_focus, View.GONE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the old focus before setting the new one. Both rows are rebound so
                    // that only one item shows the focus marker.
                    getItem(selectedPosition).focusStatus = 0;
                    notifyItemChanged(selectedPosition);
                    selectedPosition = holder.getAdapterPosition();
                    subject.focusStatus = 1;
                    notifyItemChanged(selectedPosition);
                    // Looks up the clicked parent's children by id. Every parent has a map entry,
                    // so the child list is replaced with a list, though possibly an empty one.
                    childAdapter.replaceData(childSubjectsMap.get(subject.id));
                }
            });
        }
    }

    private class SubjectChildAdapter extends BaseRecyclerAdapter<Subject> {

        SubjectChildAdapter(Context mContext, ArrayList<Subject> items) {
            super(mContext, items, R.layout.layout_subject_child_item);
        }

        @Override
        public void bindItem(final ItemViewHolder holder, int position) {
            final Subject subject = getItem(position);
            holder.setText(R.id.tv_subject_chd_name, subject.name);
            // Uses the same styling rules as toggleChildSubject, so recycled rows match the state
            // the tap handler left.
            if (subjectStates.get(subject.id) == 10) {
                holder.setTextColor(R.id.tv_subject_chd_name,
                        ContextCompat.getColor(context, R.color.colorAccent));
                holder.setImageRes(R.id.iv_sub, R.drawable.check_guide);
                holder.setTypeface(R.id.tv_subject_chd_name, Typeface.DEFAULT_BOLD);
            } else {
                holder.setTextColor(R.id.tv_subject_chd_name,
                        ContextCompat.getColor(context, R.color.color_333333));
                holder.setImageRes(R.id.iv_sub, R.drawable.order_add);
                holder.setTypeface(R.id.tv_subject_chd_name, Typeface.DEFAULT);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleChildSubject(holder, subject);
                }
            });
        }
    }
}
