/*
 * Response wrapper with a success flag, a status, and a message holding a page of comments and
 * their total.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

public class CommentRsp {
    public boolean success;
    public int status;
    public Message message;

    public class Message {
        public ArrayList<Comment> list;
        public int total;
    }
}
