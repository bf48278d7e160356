/*
 * Stand-in for Umeng feedback (com.umeng.fb.fragment.FeedbackFragment), which Maven Central does not serve: the
 * screen of one feedback conversation, its messages above a box to write a new one. Messages are kept on the
 * device by FeedbackAgent.
 */
package com.umeng.fb.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;

public class FeedbackFragment extends Fragment {

    public static final String BUNDLE_KEY_CONVERSATION_ID = "conversation_id";

    private ArrayAdapter<String> adapter;

    public static FeedbackFragment newInstance(String conversationId) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_CONVERSATION_ID, conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    private String conversationId(FeedbackAgent agent) {
        String id = getArguments() == null ? null : getArguments().getString(BUNDLE_KEY_CONVERSATION_ID);
        return id != null ? id : agent.getDefaultConversation().getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(getContext());
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(getContext());
        final EditText input = new EditText(getContext());
        input.setHint("请输入您的反馈意见");
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(getContext());
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                FeedbackAgent agent = new FeedbackAgent(getContext());
                agent.addUserReply(conversationId(agent), text);
                input.setText("");
                refresh();
            }
        });
        bar.addView(send);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        refresh();
        return root;
    }

    /** Shows the conversation's messages as stored now. */
    public void refresh() {
        if (adapter == null || getContext() == null) {
            return;
        }
        FeedbackAgent agent = new FeedbackAgent(getContext());
        adapter.clear();
        // Lists only the user's own messages kept on the device. Unlike Umeng's screen, it never
        // shows developer replies, because FeedbackAgent.sync fetches none.
        adapter.addAll(agent.getConversationById(conversationId(agent)).getReplies());
        adapter.notifyDataSetChanged();
    }
}
