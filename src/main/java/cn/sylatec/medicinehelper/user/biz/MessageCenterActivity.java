/*
 * Shows the user's messages as a paged list with pull-to-refresh, load-more, per-message reads and
 * a mark-all-read action. onCreate builds the toolbar and list, measures the screen and date
 * widths, and loads page 1. loadPage fetches a page from DrugService, and onMessagesLoaded either
 * replaces the list (page 1) or appends to it. pageBean holds the current page, size and total,
 * shared by refresh, load-more and error handling. statusHelper wraps the refresh layout to switch
 * between content, empty, error and no-network views. Tapping an item opens a destination chosen
 * by its type and marks an unread item read through SubjectGuideApi.
 */
package cn.sylatec.medicinehelper.user.biz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import cn.sylatec.medicinehelper.common.Navigator;
import cn.sylatec.medicinehelper.common.adapter.BaseLoadMoreAdapter;
import cn.sylatec.medicinehelper.common.base.activity.BaseSwipeBackActivity;
import cn.sylatec.medicinehelper.common.event.MessageRefreshEvent;
import cn.sylatec.medicinehelper.common.model.CommonPageBean;
import cn.sylatec.medicinehelper.common.model.MessageBean;
import cn.sylatec.medicinehelper.common.network.api.DrugService;
import cn.sylatec.medicinehelper.common.network.api.SubjectGuideApi;
import cn.sylatec.medicinehelper.common.network.callback.ResultCallback;
import cn.sylatec.medicinehelper.common.network.model.DataList;
import cn.sylatec.medicinehelper.common.statelayout.StatusController;
import cn.sylatec.medicinehelper.common.statelayout.StatusProvider;
import cn.sylatec.medicinehelper.common.util.AnalyticsUtils;
import cn.sylatec.medicinehelper.common.util.DensityUtil;
import cn.sylatec.medicinehelper.common.util.NetworkUtils;
import cn.sylatec.medicinehelper.common.util.ScreenUtil;
import cn.sylatec.medicinehelper.common.util.TextHelper;
import cn.sylatec.medicinehelper.common.util.ToastUtil;
import cn.sylatec.medicinehelper.common.widgets.standard.DrugsToolbarView;
import cn.sylatec.medicinehelper.user.R2;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class MessageCenterActivity extends BaseSwipeBackActivity {

    /**
     * The same messages list is shared by this activity and the adapter; loads clear and append to
     * it in place.
     */
    private SwipeRefreshLayout refreshLayout;
    private MessageAdapter adapter;
    private CommonPageBean pageBean;
    private StatusController statusHelper;
    private ArrayList<MessageBean> messages;
    /**
     * Read by isTitleShortEnough while items bind, which only happens after a page has loaded.
     */
    int screenWidth;
    int dateWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R2.Layout.activity_message_center);
        pageName = "msg_center";
        setupToolbar();
        initRecyclerView();

        // Measured after the list is built but before the first request is sent.
        screenWidth = ScreenUtil.getScreenWidth(this);
        dateWidth = getResources().getDimensionPixelSize(R2.Dimen.dimen_78);
        pageBean = new CommonPageBean();
        loadFirstPage();
    }

    private void loadFirstPage() {
        // Every full reload goes through here (first open, pull-to-refresh, retry from the status
        // view, and mark-all-read), always restarting at page 1.
        pageBean.setCurrent(1);
        // isLoadMore false makes onMessagesLoaded replace the list instead of appending.
        loadPage(false, pageBean.getCurrent(), pageBean.getSize());
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R2.Id.toolbar);
        DrugsToolbarView drugsToolbarView = new DrugsToolbarView(mContext, DrugsToolbarView.ToolbarButton.TEXT);
        drugsToolbarView.setTitle(getString(R2.String.my_msg));
        drugsToolbarView.setToolbarText(getString(R2.String.all_read));
        initToolbar(toolbar, drugsToolbarView);
    }

    @Override
    public void onToolbarClick(DrugsToolbarView.ToolbarTarget target) {
        super.onToolbarClick(target);
        // RIGHT_TEXT_1 is the "all read" text button set up in setupToolbar.
        if (target == DrugsToolbarView.ToolbarTarget.RIGHT_TEXT_1) {
            markAllRead();
            // The click is tracked whether or not the request later succeeds.
            AnalyticsUtils.trackEvent(mContext, pageName, "click_all_read");
        }
    }

    private void initRecyclerView() {
        refreshLayout = findViewById(R2.Id.srl_message);
        RecyclerView recyclerView = findViewById(R2.Id.rv_msg);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        messages = new ArrayList<>();
        adapter = new MessageAdapter(messages);
        recyclerView.setAdapter(adapter);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadNextPage();
            }
        }, recyclerView);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }
        });
        // The status view wraps the refresh layout. Its retry shows loading and reloads page 1,
        // and its empty state uses the no-message layout.
        statusHelper = StatusController.wrap(refreshLayout, true, new StatusProvider() {
            @Override
            public void onNetworkRefresh(View view) {
                super.onNetworkRefresh(view);
                statusHelper.showLoading();
                loadFirstPage();
            }

            @Override
            public int getEmptyLayoutRes() {
                return R2.Layout.pager_no_msg;
            }

            @Override
            public boolean isRefreshable() {
                return true;
            }
        });
    }

    private void loadNextPage() {
        // Decides from pageBean, whose total and size onMessagesLoaded updates after each
        // successful response.
        if (!pageBean.isLastPage()) {
            pageBean.getNextPage();
            // loadPage requests whatever current page pageBean holds after the advance.
            loadPage(true, pageBean.getCurrent(), pageBean.getSize());
        } else {
            adapter.loadMoreEnd();
        }
    }

    private void loadPage(final boolean isLoadMore, final int current, final int size) {
        // isLoadMore and current are captured when the request is made, so the callbacks judge the
        // result against that request.
        addDisposable(DrugService.getInstance().subscribeMessages(current, size, new ResultCallback<DataList<MessageBean>>() {
            @Override
            public void onSuccess(DataList<MessageBean> data) {
                onMessagesLoaded(data, isLoadMore);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Throwable t) {
                refreshLayout.setRefreshing(false);
                // With messages shown, a failure keeps them and pull-to-refresh on screen; a failed
                // later page steps back so the footer's retry asks for it again.
                if (!messages.isEmpty()) {
                    if (isLoadMore) {
                        // Steps back only if no other request has moved the current page since.
                        // For example, if page 3 fails while current is still 3, current becomes
                        // 2, and the footer's retry asks for page 3 again.
                        if (pageBean.getCurrent() == current) {
                            pageBean.setCurrent(current - 1);
                        }
                        adapter.loadMoreFail();
                    }
                    ToastUtil.showError(mContext);
                    return;
                }
                // With nothing on screen, a network exception gets the full-screen no-network view
                // and any other error gets the generic error view.
                if (NetworkUtils.isNetworkException(t)) {
                    showNetworkError();
                } else {
                    statusHelper.showError();
                }
            }
        }));
    }

    private void onMessagesLoaded(DataList<MessageBean> data, boolean isLoadMore) {
        // A null or empty first page shows the empty layout; a null or empty later page keeps
        // the list shown and ends load-more.
        if (data.result == null || data.result.isEmpty()) {
            // An empty first page shows the empty view even if messages were on screen; an empty
            // later page shows it only when the list is already empty.
            if (!isLoadMore || messages.isEmpty()) {
                showEmptyView();
            } else {
                adapter.loadMoreEnd();
            }
        } else {
            if (!isLoadMore) {
                // Cleared only for page 1, so a refresh replaces the old rows while load-more
                // appends to them.
                messages.clear();
                showContent();
            }
            messages.addAll(data.result);
            // The adapter gets the same list object it was built with, then the whole list is
            // redrawn.
            adapter.setNewData(messages);
            adapter.notifyDataSetChanged();
            // The server's total and page size replace the stored ones, so the next loadNextPage
            // uses the server's size.
            pageBean.setTotal(data.total);
            pageBean.setSize(data.pageSize);
        }
    }

    private void showEmptyView() {
        statusHelper.showEmpty();
    }

    private void showNetworkError() {
        statusHelper.showNoNetwork();
    }

    private void showContent() {
        statusHelper.showContent();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MessageCenterActivity.class);
    }

    /**
     * Binds a message row: it picks the title and subtitle by type, lets long titles follow the
     * layout constraints, shows the unread dot, and wires the tap action.
     */
    private class MessageAdapter extends BaseLoadMoreAdapter<MessageBean, BaseViewHolder> {

        MessageAdapter(ArrayList<MessageBean> data) {
            super(R2.Layout.layout_msg_item, data);
        }

        @Override
        protected void convert(final BaseViewHolder helper, final MessageBean item) {
            TextView tvTitle = (TextView) helper.getView(R2.Id.tv_msg_title);
            helper.setText(R2.Id.tv_date, item.pushDate);
            String title;
            CharSequence subTitle;

            switch (item.messageType) {
                // followed question got a new answer
                case 1:
                    title = "问答更新";
                    // For title "A" the quoted part is 「A」 and the text is 您关注的用药问答「A」有了新的答案.
                    // indexOf finds the quote at 8, so characters 8 to 11 are highlighted in
                    // #333333.
                    String msgTitle = "「" + item.title + "」";
                    String inquiredUpdate = "您关注的用药问答" + msgTitle + "有了新的答案";
                    int titleLength = msgTitle.length();

                    int fromIndex = inquiredUpdate.indexOf(msgTitle);
                    subTitle = TextHelper.hightLightText(inquiredUpdate, fromIndex, fromIndex + titleLength, "#333333");
                    break;

                // Types 13 and 14, and 15 to 19, bind exactly like the default case.
                case 14:
                case 13:
                    title = item.title;
                    subTitle = item.subTitle;
                    break;

                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                default:
                    title = item.title;
                    subTitle = item.subTitle;
                    break;
            }

            // A width of 0 in ConstraintLayout means match constraints, so a title wider than the
            // space left beside the date is held within its constraints.
            if (!isTitleShortEnough(title)) {
                try {
                    // If the title's parent is not a ConstraintLayout, the cast throws, the
                    // exception is ignored, and the width stays unchanged.
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvTitle.getLayoutParams();
                    layoutParams.width = 0;
                    tvTitle.setLayoutParams(layoutParams);
                } catch (Exception ignored) {
                }
            }
            helper.setText(R2.Id.tv_msg_title, title);
            helper.setText(R2.Id.tv_msg_subtitle, subTitle);

            // status 2 marks an unread message
            if (item.status == 2) {
                // Unread items get a dot drawn after the title text; all other items have it
                // cleared, because recycled rows keep their earlier drawables.
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mContext, R2.Drawable.shape_round_new_msg), null);
            } else {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.messageType == 1) {
                        try {
                            // A non-numeric objectId opens nothing, but the message is still
                            // marked read and the tap is tracked.
                            int id = Integer.parseInt(item.objectId);
                            Navigator.openQuestionDetail(id, "msg_center");
                        } catch (NumberFormatException ignored) {
                        }

                    } else if (item.messageType == 13
                            || item.messageType == 14
                            || item.messageType == 17
                            || item.messageType == 18
                            || item.messageType == 19) {
                        Navigator.openProEdition();
                    } else if (item.messageType == 15) {
                        Navigator.openMyAnswers();
                    } else if (item.messageType == 16) {
                        Navigator.openMyQuestions(2);
                    }
                    // The position is taken at click time, and only unread items (status 2)
                    // trigger a read request.
                    if (item.status == 2) {
                        markMessageRead(helper.getAdapterPosition(), item);
                    }
                    // Every tap is tracked with the message id and title, whatever the type.
                    AnalyticsUtils.trackEventWithIds(mContext, pageName, "click_msg_item"
                            , String.valueOf(item.id), item.title);
                }
            });
        }
    }

    /**
     * Measures the title in bold at 18sp against the screen width minus the date width. For
     * example, a 1080 px screen with a 200 px date column allows titles narrower than 880 px.
     */
    private boolean isTitleShortEnough(CharSequence title) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(DensityUtil.spToPx(mContext, 18.0F));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        return paint.measureText(title.toString()) < (screenWidth - dateWidth);
    }

    private void markAllRead() {
        addDisposable(DrugService.getInstance().markMessagesRead(new ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject data) {
                // On success the list reloads from page 1, and a MessageRefreshEvent(false) is
                // posted for other subscribers.
                loadFirstPage();
                EventBus.getDefault().post(new MessageRefreshEvent(false));
            }

            @Override
            public void onError(Throwable t) {
                // A failure only shows a toast; the list is left as it is.
                ToastUtil.show(mContext, "操作失败，请稍后重试");
            }
        }));
    }

    private void markMessageRead(final int position, final MessageBean msg) {
        addDisposable(SubjectGuideApi.getInstance().markMessageRead(msg.id, new ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject json) {
                // The item changes only when the body carries success true. Status 3 then clears
                // the unread dot when notifyItemChanged rebinds the row.
                if (json != null && json.has("success") && json.get("success").getAsBoolean()) {
                    msg.status = 3;
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onError(Throwable t) {
            }
        }));
    }
}
