/*
 * Models one user comment, which may quote another comment through RefComment, and trims the
 * created timestamp for display.
 */
package cn.sylatec.medicinehelper.model;

import android.text.TextUtils;

/**
 * 用户评论
 */
public class Comment {

    public int id;

    public String username;

    public String head;

    public String created;

    public String body;

    public int digg;

    public RefComment refComment;

    public boolean thumbUp;

    public boolean mark;

    /**
     * Keeps created up to two characters past its last hyphen. For example, "aaaa-bb-cc dd" gives
     * "aaaa-bb-cc". Returns "" when created is empty or has fewer than two hyphens, and substring
     * throws when fewer than two characters follow the last hyphen.
     */
    public String getDate() {
        if (TextUtils.isEmpty(created)) {
            return "";
        }
        if (!created.contains("-")) {
            return "";
        }
        if (created.indexOf("-") != created.lastIndexOf("-")) {
            return created.substring(0, created.lastIndexOf("-") + 3);
        } else {
            return "";
        }
    }

    /**
     * 引用评论
     */
    public class RefComment {
        public int id;

        public String username;

        public String head;

        public String body;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof Comment)) {
            return false;
        }
        Comment comment = (Comment) o;
        if (refComment != null && TextUtils.equals(comment.username, refComment.username) && TextUtils.equals(comment.body, refComment.body) && TextUtils.equals(comment
                .head, refComment.head)) {
            return true;
        } else {
            return false;
        }
    }

}
