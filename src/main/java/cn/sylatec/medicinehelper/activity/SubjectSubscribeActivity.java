/*
 * Lets the user pick subject subscriptions from two lists: parent subjects, and the children of
 * the selected parent. On creation it fetches all subjects from the server. In parallel it sends
 * an empty sync, whose reply replaces the FavoriteUtil entries stored under type 7. Each child's
 * state lives in subscriptionStates, seeded from those stored entries and changed only in memory
 * by toggleSubscription. Saving writes the map back to storage, reloads the id lists, sends them
 * in a new sync and closes the screen, with an extra check when the screen is opened as an order
 * guide.
 */
package cn.sylatec.medicinehelper.activity;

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
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter;
import cn.sylatec.medicinehelper.viewholder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.Subject;
import cn.sylatec.medicinehelper.model.SubjectResponse;
import cn.sylatec.medicinehelper.model.SubjectSyncRsp;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubjectSubscribeActivity extends BaseActivity2 {

    private ArrayList<Subject> parentSubjects;
    private ArrayList<Subject> childSubjects;
    /**
     * Maps a parent subject id to its children. It is built once from the fetched subjects, and a
     * click in the parent list looks up the child rows here.
     */
    private SparseArray<ArrayList<Subject>> childrenByParent;
    private ParentSubjectAdapter parentAdapter;
    private ChildSubjectAdapter childAdapter;
    /**
     * Numeric forms of the stored subscribed and unsubscribed ids, rebuilt by
     * loadLocalSubscriptions and sent by the save's sync call.
     */
    private ArrayList<Integer> subscribedIds;
    private ArrayList<Integer> unsubscribedIds;
    /**
     * String forms as returned by FavoriteUtil. They seed subscriptionStates, and the save dialog
     * checks the subscribed list for emptiness.
     */
    private ArrayList<String> subscribedIdStrings;
    private ArrayList<String> unsubscribedIdStrings;
    /**
     * Maps a subject id to 1 for subscribed or 0 for not; an id with no entry is shown and toggled
     * as not subscribed. Entries are added or overwritten but never removed.
     */
    private HashMap<Integer, Integer> subscriptionStates;
    /**
     * fetchSubjects and the initial sync run in parallel. Each callback sets its flag. The
     * subjects callback applies the stored subscription states, and a later sync reply applies
     * them again unless the user has already toggled a row. Retrofit delivers both callbacks on
     * the main thread.
     */
    private boolean subjectsLoaded = false;
    private boolean syncDone = false;
    private boolean subscriptionsToggled = false;
    /**
     * True when the screen is opened through newIntent(context, true). Saving then requires at
     * least one subscription and reports RESULT_OK.
     */
    private boolean orderGuide = false;

    /**
     * Without the extra, onCreate reads order_guide as false.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, SubjectSubscribeActivity.class);
    }

    public static Intent newIntent(Context context, boolean orderGuide) {
        Intent i = new Intent(context, SubjectSubscribeActivity.class);
        i.putExtra("order_guide", orderGuide);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_subscribe);
        // Stores this activity in the inherited context field, which the dialogs, callbacks and
        // FavoriteUtil calls below use.
        context = this;
        if (getIntent() != null) {
            Intent i = getIntent();
            orderGuide = i.getBooleanExtra("order_guide", false);
            // When the chg_stt_clr extra is true, clearChangedState runs before any view or
            // request is set up.
            if (i.getBooleanExtra("chg_stt_clr", false)) {
                clearChangedState();
            }
        }
        initToolbar();
        // Must run before the two requests, because their callbacks write into the lists, map and
        // adapters created there.
        initRecyclerViews();
        fetchSubjects();
        // Null lists send no changes. The reply carries the server's subscriptions, which replace
        // the stored ones.
        syncSubscriptions(null, null);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper helper = new ToolbarHelper(this, 14) {
            @Override
            protected void onBackClick() {
                SubjectSubscribeActivity.this.finish();
            }

            @Override
            protected void onSaveClick() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(SubjectSubscribeActivity.this.context);
                dialog.setTitle("保存订阅")
                        .setMessage("确认保存当前订阅吗？")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Order matters here. The map is written to storage first,
                                // loadLocalSubscriptions then reads it back into the id lists, and
                                // only then are those lists sent. This way the sync carries the
                                // states that were just saved.
                                saveSubscriptions();
                                loadLocalSubscriptions();
                                syncSubscriptions(subscribedIds, unsubscribedIds);
                                // The check uses the freshly loaded ids. The states are already
                                // stored and sent at this point, and the empty neutral handler
                                // only closes the warning so the user can keep editing.
                                if (orderGuide && subscribedIdStrings.isEmpty()) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SubjectSubscribeActivity.this.context);
                                    alertDialog.setTitle("首次订阅")
                                            .setMessage("您至少需要订阅一个科室").setNeutralButton("重新订阅", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                                    alertDialog.create().show();
                                } else {
                                    // In guide mode the caller gets RESULT_OK; otherwise the
                                    // screen closes with the default result.
                                    if (orderGuide) {
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        finish();
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.create().show();
            }
        };
        helper.addMenuItem(0, getString(R.string.order_manage));
        helper.addMenuItem(3, getString(R.string.menu_save));
        super.setupToolbar(toolbar, helper);
    }

    /**
     * Writes every map entry to storage under type 7: 1 adds the id and 0 removes it. This
     * includes ids that came from the stored lists but were never shown in a child list.
     */
    private void saveSubscriptions() {
        for (int id : subscriptionStates.keySet()) {
            if (subscriptionStates.get(id) == 1) {
                FavoriteUtil.addFavorite(context, 7, String.valueOf(id));
            } else {
                FavoriteUtil.removeFavorite(context, 7, String.valueOf(id));
            }
        }
    }

    private void initRecyclerViews() {
        RecyclerView rvParent = (RecyclerView) findViewById(R.id.rv_sbj_sub_prt);
        RecyclerView rvChild = (RecyclerView) findViewById(R.id.rv_sbj_sub_chd);
        rvParent.setLayoutManager(new LinearLayoutManager(this));
        rvChild.setLayoutManager(new LinearLayoutManager(this));
        // These lists are handed to the adapters at construction; fetchSubjects fills them later.
        parentSubjects = new ArrayList<>();
        childSubjects = new ArrayList<>();
        childrenByParent = new SparseArray<>();
        subscriptionStates = new HashMap<>();
        parentAdapter = new ParentSubjectAdapter(this, parentSubjects);
        childAdapter = new ChildSubjectAdapter(this, childSubjects);
        rvParent.setAdapter(parentAdapter);
        rvChild.setAdapter(childAdapter);
    }

    /**
     * Subscribed ids are applied first and unsubscribed ids second, so an id found in both lists
     * ends as 0. Entries for ids in neither list, such as ones only the user toggled, are left
     * unchanged.
     */
    private void applySubscriptionStates() {
        for (String id : subscribedIdStrings) {
            subscriptionStates.put(Integer.parseInt(id), 1);
        }
        for (String id : unsubscribedIdStrings) {
            subscriptionStates.put(Integer.parseInt(id), 0);
        }
    }

    /**
     * Both numeric lists are replaced on each call. A non-numeric id stops the conversion of both
     * lists at that point, keeping only the ids converted before it; the string lists stay
     * complete.
     */
    private void loadLocalSubscriptions() {
        subscribedIdStrings = FavoriteUtil.getFavoriteIds(this, 7, 1);
        unsubscribedIdStrings = FavoriteUtil.getFavoriteIds(this, 7, 0);
        subscribedIds = new ArrayList<>();
        unsubscribedIds = new ArrayList<>();
        try {
            if (!subscribedIdStrings.isEmpty()) {
                for (String id : subscribedIdStrings) {
                    subscribedIds.add(Integer.parseInt(id));
                }
            }
            if (!unsubscribedIdStrings.isEmpty()) {
                for (String id : unsubscribedIdStrings) {
                    unsubscribedIds.add(Integer.parseInt(id));
                }
            }
        } catch (NumberFormatException e) {
        }
    }

    private void fetchSubjects() {
        ApiClient.getService(ApiConfig.getBaseUrl())
                .getSubjects(RequestParams.getParams())
                .enqueue(new Callback<SubjectResponse>() {
                    @Override
                    public void onResponse(Call<SubjectResponse> call, Response<SubjectResponse> response) {
                        // Set before anything else and also on failure, so a sync reply arriving
                        // afterwards may apply states even when no subjects were loaded.
                        subjectsLoaded = true;
                        if (response != null && response.isSuccessful()) {
                            SubjectResponse body = response.body();
                            if (body != null && body.data != null && !body.data.isEmpty()) {
                                for (Subject subject : body.data) {
                                    // A parent value of 0 marks a top-level subject; any other
                                    // value is taken as the id of its parent. For example,
                                    // subjects 1 (parent 0), 5 (parent 1) and 6 (parent 1) give
                                    // childrenByParent[1] = [5, 6]. A child whose parent matches
                                    // no top-level subject stays in childSubjects but lands in no
                                    // group.
                                    if (subject.parent == 0) {
                                        // The lists are appended to, not cleared; fetchSubjects is
                                        // called only from onCreate.
                                        parentSubjects.add(subject);
                                    } else {
                                        childSubjects.add(subject);
                                    }
                                }
                                for (Subject parent : parentSubjects) {
                                    ArrayList<Subject> children = new ArrayList<>();
                                    for (Subject child : childSubjects) {
                                        if (child.parent == parent.id) {
                                            children.add(child);
                                        }
                                    }
                                    childrenByParent.put(parent.id, children);
                                }
                                // Stored states are applied now; a later sync reply applies
                                // the server's states.
                                loadLocalSubscriptions();
                                applySubscriptionStates();
                                // default select the first subject tag
                                parentSubjects.get(0).focusStatus = 1;
                                parentAdapter.setData(parentSubjects);
                                // Showing the first parent's children matches selectedPosition,
                                // which starts at 0 in ParentSubjectAdapter.
                                childAdapter.setData(childrenByParent.get(parentSubjects.get(0).id));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SubjectResponse> call, Throwable t) {
                        subjectsLoaded = true;
                    }
                });
    }

    /**
     * ids and unids hold the subscribed and unsubscribed ids to send, or null for the initial call
     * from onCreate.
     */
    private void syncSubscriptions(ArrayList<Integer> ids, ArrayList<Integer> unids) {
        ApiClient.getService(ApiConfig.getBaseUrl())
                .syncSubjects(RequestParams.getParams(), ids, unids)
                .enqueue(new Callback<SubjectSyncRsp>() {
                    @Override
                    public void onResponse(Call<SubjectSyncRsp> call, Response<SubjectSyncRsp> response) {
                        syncDone = true;
                        if (response != null && response.isSuccessful()) {
                            SubjectSyncRsp body = response.body();
                            if (body != null && body.data != null && !body.data.isEmpty()) {
                                // A non-empty reply replaces all stored type 7 entries. If
                                // subjects are already shown and nothing has been toggled, the new
                                // states are applied and the child rows rebound. If subjects have
                                // not arrived yet, their callback later reads these stored entries
                                // itself.
                                FavoriteUtil.clearFavorites(context, 7);
                                FavoriteUtil.saveFavorites(context, 7, body.data);
                                if (subjectsLoaded && !subscriptionsToggled) {
                                    loadLocalSubscriptions();
                                    applySubscriptionStates();
                                    childAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SubjectSyncRsp> call, Throwable t) {
                        syncDone = true;
                        // The same toast appears when the initial sync from onCreate fails.
                        ToastUtil.showToast(context, "保存失败，请稍后重试");
                    }
                });
    }

    /**
     * Sets subscriptionsToggled first, so a sync reply arriving later will not overwrite the
     * user's choice. The icon on the clicked view is changed directly and the map entry flipped. A
     * missing entry counts as not subscribed and becomes 1.
     */
    private void toggleSubscription(ImageView v, Subject subject) {
        subscriptionsToggled = true;
        if (subscriptionStates.containsKey(subject.id) && subscriptionStates.get(subject.id) == 1) {
            v.setImageResource(R.drawable.order_add);
            subscriptionStates.put(subject.id, 0);
        } else {
            v.setImageResource(R.drawable.order_yes);
            subscriptionStates.put(subject.id, 1);
        }
    }


    /**
     * Icons are read from subscriptionStates on every bind, which is why a sync reply only needs
     * notifyDataSetChanged to update them.
     */
    private class ChildSubjectAdapter extends BaseRecyclerAdapter<Subject> {

        public ChildSubjectAdapter(Context context, ArrayList<Subject> items) {
            super(context, items, R.layout.layout_subject_child_item);
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position) {
            final Subject subject = getItem(position);
            holder.setText(R.id.tv_subject_chd_name, subject.name);
            if (subscriptionStates.containsKey(subject.id) && subscriptionStates.get(subject.id) == 1) {
                holder.setImageResource(R.id.iv_sub, R.drawable.order_yes);
            } else {
                holder.setImageResource(R.id.iv_sub, R.drawable.order_add);
            }
            holder.setOnClickListener(R.id.iv_sub, new ItemViewHolder.ItemClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSubscription((ImageView) v, subject);
                }
            });

        }
    }

    /**
     * The selected parent subject is shown bold and highlighted, the others in gray.
     */
    private class ParentSubjectAdapter extends BaseRecyclerAdapter<Subject> {

        /**
         * Position of the highlighted row. It starts at 0 to match the focusStatus of 1 that
         * fetchSubjects sets on the first parent.
         */
        private int selectedPosition = 0;

        public ParentSubjectAdapter(Context context, ArrayList<Subject> items) {
            super(context, items, R.layout.layout_subject_parent_item);
        }

        @Override
        public void bindItem(final ItemViewHolder holder, int position) {
            final Subject subject = getItem(position);
            if (subject.focusStatus == 1) {
                holder.setTextColor(R.id.tv_subject_prt_name, ContextCompat.getColor(this.context, R.color.color_3260a8));
                holder.setTypeface(R.id.tv_subject_prt_name, Typeface.DEFAULT_BOLD);
                holder.setImageResource(R.id.im_focus, R.drawable.vertical_line);
            } else {
                holder.setTextColor(R.id.tv_subject_prt_name, ContextCompat.getColor(this.context, R.color.color_666666));
                holder.setTypeface(R.id.tv_subject_prt_name, Typeface.DEFAULT);
                holder.setImageResource(R.id.im_focus, R.color.blank);
            }
            holder.setText(R.id.tv_subject_prt_name, subject.name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old row is cleared through selectedPosition, and the clicked row's
                    // position is read with getAdapterPosition at click time. All rows are then
                    // rebound, and the child list switches to this parent's group.
                    getItem(selectedPosition).focusStatus = 0;
                    selectedPosition = holder.getAdapterPosition();
                    subject.focusStatus = 1;
                    notifyItemRangeChanged(0, getItemCount());
                    childAdapter.setData(childrenByParent.get(subject.id));
                }
            });
        }
    }


}
