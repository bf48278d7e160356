/*
 * Stand-in for Umeng feedback (com.umeng.fb.FeedbackAgent), which Maven Central does not serve. A feedback service
 * that is not rebuilt here: conversations (an id and the user's messages) and the user's contact details are kept
 * on the device, in SharedPreferences; sync() and updateUserInfo() have no server to talk to.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FeedbackAgent {

    private static final String PREFS = "umeng_feedback_standin";
    private static final String KEY_DEFAULT_CONVERSATION = "default_conversation";
    private static final String KEY_USER_CONTACT = "user_contact";
    private static final String KEY_LAST_SYNC = "last_sync";

    private final SharedPreferences prefs;

    public FeedbackAgent(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The user's one conversation, made on first use. */
    public Conversation getDefaultConversation() {
        String id = prefs.getString(KEY_DEFAULT_CONVERSATION, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEFAULT_CONVERSATION, id).apply();
        }
        return getConversationById(id);
    }

    public Conversation getConversationById(String id) {
        List<String> replies = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("conversation_" + id, "[]"));
            for (int i = 0; i < array.length(); i++) {
                replies.add(array.getString(i));
            }
        } catch (JSONException ignored) {
        }
        return new Conversation(id, replies);
    }

    /** Adds a message of the user to a conversation. */
    public void addUserReply(String conversationId, String text) {
        JSONArray array;
        try {
            array = new JSONArray(prefs.getString("conversation_" + conversationId, "[]"));
        } catch (JSONException e) {
            array = new JSONArray();
        }
        array.put(text);
        prefs.edit().putString("conversation_" + conversationId, array.toString()).apply();
    }

    /** Would fetch the developer's replies; with no server there are none. Notes the time. */
    public void sync() {
        prefs.edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis()).apply();
    }

    public UserInfo getUserInfo() {
        String stored = prefs.getString(KEY_USER_CONTACT, null);
        if (stored == null) {
            return null;
        }
        Map<String, String> contact = new HashMap<>();
        try {
            JSONObject json = new JSONObject(stored);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                contact.put(key, json.getString(key));
            }
        } catch (JSONException ignored) {
        }
        UserInfo info = new UserInfo();
        info.setContact(contact);
        return info;
    }

    public void setUserInfo(UserInfo userInfo) {
        JSONObject json = new JSONObject();
        if (userInfo != null && userInfo.getContact() != null) {
            for (Map.Entry<String, String> entry : userInfo.getContact().entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (JSONException ignored) {
                }
            }
        }
        prefs.edit().putString(KEY_USER_CONTACT, json.toString()).apply();
    }

    /** Would send the stored user info; true when there is some to send. */
    public boolean updateUserInfo() {
        return prefs.contains(KEY_USER_CONTACT);
    }
}
