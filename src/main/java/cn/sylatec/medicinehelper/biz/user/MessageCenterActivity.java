/*
 * Shows the user's messages as a paged list with pull-to-refresh, loading on scroll and a toolbar
 * action that marks every message read. onCreate builds the list and requests page 1. loadPage
 * asks ApiClient2 for a page and passes the reply to renderResults, which replaces the list on a
 * fresh load or appends on a further page. The messages list backs the adapter, while pageBean,
 * loadingPage and the toolbar save icon are updated by the scroll listener, the network callbacks
 * and item clicks. Messages with status 2 are handled as unread: they get the bright icon, and
 * reading one sets it to 3 and reports it to the server.
 */
package cn.sylatec.medicinehelper.biz.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.activity.BaseActivity2;
import cn.sylatec.medicinehelper.adapter.BaseRecyclerAdapter2;
import cn.sylatec.medicinehelper.api.ApiClient2;
import cn.sylatec.medicinehelper.biz.news.ArticleDetailActivity;
import cn.sylatec.medicinehelper.model.CommonPageBean;
import cn.sylatec.medicinehelper.model.MessageBean;
import cn.sylatec.medicinehelper.model.MsgResults;
import cn.sylatec.medicinehelper.util.Analytics;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.viewholder.RecyclerViewHolder;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import rx.Subscriber;

public class MessageCenterActivity extends BaseActivity2 {
    /**
     * This is the same list instance the adapter displays, and it is cleared and refilled in
     * place, so the adapter only sees changes as long as this list is never replaced.
     */
    private ArrayList<MessageBean> messages;
    private MessageAdapter adapter;
    /**
     * Holds the current page to request, plus the count and limit taken from the last successful
     * reply.
     */
    private CommonPageBean pageBean;
    private SwipeRefreshLayout refreshLayout;
    private int lastVisiblePosition;
    private View emptyView;
    /**
     * Set from the "has" extra written by createIntent, it decides whether the mark-all-read
     * action starts out visible.
     */
    private boolean hasUnread;
    /**
     * Guards loadNextPage so a second page request is not started while one is pending; both
     * loadPage callbacks clear it.
     */
    private boolean loadingPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_center);
        pageName = "msg_center";

        if (getIntent() != null) {
            hasUnread = getIntent().getBooleanExtra("has", false);
        }

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // This helper's save action serves as the mark-all-read button and is shown at start only
        // when the caller reported unread messages.
        toolbarHelper = new ToolbarHelper(context, 14) {
            @Override
            protected void onNavigationClick() {
                finish();
            }

            @Override
            protected void onSaveClick() {
                markAllRead();
            }
        };
        toolbarHelper.addMenuItem(0, getString(R.string.msg_center));
        toolbarHelper.addMenuItem(3, getString(R.string.mark_all_read));
        if (hasUnread) {
            toolbarHelper.setSaveIconVisibility(View.VISIBLE);
        } else {
            toolbarHelper.setSaveIconVisibility(View.GONE);
        }

        setupToolbar(toolbar, toolbarHelper);
        emptyView = findViewById(R.id.empty_msg);
        emptyView.setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_message);
        RecyclerView mrvList = (RecyclerView) this.findViewById(R.id.rv_msg);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        mrvList.setLayoutManager(layoutManager);

        messages = new ArrayList<>();
        adapter = new MessageAdapter(this.context, messages);
        mrvList.setAdapter(adapter);
        mrvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fetches the next page once scrolling stops with the last visible position at or
                // past the count of loaded items, for example position 20 or more when 20 messages
                // are loaded.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lastVisiblePosition >= adapter.getDataCount()) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh always restarts at page 1 with addMore false, so a non-empty reply
                // replaces the whole list.
                refreshLayout.setRefreshing(true);
                pageBean.setCurrent(1);
                loadPage(false, pageBean.getCurrent());
            }
        });
        // pageBean is created after the refresh listener is set, but that listener only runs on a
        // later user gesture, so pageBean exists by then.
        pageBean = new CommonPageBean();
        pageBean.setCurrent(1);
        loadPage(false, pageBean.getCurrent());
        onSetupDone();
    }

    /**
     * Asks the server to mark everything read; errors are ignored, so after a failure the button
     * and the icons stay as they were.
     */
    private void markAllRead() {
        ApiClient2.getInstance().markAllMessagesRead(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                JsonObject jsonObj = (JsonObject) o;
                handleResult(jsonObj);
            }

            public void handleResult(JsonObject jsonObj) {
                onMarkAllReadResult(jsonObj);
            }
        }, RequestParams.getCommonParams(context));
    }

    private void onMarkAllReadResult(JsonObject jsonObj) {
        // Local state changes only when the reply holds a success field that is true; every status
        // 2 message then becomes 3, the list is redrawn and the action is hidden.
        if (jsonObj != null && jsonObj.get("success") != null) {
            boolean success = jsonObj.get("success").getAsBoolean();
            if (success) {
                toolbarHelper.setSaveIconVisibility(View.GONE);
                for (MessageBean messageBean : messages) {
                    if (messageBean.status == 2) {
                        messageBean.status = 3;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns at once while a page load is pending. Otherwise it advances pageBean and loads its
     * current page in append mode with the loading footer shown, or, if pageBean reports the last
     * page, only ends the footer.
     */
    private void loadNextPage() {
        if (loadingPage) {
            return;
        }
        if (!pageBean.isLastPage()) {
            pageBean.getNextPage();
            loadingPage = true;
            loadPage(true, pageBean.getCurrent());
            adapter.showLoadMore();
        } else {
            adapter.finishLoadMore();
        }
    }

    /**
     * Adds the page number to the common request params; both callbacks clear loadingPage and stop
     * the refresh spinner first, and a reply goes on to renderResults with the same addMore and
     * page.
     */
    private void loadPage(final boolean addMore, final int page) {

        Map<String, String> paramsMap = RequestParams.getCommonParams(context);
        paramsMap.put("page", String.valueOf(page));
        ApiClient2.getInstance().getMessages(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                loadingPage = false;
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                ToastUtil.showNetworkError(context);
                // A failure hides the list and shows the empty view only when nothing is loaded.
                if (messages.isEmpty()) {
                    refreshLayout.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    adapter.finishLoadMore();
                }
            }

            @Override
            public void onNext(Object o) {
                MsgResults msgResults = (MsgResults) o;
                handleResult(msgResults);
            }

            public void handleResult(MsgResults msgResults) {
                loadingPage = false;
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                renderResults(msgResults, addMore, page);
            }
        }, paramsMap);
    }

    private void renderResults(MsgResults msgResults, boolean addMore, int page) {
        // A failed or empty reply hides the list only when nothing is loaded. Nothing already
        // loaded is cleared.
        if (msgResults == null || !msgResults.success || msgResults.results == null ||
                msgResults.results.items == null
                || msgResults.results.items.isEmpty()) {
            if (messages.isEmpty()) {
                refreshLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                adapter.finishLoadMore();
            }
            return;
        }
        if (!addMore) {
            messages.clear();
        }
        // Each successful reply updates the total count and page size held by pageBean before its
        // items are added.
        pageBean.setTotal(msgResults.results.count);
        pageBean.setSize(msgResults.results.limit);
        messages.addAll(msgResults.results.items);
        adapter.finishLoadMore();
        // When the screen opened without the unread flag, appended pages after the first can still
        // contain status 2 items, and any such item turns the mark-all-read action on.
        if (!hasUnread && addMore && page > 1) {
            for (MessageBean item : msgResults.results.items){
                if (item.status == 2){
                    toolbarHelper.setSaveIconVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Binds each message to layout_msg_item: title, subtitle and an icon that is bright for status
     * 2 and gray otherwise.
     */
    private class MessageAdapter extends BaseRecyclerAdapter2<MessageBean> {

        MessageAdapter(Context context, ArrayList<MessageBean> items) {
            super(context, items, R.layout.layout_msg_item);
        }

        @Override
        public void bindItem(final RecyclerViewHolder holder, int position) {
            final MessageBean message = getItem(position);
            holder.setText(R.id.tv_msg_title, message.title);
            holder.setText(R.id.tv_msg_subtitle, message.subTitle);
            if (message.status == 2) {
                holder.setImageResource(R.id.iv_msg, R.drawable.list_mes);
            } else {
                holder.setImageResource(R.id.iv_msg, R.drawable.list_mes_gray);
            }
            // A click records the event, then, if the message had status 2, marks it read locally
            // and on the server, recomputes the mark-all-read action, and for messageType 1 opens
            // the article named by objectId.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.trackItemEvent(context, pageName, "click_msg_item", message.objectId, message.title);
                    if (message.status == 2) {
                        holder.setImageResource(R.id.iv_msg, R.drawable.list_mes_gray);
                        message.status = 3;
                        markMessageRead(String.valueOf(message.id));
                    }
                    // index stops at the first status 2 message: statuses [3, 2, 3] give 1, which
                    // is less than the size 3, so the action stays visible, while all status 3
                    // give 3 and hide it.
                    int index = 0;
                    for (MessageBean msg : messages){
                        if (msg.status == 2){
                            break;
                        }
                        index ++;
                    }
                    if (index < messages.size()){
                        toolbarHelper.setSaveIconVisibility(View.VISIBLE);
                    }else {
                        toolbarHelper.setSaveIconVisibility(View.GONE);
                    }
                    if (message.messageType == 1) {
                        // objectId has to parse as a decimal integer to open the article screen; a
                        // non-numeric id ends the click without navigating.
                        try {
                            int itemId = Integer.parseInt(message.objectId);
                            startActivity(ArticleDetailActivity.createIntent(context, itemId, "msg_center"));
                        } catch (NumberFormatException e) {

                        }
                    }
                }
            });
        }
    }

    /**
     * hasUnread is stored under the "has" key that onCreate reads back.
     */
    public static Intent createIntent(Context context, boolean hasUnread) {
        Intent intent = new Intent(context, MessageCenterActivity.class);
        intent.putExtra("has", hasUnread);
        return intent;
    }

    /**
     * Reports one message as read by its id; the reply and any error are ignored, because the
     * local status has already been updated.
     */
    private void markMessageRead(String msgId) {
        Map<String, String> paramsMap = RequestParams.getCommonParams(context);
        paramsMap.put("messageId", msgId);
        ApiClient2.getInstance().markMessageRead(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                JsonObject jsonObj = (JsonObject) o;
                handleResult(jsonObj);
            }

            public void handleResult(JsonObject jsonObj) {
                //do nothing
            }
        }, paramsMap);
    }
}
