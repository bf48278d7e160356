/*
 * Lets the user choose which subjects to subscribe to. A left list shows the top-level subjects,
 * and a right list shows the children of the focused one, each with a toggle icon. onCreate starts
 * two requests, one for the subject list and one syncing subscriptions with the server. The flags
 * subjectsLoaded and saveFinished let whichever finishes second fill subscribeStatus from the
 * stored favorites of category 7. Toggles change only subscribeStatus until the toolbar save is
 * confirmed, which writes the map to the favorites, reads them back and sends both id lists to the
 * server.
 */
package cn.sylatec.medicinehelper.biz.user;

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
import android.view.View;
import android.widget.ImageView;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.api.ApiClient2;
import cn.sylatec.medicinehelper.holder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.model.Subject;
import cn.sylatec.medicinehelper.model.SubjectResponse;
import cn.sylatec.medicinehelper.model.SubjectSyncRsp;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;

public class SubjectSubscribeActivity extends BaseActivity2 {

    private ArrayList<Subject> parentSubjects;
    private ArrayList<Subject> childSubjects;
    /**
     * Maps a top-level subject id to its children and is built once in onSubjectsLoaded. A
     * top-level subject with no children maps to an empty list, so the child adapter gets an empty
     * list rather than null for it.
     */
    private SparseArray<ArrayList<Subject>> childSubjectsByParent;
    /**
     * Set when the subject request ends, on success or error. The sync callbacks check it so they
     * refill the status only once subjects exist.
     */
    private boolean subjectsLoaded = false;
    /**
     * Set when a sync response or error arrives. onSubjectsLoaded checks it so that the status is
     * still filled when the sync ended first.
     */
    private boolean saveFinished = false;
    private ParentSubjectAdapter parentAdapter;
    private ChildSubjectAdapter childAdapter;
    /**
     * Integer forms of the two stored id lists, rebuilt by loadSubscribedIds and passed to
     * syncSubscriptions on save.
     */
    private ArrayList<Integer> subscribedIds;
    private ArrayList<Integer> unsubscribedIds;
    private ArrayList<String> subscribedIdStrings;
    private ArrayList<String> unsubscribedIdStrings;
    /**
     * Subject id to 1 (subscribed) or 0 (not). An id missing from the map counts as not
     * subscribed. Both the child icons and saveSubscriptions read only this map.
     */
    private HashMap<Integer, Integer> subscribeStatus;
    /**
     * When true, a save that leaves no subscribed ids keeps the screen open, and a save with some
     * returns RESULT_OK to the caller.
     */
    private boolean orderGuide = false;//是否首次订阅引导

    public static Intent createIntent(Context context) {
        return new Intent(context, SubjectSubscribeActivity.class);
    }

    /**
     * Sets the "order_guide" extra that onCreate reads into orderGuide.
     */
    public static Intent createOrderGuideIntent(Context context, boolean firstOrder) {
        Intent intent = new Intent(context, SubjectSubscribeActivity.class);
        intent.putExtra("order_guide", firstOrder);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_subscribe);
        pageName = "department_subscribe";
        if (this.getIntent() != null) {
            Intent preIntent = this.getIntent();
            this.orderGuide = preIntent.getBooleanExtra("order_guide", false);
            // The "chg_stt_clr" extra triggers the inherited clearChangeStatus before any views
            // are built.
            if (preIntent.getBooleanExtra("chg_stt_clr", false)) {
                clearChangeStatus();
            }
        }
        initToolbar();
        // Views, lists and adapters must exist before loadSubjects, because its callback fills
        // parentSubjects and feeds the adapters.
        initRecyclerViews();
        loadSubjects();
        // Passes null for both id lists. Whatever this sync returns is stored by onSyncResponse
        // and becomes the initial subscribed state.
        syncSubscriptions(null, null);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        ToolbarHelper toolbarHelper = new ToolbarHelper(this, 14) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onMenuClick() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SubjectSubscribeActivity.this.context);
                builder.setTitle("保存订阅").setMessage("确认保存当前订阅吗？")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //sync subscriptions to web
                                saveSubscriptions();
                                loadSubscribedIds();
                                syncSubscriptions(subscribedIds, unsubscribedIds);
                                // subscribedIdStrings was just refreshed, so an empty list means
                                // no subject is stored as subscribed. In guide mode the user is
                                // then kept on this screen.
                                if (orderGuide && subscribedIdStrings.isEmpty()) {
                                    //如果是引导过来的activity
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SubjectSubscribeActivity.this.context);
                                    builder.setTitle("首次订阅")
                                            .setMessage("您至少需要订阅一个科室")
                                            .setNeutralButton("重新订阅", new DialogInterface.OnClickListener() {
                                                // No action is needed: the button dismisses the
                                                // dialog and leaves the user on the list to choose
                                                // again.
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                    builder.create().show();
                                } else if (orderGuide) {
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    finish();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();
            }
        };

        toolbarHelper.setItemText(0, getString(R.string.order_manage));
        toolbarHelper.setItemText(3, getString(R.string.menu_save));
        super.setupToolbar(toolbar, toolbarHelper);
    }

    private void saveSubscriptions() {
        // Ids stay in the map once toggled or filled, so each save rewrites all of them. Status 1
        // adds the id to the category 7 favorites, and any other value removes it.
        for (Integer id : subscribeStatus.keySet()) {
            int status = subscribeStatus.get(id);
            if (status == 1) {
                FavoriteUtil.addFavorite(context, 7, String.valueOf(id));
            } else {
                FavoriteUtil.removeFavorite(context, 7, String.valueOf(id));
            }
        }
    }

    private void initRecyclerViews() {
        RecyclerView parentSubjectsView = (RecyclerView) findViewById(R.id.rv_sbj_sub_prt);
        RecyclerView childSubjectsView = (RecyclerView) findViewById(R.id.rv_sbj_sub_chd);
        parentSubjectsView.setLayoutManager(new LinearLayoutManager(this));
        childSubjectsView.setLayoutManager(new LinearLayoutManager(this));
        parentSubjects = new ArrayList<>();
        childSubjects = new ArrayList<>();
        childSubjectsByParent = new SparseArray<>();
        subscribeStatus = new HashMap<>();
        parentAdapter = new ParentSubjectAdapter(this, parentSubjects);
        childAdapter = new ChildSubjectAdapter(this, childSubjects);
        parentSubjectsView.setAdapter(parentAdapter);
        childSubjectsView.setAdapter(childAdapter);
    }

    private void fillSubscribeStatus() {
        // Subscribed ids are written first and unsubscribed ids second, so an id in both lists
        // ends up 0. Ids in neither list keep whatever value the map already held.
        for (String subjectId : subscribedIdStrings) {
            subscribeStatus.put(Integer.parseInt(subjectId), 1);
        }
        for (String subjectId : unsubscribedIdStrings) {
            subscribeStatus.put(Integer.parseInt(subjectId), 0);
        }
    }

    private void loadSubscribedIds() {
        // The third argument selects the stored list: 1 for subscribed ids, 0 for unsubscribed
        // ones.
        subscribedIdStrings = FavoriteUtil.getFavoriteIds(this, 7, 1);
        unsubscribedIdStrings = FavoriteUtil.getFavoriteIds(this, 7, 0);
        subscribedIds = new ArrayList<>();
        unsubscribedIds = new ArrayList<>();
        // A non-numeric id stops parsing at that entry. Ids converted before it are kept, and the
        // rest are left out, including the whole unsubscribed list when it occurs in the first
        // list.
        try {
            if (!subscribedIdStrings.isEmpty()) {
                for (String subjectId : subscribedIdStrings) {
                    subscribedIds.add(Integer.parseInt(subjectId));
                }
            }
            if (!unsubscribedIdStrings.isEmpty()) {
                for (String subjectId : unsubscribedIdStrings) {
                    unsubscribedIds.add(Integer.parseInt(subjectId));
                }
            }
        } catch (NumberFormatException ignore) {
        }
    }

    private void loadSubjects() {

        Map<String, String> headers = RequestParams.getParams(context);

        ApiClient2.getInstance().getSubjects(new Subscriber<SubjectResponse>() {
            @Override
            public void onCompleted() {
                subjectsLoaded = true;
            }

            @Override
            public void onError(Throwable e) {
                subjectsLoaded = true;
            }

            @Override
            public void onNext(SubjectResponse subjectResponse) {
                subjectsLoaded = true;
                onSubjectsLoaded(subjectResponse);
            }
        }, headers);
    }

    private void onSubjectsLoaded(SubjectResponse response) {
        // A null or empty response leaves both lists empty and skips the focus and adapter setup.
        if (response == null || response.data == null || response.data.isEmpty()) {
            return;
        }
        // Subjects with parent 0 are top level and every other subject is a child. For example,
        // ids 1 and 2 with parent 0 plus ids 5 and 6 with parent 1 give the groups 1→[5, 6] and
        // 2→[].
        for (Subject subject : response.data) {
            if (subject.parent == 0) {
                parentSubjects.add(subject);
            } else {
                childSubjects.add(subject);
            }
        }
        for (Subject parent : parentSubjects) {
            ArrayList<Subject> mChildSubjects = new ArrayList<>();
            // A child whose parent id matches no top-level subject stays in childSubjects but
            // joins no group, so it is never shown.
            for (Subject child : childSubjects) {
                if (child.parent == parent.id) {
                    mChildSubjects.add(child);
                }
            }
            childSubjectsByParent.put(parent.id, mChildSubjects);
        }
        // If the sync already ended, its callback skipped the status fill because subjects were
        // not yet loaded, so the fill is done here.
        if (saveFinished) {
            loadSubscribedIds();
            fillSubscribeStatus();
        }
        // The first top-level subject starts focused, matching ParentSubjectAdapter's
        // selectedPosition of 0, and its children fill the right list.
        parentSubjects.get(0).focusStatus = 1;
        parentAdapter.setData(parentSubjects);
        childAdapter.setData(childSubjectsByParent.get(parentSubjects.get(0).id));
    }

    private void syncSubscriptions(ArrayList<Integer> subscribed, ArrayList<Integer> unsubscribed) {
        Map<String, String> headers = RequestParams.getParams(context);
        ApiClient2.getInstance().syncSubjects(new Subscriber<SubjectSyncRsp>() {
            @Override
            public void onCompleted() {
                //do nothing
            }

            @Override
            public void onError(Throwable e) {
                // Even on failure the status is refilled from the stored favorites, so the icons
                // show the last locally saved state.
                saveFinished = true;
                if (subjectsLoaded) {
                    loadSubscribedIds();
                    fillSubscribeStatus();
                    childAdapter.notifyDataSetChanged();
                }
                ToastUtil.show(context, "保存失败，请稍后重试");
            }

            @Override
            public void onNext(SubjectSyncRsp subjectSyncRsp) {
                saveFinished = true;
                onSyncResponse(subjectSyncRsp);
            }
        }, headers, subscribed, unsubscribed);
    }

    private void onSyncResponse(SubjectSyncRsp response) {
        // Stored favorites are replaced only when the server returns a non-empty list. An empty or
        // missing list keeps the local ones.
        if (response != null && response.data != null && !response.data.isEmpty()) {
            FavoriteUtil.clearFavorites(context, 7);
            FavoriteUtil.saveFavorites(context, 7, response.data);
        }
        // If subjects have not loaded yet, onSubjectsLoaded does this fill when they arrive.
        if (subjectsLoaded) {
            loadSubscribedIds();
            fillSubscribeStatus();
            // A full refresh is needed because child rows read subscribeStatus only when they
            // bind.
            childAdapter.notifyDataSetChanged();
        }
    }

    private void toggleSubscribe(ImageView imageView, Subject subject) {
        // The first tap on an id absent from the map subscribes it. Only the map and this icon
        // change, and nothing is stored until the toolbar save.
        if (subscribeStatus.containsKey(subject.id) && subscribeStatus.get(subject.id) == 1) {
            imageView.setImageResource(R.drawable.order_add);
            subscribeStatus.put(subject.id, 0);
        } else {
            imageView.setImageResource(R.drawable.order_yes);
            subscribeStatus.put(subject.id, 1);
        }
    }

    private class ParentSubjectAdapter extends BaseRecyclerAdapter<Subject> {
        /**
         * Row holding focus. It starts at 0 because onSubjectsLoaded focuses the first top-level
         * subject.
         */
        private int selectedPosition = 0;

        ParentSubjectAdapter(Context context, ArrayList<Subject> subjects) {
            super(context, subjects, R.layout.layout_subject_parent_item);
        }

        @Override
        public void bindItem(final RecyclerViewHolder viewHolder, int position) {

            final Subject subject = getItem(position);

            if (subject.focusStatus == 1) {
                viewHolder.setTextColor(R.id.tv_subject_prt_name, ContextCompat.getColor(context, R.color.color_3260a8));
                viewHolder.setTypeface(R.id.tv_subject_prt_name, Typeface.DEFAULT_BOLD);
                viewHolder.setImageResource(R.id.im_focus, R.drawable.vertical_line);
            } else {
                viewHolder.setTextColor(R.id.tv_subject_prt_name, ContextCompat.getColor(context, R.color.color_666666));
                viewHolder.setTypeface(R.id.tv_subject_prt_name, Typeface.DEFAULT);
                viewHolder.setImageResource(R.id.im_focus, R.color.blank);
            }

            viewHolder.setText(R.id.tv_subject_prt_name, subject.name);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old focus is cleared before the new one is set. getAdapterPosition is
                    // read at click time because the position given to bindItem can be stale after
                    // data changes.
                    getItem(selectedPosition).focusStatus = 0;
                    selectedPosition = viewHolder.getAdapterPosition();
                    subject.focusStatus = 1;
                    // Every row is rebound so that both the old and the new row redraw their
                    // highlight.
                    ParentSubjectAdapter.this.notifyItemRangeChanged(0, getItemCount());
                    childAdapter.setData(childSubjectsByParent.get(subject.id));
                }
            });
        }
    }

    private class ChildSubjectAdapter extends BaseRecyclerAdapter<Subject> {

        ChildSubjectAdapter(Context context, ArrayList<Subject> children) {
            super(context, children, R.layout.layout_subject_child_item);
        }

        @Override
        public void bindItem(RecyclerViewHolder viewHolder, int position) {
            final Subject subject = getItem(position);
            viewHolder.setText(R.id.tv_subject_chd_name, subject.name);
            // The icon is recomputed from subscribeStatus on each bind, so a recycled row shows
            // the current map value.
            if (subscribeStatus.containsKey(subject.id) && subscribeStatus.get(subject.id) == 1) {
                viewHolder.setImageResource(R.id.iv_sub, R.drawable.order_yes);
            } else {
                viewHolder.setImageResource(R.id.iv_sub, R.drawable.order_add);
            }
            viewHolder.setOnClickListener(R.id.iv_sub, new RecyclerViewHolder.OnViewClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSubscribe((ImageView) view, subject);
                }
            });
        }
    }
}
