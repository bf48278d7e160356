/*
 * Shows a paged list of either an article's comments or its marks, chosen by a flag from the
 * launching intent, and lets the user post a comment or a reply and thumb up a comment. onCreate
 * reads the extras, builds the toolbar and views, then requests page 1 with 20 rows. loadComments
 * and loadMarks both feed renderComments, which replaces or appends to the shared comments list
 * and refreshes the adapter. Scrolling to the end, pull-to-refresh and a successful post in
 * comment mode all call back into those loaders. replyToId is set when a row is tapped, is sent
 * with the next post, and is reset after the post answers or fails.
 */
package cn.sylatec.medicinehelper.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sylatec.medicinehelper.MyApplication;
import cn.sylatec.medicinehelper.R;
import cn.sylatec.medicinehelper.adapter.BaseListAdapter;
import cn.sylatec.medicinehelper.holder.ItemViewHolder;
import cn.sylatec.medicinehelper.model.Comment;
import cn.sylatec.medicinehelper.model.CommonArticleRsp;
import cn.sylatec.medicinehelper.model.PageBean;
import cn.sylatec.medicinehelper.util.ApiClient;
import cn.sylatec.medicinehelper.util.ApiConfig;
import cn.sylatec.medicinehelper.util.ApiService;
import cn.sylatec.medicinehelper.util.FavoriteUtil;
import cn.sylatec.medicinehelper.util.HtmlUtil;
import cn.sylatec.medicinehelper.util.RequestParams;
import cn.sylatec.medicinehelper.util.ToastUtil;
import cn.sylatec.medicinehelper.widgets.ToolbarHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentsListActivity extends BaseActivity2 {

    private SwipeRefreshLayout refreshLayout;
    private CommentAdapter commentAdapter;
    private PageBean pageBean;
    private LinearLayout emptyLayout;
    private TextView sendButton;
    private EditText inputEdit;
    /**
     * Id of the comment being replied to. An empty or null value means a top-level comment,
     * because postComment adds cid only when it is non-empty.
     */
    private String replyToId;
    /**
     * Updated on every scroll and compared with the adapter's data count when scrolling stops.
     */
    private int lastVisiblePosition;
    private String articleId;//文章id
    private String articleTitle;
    private boolean isMarkMode;// true 表示显示标记列表；false表示文章的评论
    /**
     * This list is shared with the adapter. renderComments changes it in place and passes the same
     * instance to setData.
     */
    private ArrayList<Comment> comments;

    /**
     * isMarkMode selects the mark list instead of the comment list. The title is sent along with
     * any posted comment.
     */
    public static Intent newIntent(Context context, String id, String title, boolean isMarkMode) {
        Intent intent = new Intent(context, CommentsListActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("mark", isMarkMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_discussion);
        // Must be set before initViews, which reads context to resolve colours.
        context = this;

        Intent intent = getIntent();
        if (intent != null) {
            articleId = intent.getStringExtra("id");
            articleTitle = intent.getStringExtra("title");
            // A missing title becomes empty, so articleTitle is never null when postComment
            // encodes it.
            articleTitle = TextUtils.isEmpty(articleTitle) ? "" : articleTitle;
            isMarkMode = intent.getBooleanExtra("mark", false);
        }

        // initToolbar reads isMarkMode, so the extras must be read first. initViews creates
        // pageBean, so it must run before pageBean.count is set below.
        initToolbar();
        initViews();
        bindListeners();

        // Seeds the count before the first response arrives; renderComments later overwrites it
        // with the server total.
        pageBean.count = 1;
        if (!isMarkMode) {
            loadComments(false, String.valueOf(1), String.valueOf(20));
        } else {
            loadMarks(false, String.valueOf(1), String.valueOf(20));
        }
    }

    /**
     * Requests one page of marks and parses the raw JSON into the response type the comment list
     * uses, so both modes render through renderComments. A body that does not fit that type shows
     * the empty layout. An error status or a network failure only stops the refresh spinner and
     * leaves the list unchanged.
     */
    private void loadMarks(boolean loadNextPage, String pge, String limit) {
        ApiService httpServe = ApiClient.createService(ApiConfig.getBaseUrl());
        Map<String, String> map = RequestParams.create();
        map.put("identify", "dxy_article_" + articleId);
        map.put("pge", pge);
        map.put("limit", limit);
        Call<JsonObject> call = httpServe.getMarkList(map);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                hideRefreshing();
                if (response != null && response.isSuccessful()) {
                    JsonObject jsonObject = response.body();
                    try {
                        CommonArticleRsp commonArticleRsp = new Gson().fromJson(jsonObject, CommonArticleRsp.class);
                        renderComments(commonArticleRsp, loadNextPage);
                    } catch (JsonSyntaxException e) {
                        refreshLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable
                    t) {
                hideRefreshing();
            }
        });
    }

    private void initViews() {

        RecyclerView commentsRv = (RecyclerView) findViewById(R.id.rv_all_discussion);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_comment);
        inputEdit = (EditText) findViewById(R.id.et_content);
        sendButton = (TextView) findViewById(R.id.tv_send);
        sendButton.setTextColor(ContextCompat.getColor(context, R.color.color_b3b3b3));
        sendButton.setVisibility(View.GONE);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty_discuss);
        emptyLayout.setVisibility(View.GONE);
        // Touches on the empty view are consumed and only dismiss the keyboard.
        emptyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return true;
            }
        });

        // comments, the adapter and pageBean are created here, so neither the loaders nor
        // renderComments may run before initViews.
        comments = new ArrayList<>();
        commentAdapter = new CommentAdapter(CommentsListActivity.this, comments);
        pageBean = new PageBean();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        commentsRv.setLayoutManager(layoutManager);

        commentsRv.setAdapter(commentAdapter);
        commentsRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 滑动停止且已到列表末尾时加载下一页
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // With n data rows at positions 0 to n-1, this holds only once a position at
                    // or past n is visible. For example, with 20 comments the last visible
                    // position must reach 20.
                    if (lastVisiblePosition >= commentAdapter.getDataCount()) {
                        loadNextPage();
                    }
                }
                // Runs on every scroll-state change, not only on idle. If the input is empty, the
                // reply hint and target are dropped, so the next post is a top-level comment.
                if (TextUtils.isEmpty(inputEdit.getText().toString())) {
                    inputEdit.setHint("");
                    replyToId = "";
                }
                hideKeyboard();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Returns -1 when no row is shown. -1 never passes the end-of-list check, even
                // with a data count of 0.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

    }

    /**
     * Fetches the next page in the current mode and puts the adapter in its load-more state. Once
     * pageBean reports the last page, it switches to the no-more state instead.
     */
    private void loadNextPage() {
        if (!pageBean.isLastPage()) {
            int nextPage = pageBean.getNextPage();
            if (!isMarkMode) {
                loadComments(true, String.valueOf(nextPage), String.valueOf(20));
            } else {
                loadMarks(true, String.valueOf(nextPage), String.valueOf(20));
            }
            commentAdapter.showLoadMore();
        } else {
            commentAdapter.showNoMore();
        }
    }

    private void bindListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputEdit.getText().toString();
                // Empty input and single-character input are both refused with a toast. For
                // example, "a" has length 1 and is refused, while "ab" is posted.
                if (!TextUtils.isEmpty(text)) {
                    if (text.length() < 2) {
                        ToastUtil.show(context, "输入不能少于 2 个字符");
                    } else {
                        postComment(text);
                        // The send button stays disabled until postComment's callback re-enables
                        // it, so another tap cannot post the same text while the request is
                        // pending.
                        sendButton.setTextColor(ContextCompat.getColor(context, R.color.color_b3b3b3));
                        sendButton.setEnabled(false);
                        sendButton.setClickable(false);
                    }
                } else {
                    ToastUtil.show(context, "输入内容不能为空");
                }
            }
        });
        inputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendButton.setVisibility(View.VISIBLE);
            }
        });
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit reveals the send button, which initViews hides at first.
                sendButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The colour only follows whether the input has text; the click handler still
                // makes its own empty check.
                if (!TextUtils.isEmpty(inputEdit.getText().toString())) {
                    sendButton.setTextColor(ContextCompat.getColor(context, R.color.color_3260a8));
                } else {
                    sendButton.setTextColor(ContextCompat.getColor(context, R.color.color_b3b3b3));
                }
            }
        });
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // && binds tighter than ||, so this is true for an Enter key event, or for the
                // Done action even when event is null.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
        //下拉刷新
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                if (!isMarkMode) {
                    // A refresh always restarts at page 1, which makes renderComments replace the
                    // list instead of appending.
                    loadComments(false, String.valueOf(1), String.valueOf(20));
                } else {
                    loadMarks(false, String.valueOf(1), String.valueOf(20));
                }
            }
        });
    }

    /**
     * Does nothing when no view has focus.
     */
    private void hideKeyboard() {
        // 隐藏键盘
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHelper = new ToolbarHelper(CommentsListActivity.this, 10) {
            @Override
            protected void onNavigationClick() {
                CommentsListActivity.this.finish();
            }
        };
        if (!isMarkMode) {
            toolbarHelper.setTitle(0, getString(R.string.all_discussion));
        } else {
            toolbarHelper.setTitle(0, getString(R.string.all_mark));
        }
        super.setToolbar(toolbar, toolbarHelper);
    }

    /**
     * Posts the input as a new comment, or as a reply when replyToId is set. Username, title and
     * content pass through RequestParams.encode, while identify, site and cid are sent as they
     * are.
     */
    private void postComment(String content) {

        ApiService httpServe = ApiClient.createService(ApiConfig.getBaseUrl());
        Map<String, String> map = RequestParams.create();
        map.put("identify", "dxy_article_" + articleId);
        map.put("site", "drugs01");
        map.put("username", RequestParams.encode(MyApplication.getInstance().getUserName()));//用户的标识
        map.put("title", RequestParams.encode(articleTitle));//文章的标题
        map.put("content", RequestParams.encode(content));
        if (!TextUtils.isEmpty(replyToId))
            map.put("cid", replyToId);//如果是对某条评论的回复需要回复时的评论id

        Call<JsonObject> call = httpServe.postComment(map);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                // An error status keeps the typed text. Otherwise it clears the input and the
                // reply target.
                if (response == null || !response.isSuccessful()) {
                    replyToId = "";
                    sendButton.setEnabled(true);
                    sendButton.setClickable(true);
                    ToastUtil.show(context, "提交评论失败");
                    return;
                }
                replyToId = "";
                emptyLayout.setVisibility(View.GONE);
                sendButton.setEnabled(true);
                sendButton.setClickable(true);
                inputEdit.getText().clear();
                hideKeyboard();
                // Only comment mode reloads page 1 after a post, so the new comment appears; the
                // mark list is not reloaded.
                if (!isMarkMode)
                    loadComments(false, String.valueOf(1), String.valueOf(20));
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable
                    t) {
                // A network failure resets the reply target and re-enables sending just as an
                // error status does, and the text stays in the input.
                replyToId = "";
                sendButton.setEnabled(true);
                sendButton.setClickable(true);
                ToastUtil.show(context, "提交评论失败");
            }
        });
    }

    /**
     * Sends the same page request as loadMarks plus cache=no, and uses a typed response, so the
     * call does the parsing and there is no JSON fallback here. Only a successful status reaches
     * renderComments.
     */
    private void loadComments(boolean loadNextPage, String pge, String limit) {
        ApiService httpServe = ApiClient.createService(ApiConfig.getBaseUrl());
        Map<String, String> map = RequestParams.create();
        map.put("identify", "dxy_article_" + articleId);
        map.put("pge", pge);
        map.put("limit", limit);
        map.put("cache", "no");

        Call<CommonArticleRsp> call = httpServe.getCommentList(map);
        call.enqueue(new Callback<CommonArticleRsp>() {
            @Override
            public void onResponse(retrofit2.Call<CommonArticleRsp> call, Response<CommonArticleRsp> response) {

                hideRefreshing();
                if (response != null && response.isSuccessful()) {
                    CommonArticleRsp responseModel = response.body();
                    renderComments(responseModel, loadNextPage);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<CommonArticleRsp> call, Throwable
                    t) {
                hideRefreshing();
            }
        });
    }

    private void hideRefreshing() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Merges one page into comments: page 1 replaces the list and later pages append. Any received
     * comment whose id is in the locally saved list is flagged as thumbed up before display.
     */
    private void renderComments(CommonArticleRsp commonArticleRsp, boolean loadNextPage) {

        // A null body, an unsuccessful flag, or a null or empty list hides the list and shows the
        // empty layout. On a next-page load with earlier pages already shown, the list is kept.
        if (commonArticleRsp == null || !commonArticleRsp.success || commonArticleRsp.message == null ||
                commonArticleRsp.message.list == null || commonArticleRsp.message.list.isEmpty()) {
            if (loadNextPage && !comments.isEmpty()) {
                return;
            }
            refreshLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            return;
        }
        if (!loadNextPage) {
            comments.clear();
        }
        // Uses category 21, the same one the thumb-up handler saves to, so a thumb-up survives
        // reloads. For example, a saved "57" matches a comment whose id is 57 through
        // String.valueOf.
        ArrayList<String> ids = FavoriteUtil.getIds(context, 21, 1);
        for (Comment comment : commonArticleRsp.message.list) {
            for (String s : ids) {
                if (TextUtils.equals(s, String.valueOf(comment.id)))
                    comment.thumbUp = true;
            }
        }
        comments.addAll(commonArticleRsp.message.list);
        // The server total is what pageBean uses to decide the last page on the next loadNextPage.
        pageBean.count = commonArticleRsp.message.total;
        commentAdapter.setData(comments);
        refreshLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Binds each comment row: author, cleaned body, date, thumb-up count and state, avatar, and an
     * optional quoted comment. It also sets the tap handlers for thumbing up and for replying.
     */
    private class CommentAdapter extends BaseListAdapter<Comment> {

        CommentAdapter(Context context, ArrayList<Comment> list) {
            super(context, list, R.layout.layout_discuss_mixt_item);
        }

        @Override
        public void bindView(final ItemViewHolder holder, int position) {
            final Comment comment = getItem(position);
            String discussion = HtmlUtil.clean(comment.body);
            holder.setText(R.id.tv_usr_name, comment.username);
            holder.setText(R.id.tv_discussion, discussion);
            holder.setText(R.id.tv_date, comment.getDate());
            // The count text is shown only when it is above 0; otherwise it is cleared.
            if (comment.digg > 0) {
                holder.setText(R.id.tv_dig_num, String.valueOf(comment.digg));
            } else {
                holder.setText(R.id.tv_dig_num, "");
            }
            // The icon glyphs are drawn with this asset font, which is loaded again on every bind.
            holder.setTypeface(R.id.tv_icon_dig, Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf"));
            // Rows not yet thumbed up get the icons_dig glyph and grey for both icon and count.
            // Thumbed-up rows get icons_dug and color_3260a8.
            if (!comment.thumbUp) {
                holder.setText(R.id.tv_icon_dig, getString(R.string.icons_dig));
                holder.setTextColor(R.id.tv_dig_num, ContextCompat.getColor(CommentsListActivity.this.context, R.color.color_999999));
                holder.setTextColor(R.id.tv_icon_dig, ContextCompat.getColor(CommentsListActivity.this.context, R.color.color_999999));
            } else {
                holder.setText(R.id.tv_icon_dig, getString(R.string.icons_dug));
                holder.setTextColor(R.id.tv_dig_num, ContextCompat.getColor(CommentsListActivity.this.context, R.color.color_3260a8));
                holder.setTextColor(R.id.tv_icon_dig, ContextCompat.getColor(CommentsListActivity.this.context, R.color.color_3260a8));
            }

            holder.setOnClickListener(R.id.tv_icon_dig, new ItemViewHolder.ItemClickListener() {
                @Override
                public void onItemClick(View v) {
                    holder.setText(R.id.tv_icon_dig, getString(R.string.icons_dug));
                    holder.setTextColor(R.id.tv_icon_dig, ContextCompat.getColor(CommentsListActivity.this.context, R.color.color_3260a8));
                    holder.setTextColor(R.id.tv_dig_num, ContextCompat.getColor(CommentsListActivity.this.context, R.color.color_3260a8));
                    FavoriteUtil.saveId(CommentsListActivity.this.context, 21, String.valueOf(comment.id));
                    digComment(holder, comment.id);
                }
            });
            // The last argument is built from the row position.
            holder.loadImage(CommentsListActivity.this.context, R.id.iv_usr_avatar, comment.head, "CommentList" + position);

            if (comment.refComment != null) {
                String name = comment.refComment.username;
                String content = HtmlUtil.clean(comment.refComment.body);
                String html = "";
                // The quote text is built only when both name and body are non-empty. Otherwise
                // the block is still shown, with empty text.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(content)) {
                    html = String.format("<font color=#333333>//%s：</font>%s", name, content);
                }
                holder.setVisibility(R.id.ll_ref_comment, View.VISIBLE);
                // Starts collapsed to 3 lines with an ellipsis. Tapping the block re-renders it
                // with a 100-line limit and hides the read-all link.
                holder.setEllipsizedText(R.id.tv_ref_comment, html, 3, TextUtils.TruncateAt.END);
                holder.bindReadAll(R.id.tv_ref_comment, R.id.tv_read_all);
                // html is reassigned above, so it is copied into a final local for the click
                // listener to capture.
                final String finalHtml = html;
                holder.setOnClickListener(R.id.ll_ref_comment, new ItemViewHolder.ItemClickListener() {
                    @Override
                    public void onItemClick(View v) {
                        holder.setEllipsizedText(R.id.tv_ref_comment, finalHtml, 100,
                                TextUtils.TruncateAt.END);
                        holder.setVisibility(R.id.tv_read_all, View.GONE);
                    }
                });
            } else {
                holder.setVisibility(R.id.ll_ref_comment, View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // performClick runs inputEdit's click listener, which shows the send button.
                    // Focus and the forced keyboard then prepare the input for the reply.
                    inputEdit.performClick();
                    inputEdit.requestFocus();
                    inputEdit.setFocusableInTouchMode(true);
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED);
                    inputEdit.setHint("回复@" + comment.username + " ");
                    // Sets the reply target that postComment reads; scrolling with an empty input
                    // clears it again.
                    replyToId = String.valueOf(comment.id);
                }
            });
        }
    }

    /**
     * Sends one thumb-up for the comment id and reads message from the reply. If message is an
     * object with count, the row's count is updated when it is above 0. If it is a plain string,
     * it is shown as a toast only when it equals the one-thumb-up-per-comment notice. Other shapes
     * and network failures are ignored.
     */
    private void digComment(final ItemViewHolder holder, int id) {
        ApiService httpServe = ApiClient.createService(ApiConfig.getBaseUrl());
        Map<String, String> map = RequestParams.create();
        map.put("id", String.valueOf(id));   // 回复的ID
        Call<JsonObject> call = httpServe.digComment(map);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.isSuccessful()) {
                    JsonObject jsonObject = response.body();
                    try {
                        if (jsonObject != null) {
                            if (jsonObject.get("message") == null) return;
                            if (jsonObject.get("message").isJsonObject() && jsonObject.get
                                    ("message").getAsJsonObject().get("count") != null) {
                                int digNum = jsonObject.get("message").getAsJsonObject().get("count").getAsInt();
                                if (digNum > 0) {
                                    holder.setText(R.id.tv_dig_num, String.valueOf(digNum));
                                }
                            } else {
                                // getAsString throws UnsupportedOperationException or
                                // IllegalStateException for shapes it cannot read, such as JSON
                                // null or an array, and both are caught below.
                                String info = jsonObject.get("message").getAsString();
                                if (TextUtils.equals("每条评论只能顶一次", info)) {
                                    ToastUtil.show(context, info);
                                }
                            }
                        }
                    } catch (IllegalStateException e) {
                        //ignore
                    } catch (UnsupportedOperationException exc) {
                        //ignore
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable
                    t) {
            }
        });
    }
}
