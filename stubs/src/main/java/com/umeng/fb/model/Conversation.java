/*
 * Stand-in for Umeng feedback (com.umeng.fb.model.Conversation): one feedback thread, its id and messages, kept on
 * the device by FeedbackAgent (there is no feedback server here).
 */
package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Conversation {

    private final String id;
    private final List<String> replies;

    public Conversation(String id, List<String> replies) {
        this.id = id;
        this.replies = new ArrayList<>(replies);
    }

    public String getId() {
        return id;
    }

    public List<String> getReplies() {
        return Collections.unmodifiableList(replies);
    }
}
