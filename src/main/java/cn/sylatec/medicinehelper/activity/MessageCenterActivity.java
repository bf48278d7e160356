/*
 * Shows the user's messages in a server-paged list, with pull-to-refresh, loading more on scroll
 * and marking messages read. onCreate wires the list, the scroll and refresh listeners and the
 * toolbar, then calls loadMessages for page 1. The callbacks of loadMessages either replace or
 * extend the shared messages list, or hand off to onLoadFailed, which rolls the page number back
 * and shows the empty view when nothing is listed. The toolbar's save button runs markAllRead, and
 * its visibility follows whether a loaded message still has status 2. Tapping an item marks it
 * read both locally and on the server, and may open an article.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseListAdapter;
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.CommonPageBean;
import cn.sylatec.medicinehelper.model.MessageBean;
import cn.sylatec.medicinehelper.model.MsgResults;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageCenterActivity extends BaseActivity2 {

    private SwipeRefreshLayout refreshLayout;
    private MessageAdapter adapter;
    /**
     * Paging state shared by the scroll listener, the refresh listener and the load callbacks;
     * current holds the page number last requested.
     */
    private CommonPageBean page;
    /**
     * Backing list passed to the adapter. loadMessages, markAllRead and the item click handler all
     * change it in place.
     */
    private ArrayList<MessageBean> messages;
    /**
     * Set on every scroll from the layout manager, and read once scrolling stops to decide whether
     * to fetch the next page.
     */
    private int lastVisiblePosition;
    /**
     * Comes from the "has" extra; it sets the first state of the mark-all-read button and, when
     * false, makes later pages check for status 2 messages.
     */
    private boolean hasUnreadMessages;
    private View emptyView;
    /**
     * True while a load-more request is pending, so extra idle-scroll triggers are ignored; only
     * the callbacks of a load-more request clear it.
     */
    private boolean loadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
        context = this;
        // A missing extra counts as no unread messages.
        if (getIntent() != null) {
            hasUnreadMessages = getIntent().getBooleanExtra("has", false);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The save button is the mark-all-read action, with its label set through setItemText(3,
        // ...) below.
        titleBar = new ToolbarHelper(context, 14) {
            @Override
            protected void onBackClick() {
                finish();
            }

            @Override
            protected void onSaveClick() {
                markAllRead();
            }
        };
        titleBar.setItemText(0, getString(R.string.msg_center));
        titleBar.setItemText(3, getString(R.string.mark_all_read));
        // Only the caller's flag sets the first visibility; the first page of results never turns
        // the button on.
        if (hasUnreadMessages) {
            titleBar.setSaveIconVisibility(View.VISIBLE);
        } else {
            titleBar.setSaveIconVisibility(View.GONE);
        }
        initToolbar(toolbar, titleBar);

        emptyView = findViewById(R.id.empty_msg);
        emptyView.setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_message);
        RecyclerView rv = (RecyclerView) findViewById(R.id.rv_msg);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        rv.setLayoutManager(layoutManager);
        messages = new ArrayList<>();
        adapter = new MessageAdapter(context, messages);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // A last visible position at or past the data count means a row beyond the
                    // last loaded message is visible. For example, with 20 messages, position 20
                    // triggers the next page.
                    if (lastVisiblePosition >= adapter.getDataCount()) {
                        loadNextPage();
                    }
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
                // A refresh goes back to page 1 with shouldAddMore false, so the list is replaced
                // only if the reply has items; a failed refresh keeps the old list.
                refreshLayout.setRefreshing(true);
                page.setCurrent(1);
                loadMessages(false, page.getCurrent());
            }
        });

        // page must exist before this first load, because the callbacks read and write it.
        page = new CommonPageBean();
        page.setCurrent(1);
        loadMessages(false, page.getCurrent());
        finishSetup();
    }

    /**
     * Asks the server to mark every message read, and changes local state only on an explicit
     * success of true; a failure or any other reply changes nothing.
     */
    private void markAllRead() {
        ApiClient.getService(ApiConfig.getBaseUrl())
                .readAllMessages(RequestParams.getCommonParams())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response != null && response.isSuccessful()) {
                            JsonObject result = response.body();
                            if (result != null && result.get("success") != null
                                    && result.get("success").getAsBoolean()) {
                                // 更新小圆点
                                titleBar.setSaveIconVisibility(View.GONE);
                                // 更新消息列表
                                for (MessageBean msg : messages) {
                                    // Local statuses are changed to match the server, and
                                    // notifyDataSetChanged then redraws every row with the read
                                    // icon.
                                    if (msg.status == 2) {
                                        msg.status = 3;
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                    }
                });
    }

    private void loadNextPage() {
        // Skips the call while a load-more is still pending, so the same page is never requested
        // twice.
        if (loadingMore) {
            return;
        }
        // When page reports the last page, only the footer is finished and no request is sent.
        if (!page.isLastPage()) {
            loadingMore = true;
            // The page number is advanced before the request; onLoadFailed moves it back if the
            // request fails.
            page.getNextPage();
            loadMessages(true, page.getCurrent());
            adapter.onLoadMoreStart();
        } else {
            adapter.onLoadMoreFinish();
        }
    }

    /**
     * Fetches page pageNo. With shouldAddMore false the result replaces the list, and with true it
     * is appended. Both callbacks stop the refresh spinner and, for load-more, release loadingMore
     * before handling the result.
     */
    private void loadMessages(final boolean shouldAddMore, final int pageNo) {
        Map<String, String> params = RequestParams.getCommonParams();
        // The common request parameters are extended with the page number for this call only.
        params.put("page", String.valueOf(pageNo));
        ApiClient.getService(ApiConfig.getBaseUrl())
                .getMessageList(params)
                .enqueue(new Callback<MsgResults>() {
                    @Override
                    public void onResponse(Call<MsgResults> call, Response<MsgResults> response) {
                        if (refreshLayout.b()) {
                            refreshLayout.setRefreshing(false);
                        }
                        // A refresh finishing must not release the guard held by a pending
                        // load-more, so only load-more requests clear it.
                        if (shouldAddMore) {
                            loadingMore = false;
                        }

                        if (response != null && response.isSuccessful()) {
                            MsgResults result = response.body();
                            // A null body, success false, missing results or an empty item list
                            // all go to onLoadFailed, which shows the empty view only when no
                            // message is shown.
                            if (result != null && result.success
                                    && result.results != null
                                    && result.results.items != null
                                    && !result.results.items.isEmpty()) {
                                // Clearing happens only once a non-empty page has arrived, so a
                                // refresh that fails never blanks the list.
                                if (!shouldAddMore) {
                                    messages.clear();
                                }
                                // Count and limit from the server are stored on page before
                                // loadNextPage next asks isLastPage().
                                page.setTotal(result.results.count);
                                page.setSize(result.results.limit);
                                messages.addAll(result.results.items);
                                adapter.onLoadMoreFinish();
                                // On later pages, when the caller reported no unread messages, the
                                // button is shown as soon as one new item has status 2.
                                if (!hasUnreadMessages && shouldAddMore && pageNo > 1) {
                                    for (MessageBean msg : result.results.items) {
                                        if (msg.status == 2) {
                                            titleBar.setSaveIconVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } else {
                                onLoadFailed(shouldAddMore, pageNo);
                            }
                        } else {
                            onLoadFailed(shouldAddMore, pageNo);
                        }
                    }

                    @Override
                    public void onFailure(Call<MsgResults> call, Throwable t) {
                        if (refreshLayout.b()) {
                            refreshLayout.setRefreshing(false);
                        }
                        if (shouldAddMore) {
                            loadingMore = false;
                        }
                        ToastUtil.showNetworkError(context);
                        onLoadFailed(shouldAddMore, pageNo);
                    }
                });
    }

    /**
     * Shared failure path for HTTP errors, network errors and empty or unsuccessful bodies.
     */
    private void onLoadFailed(boolean shouldAddMore, int pageNo) {
        if (shouldAddMore) {
            // Undoes the page advance from loadNextPage: if page 3 fails, current returns to 2, so
            // the next idle scroll asks for 3 again.
            page.setCurrent(pageNo - 1);
            adapter.onLoadMoreFinish();
        }
        // The empty view replaces the list only when nothing has ever loaded; a failure after
        // messages are shown leaves them in place.
        if (messages.isEmpty()) {
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds each message row. A status of 2 gets the colored icon, and any other status gets the
     * gray one.
     */
    private class MessageAdapter extends BaseListAdapter<MessageBean> {
        public MessageAdapter(Context context, ArrayList<MessageBean> mData) {
            super(context, mData, R.layout.layout_msg_item);
        }

        @Override
        public void bindView(ItemViewHolder h, int p) {
            final MessageBean msg = getItemAt(p);
            h.setText(R.id.tv_msg_title, msg.title);
            h.setText(R.id.tv_msg_subtitle, msg.subTitle);
            if (msg.status == 2) {
                h.setImage(R.id.iv_msg, R.drawable.list_mes);
            } else {
                h.setImage(R.id.iv_msg, R.drawable.list_mes_gray);
            }
            final ItemViewHolder holder = h;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 消息未读才需要点击后清空，否则都是纯浏览
                    if (msg.status == 2) {
                        holder.setImage(R.id.iv_msg, R.drawable.list_mes_gray);
                        msg.status = 3;
                        // The row is changed locally first and the server call is fire-and-forget,
                        // so a failed request leaves the message read on screen.
                        markMessageRead(String.valueOf(msg.id));
                    }
                    // pos counts the messages before the first one with status 2. For statuses [3,
                    // 2, 3], pos is 1, which is less than 3, so the button stays visible; for [3,
                    // 3], pos equals the size and the button hides.
                    int pos = 0;
                    for (MessageBean mbean : messages) {
                        if (mbean.status == 2) {
                            break;
                        } else {
                            pos++;
                        }
                    }
                    if (pos < messages.size()) {
                        titleBar.setSaveIconVisibility(View.VISIBLE);
                    } else {
                        titleBar.setSaveIconVisibility(View.GONE);
                    }
                    try {
                        // Only type 1 messages open an article, with objectId parsed as the topic
                        // id. A null or non-numeric objectId throws NumberFormatException, which
                        // is swallowed, so the tap just does nothing more.
                        if (msg.messageType == 1) {
                            int topicId = Integer.parseInt(msg.objectId);
                            startActivity(ArticleDetailActivity.createIntent(context, topicId, "msg_center"));
                        }
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            });
        }
    }

    /**
     * The "has" key must match the one onCreate reads.
     */
    public static Intent newIntent(Context context, boolean hasUnreadMsg) {
        Intent intent = new Intent(context, MessageCenterActivity.class);
        intent.putExtra("has", hasUnreadMsg);
        return intent;
    }

    /**
     * Reports a single message as read by its id; the reply and any failure are ignored.
     */
    private void markMessageRead(String msgId) {
        Map<String, String> params = RequestParams.getCommonParams();
        params.put("messageId", msgId);
        ApiClient.getService(ApiConfig.getBaseUrl())
                .readMessage(params)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // don't care
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
    }
}
