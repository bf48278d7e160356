/*
 * Stand-in for Umeng feedback (com.umeng.fb.model.UserInfo), which Maven Central does not serve: the contact
 * details a user leaves with their feedback.
 */
package com.umeng.fb.model;

import java.util.Map;

public class UserInfo {

    private Map<String, String> contact;

    public Map<String, String> getContact() {
        return contact;
    }

    public void setContact(Map<String, String> contact) {
        this.contact = contact;
    }
}
