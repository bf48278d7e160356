/*
 * Shows a feedback conversation in a list and lets the user send text or one picked image. When
 * the view is created it wires the pick and send buttons, sets up a list that stacks from the end,
 * and loads the existing conversation through FeedbackRepository.fetchDetail. Each successful send
 * or upload appends the server's echo of the message to the adapter and stores the returned
 * session id in the static sessionId, which later requests send back, so every instance in the
 * process shares it. All request subscriptions go into one CompositeDisposable that is cleared
 * when the view is destroyed.
 */
package cn.sylatec.library.feedback.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sylatec.library.feedback.FeedbackFlags;
import cn.sylatec.library.feedback.R;
import cn.sylatec.library.feedback.adapter.FeedbackAdapter;
import cn.sylatec.library.feedback.model.FeedbackDetail;
import cn.sylatec.library.feedback.model.FeedbackResult;
import cn.sylatec.library.feedback.network.FeedbackRepository;
import cn.sylatec.library.feedback.params.FeedbackMessageFactory;
import cn.sylatec.library.feedback.params.FeedbackParams;
import cn.sylatec.library.feedback.params.ImageCompressor;
import cn.sylatec.library.picture.activity.DXYGalleryActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackFragment extends Fragment {

    /**
     * The four view fields are bound in onCreateView and are used by the listeners and request
     * callbacks until onDestroyView.
     */
    RecyclerView recyclerView;

    ImageView selectImageView;

    EditText editText;

    TextView submitView;

    private FeedbackAdapter adapter;

    /**
     * Collects every request subscription so onDestroyView can dispose them together and no
     * callback runs against a destroyed view.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Bundle key under which newInstance stores the welcome text that handleDetail appends to the
     * loaded conversation.
     */
    public static String customerWelcomeKey = "key_customer_welcome";
    /**
     * Set by sendAutoReply so the canned reply is added at most once per fragment instance; a new
     * instance can add it again.
     */
    private boolean autoReplied;

    /**
     * A null or empty welcome makes handleDetail skip the custom welcome and fall back to the
     * flag-controlled default.
     */
    public static FeedbackFragment newInstance(String customerWelcome) {
        Bundle bundle = new Bundle();
        bundle.putString(customerWelcomeKey, customerWelcome);
        FeedbackFragment fragment = new FeedbackFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        recyclerView = view.findViewById(R.id.rv_fd_recyclerview);
        selectImageView = view.findViewById(R.id.iv_feedback_select_image);
        editText = view.findViewById(R.id.et_feedback_edit);
        submitView = view.findViewById(R.id.tv_feedback_summit);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        selectImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Lays items out from the bottom, so a short conversation sits next to the input area and
        // the newest item stays in view.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FeedbackAdapter();
        recyclerView.setAdapter(adapter);

        // Runs after the adapter is attached, because handleDetail writes the loaded items into
        // it.
        loadDetail();
    }

    @Override
    public void onDestroyView() {
        // Disposes pending requests before the view goes away; clear keeps the container usable if
        // the view is created again.
        disposables.clear();
        super.onDestroyView();
    }

    private void submitFeedback() {
        String content = editText.getText().toString();
        // TextUtils.isEmpty only rejects null or zero length, so text of only spaces is still
        // sent.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(getContext(), R.string.fd_msg_empty_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocks a second send while this one is in flight; onError and onComplete make the button
        // clickable again.
        submitView.setClickable(false);
        // A session id of 0 means no conversation exists yet, so an empty string is sent instead
        // of "0"; typeText marks a text message and the image path is left empty.
        final Map<String, Object> params = FeedbackParams.buildFeedbackParams("", content,
                "", "", sessionId == 0 ? "" : String.valueOf(sessionId), typeText, "");
        FeedbackRepository.submitFeedback(getContext(), params, new Observer<FeedbackResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(FeedbackResult result) {
                handleResult(result);
            }

            @Override
            public void onError(Throwable e) {
                submitView.setClickable(true);
                Toast.makeText(getContext(), R.string.tip_fd_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {
                submitView.setClickable(true);
            }

            private void handleResult(FeedbackResult result) {
                // On success the server's session id replaces the stored one and its echo
                // (content, type, time) becomes a user-side item at the end of the list before the
                // input is cleared.
                if (result != null && result.isSuccess()) {
                    sessionId = result.getSessionId();
                    FeedbackDetail.DataBean bean = new FeedbackDetail.DataBean();
                    bean.setFrom(fromUser);
                    bean.setContent(result.getContent());
                    bean.setType(result.getInfoType());
                    bean.setTime(result.getTime());
                    adapter.addItem(bean);
                    editText.setText("");

                    // The canned reply follows only the first successful message of this instance,
                    // and only when the flag is on.
                    if (FeedbackFlags.autoReplyEnabled && !autoReplied) {
                        sendAutoReply();
                    }
                } else {
                    // A failed result shows the server's message; a null result shows nothing.
                    if (result != null) {
                        Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Asks the gallery for at most one image; request code 100 is what onActivityResult matches.
     */
    private void openGallery() {
        Intent intent = new Intent(getContext(), DXYGalleryActivity.class);
        intent.putExtra("MAX_NUMBER", 1);
        startActivityForResult(intent, 100);
    }

    private void loadDetail() {
        // Unlike the send paths, the session id is passed as is, so "0" is sent when there is no
        // session yet.
        FeedbackRepository.fetchDetail(getContext(), "", String.valueOf(sessionId), new Observer<FeedbackDetail>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(FeedbackDetail detail) {
                handleDetail(detail);
            }

            @Override
            public void onError(Throwable e) {
                // A failed load only shows a toast; whatever the list held stays.
                Toast.makeText(getContext(), R.string.tip_fd_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete() {

            }

            private void handleDetail(FeedbackDetail detail) {
                if (detail != null && detail.isSuccess()) {
                    List<FeedbackDetail.DataBean> data = detail.getData();

                    // customer welcome
                    Bundle arguments = getArguments();
                    // The custom welcome is appended after the loaded items, creating the list if
                    // the server sent none; with 3 loaded items it becomes the fourth, and the
                    // list can no longer be empty, so the default welcome below is skipped.
                    if (arguments != null && !TextUtils.isEmpty(arguments.getString(customerWelcomeKey))) {
                        FeedbackDetail.DataBean message = FeedbackMessageFactory.createMessage(arguments.getString(customerWelcomeKey));
                        if (data == null) {
                            data = new ArrayList<>();
                        }
                        data.add(message);
                    }

                    if (data == null || data.size() == 0) {
                        // Reached only with no items and no custom welcome; the default welcome is
                        // shown when the flag allows, otherwise the list is left untouched.
                        if (FeedbackFlags.autoWelcomeEnabled) {
                            // use default welcome text
                            FeedbackDetail.DataBean message = FeedbackMessageFactory.createMessage(
                                    getContext().getResources().getString(R.string.fd_auto_welcome));
                            List<FeedbackDetail.DataBean> items = new ArrayList<>();
                            items.add(message);
                            adapter.setItems(items);
                        }
                    } else {
                        // The session id is taken from the response only in this branch, which
                        // also runs when the list holds nothing but the custom welcome.
                        sessionId = detail.getSessionId();

                        adapter.setItems(data);
                    }
                } else {
                    if (detail != null) {
                        Toast.makeText(getContext(), detail.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Marks the reply as sent before adding it, so later successes in this instance skip it.
     */
    private void sendAutoReply() {
        autoReplied = true;
        FeedbackDetail.DataBean bean = FeedbackMessageFactory.createMessage(getResources().getString(R.string.fd_auto_reply));
        adapter.addItem(bean);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only the gallery result for request 100 with RESULT_OK; only the first path in
        // "all_path" is uploaded.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            String[] paths = data.getStringArrayExtra("all_path");
            if (paths != null && paths.length > 0) {
                String path = paths[0];
                uploadImage(path);
            }
        }
    }

    private void uploadImage(String path) {
        // Compresses the picked image before upload; a null file skips the upload without any
        // message to the user.
        File file = ImageCompressor.compress(path, 800, 800, 80);
        if (file == null) {
            return;
        }

        // An image message carries empty content, the typeImage marker and the compressed file's
        // absolute path as its last argument.
        final Map<String, Object> params = FeedbackParams.buildFeedbackParams("", "",
                "", "", sessionId == 0 ? "" : String.valueOf(sessionId), typeImage, file.getAbsolutePath());
        FeedbackRepository.uploadWithPicture(getContext(), params, new Observer<FeedbackResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(FeedbackResult result) {
                handleResult(result);
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(getContext(), R.string.tip_fd_error, Toast.LENGTH_SHORT).show();
            }

            // Clearing on completion also drops any text typed while the upload ran.
            @Override
            public void onComplete() {
                editText.setText("");
            }

            // Same success handling as a text send, except the input is not cleared here and the
            // send button is not touched.
            private void handleResult(FeedbackResult result) {
                if (result != null && result.isSuccess()) {
                    sessionId = result.getSessionId();
                    FeedbackDetail.DataBean bean = new FeedbackDetail.DataBean();
                    bean.setFrom(FeedbackFragment.fromUser);
                    bean.setContent(result.getContent());
                    bean.setType(result.getInfoType());
                    bean.setTime(result.getTime());
                    adapter.addItem(bean);

                    if (FeedbackFlags.autoReplyEnabled && !autoReplied) {
                        sendAutoReply();
                    }
                } else {
                    if (result != null) {
                        Toast.makeText(getContext(), result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * fromUser marks items the user sent; typeText and typeImage are the message types passed to
     * buildFeedbackParams.
     */
    private static int fromUser = 1;
    private static int fromService = 2;
    private static int typeText = 1;
    private static int typeImage = 2;

    /**
     * Static, so it outlives a single fragment and is shared by all instances in the process; 0
     * stands for no session yet.
     */
    private static long sessionId;
}
