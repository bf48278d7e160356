/*
 * Response wrapper for a page of comments, carrying the total count alongside the returned list.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

public class CommentRsp {
    public boolean success;
    public int status;
    public Message message;

    public class Message {
        public int total; //条数
        public ArrayList<Comment> list;
    }
}
