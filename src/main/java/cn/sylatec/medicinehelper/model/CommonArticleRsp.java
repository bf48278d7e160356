/*
 * Response wrapper for a page of comments: a success flag, a status code, and a Message holding
 * the Comment list and the total count.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

/**
 * 通用网络返回的对象
 */
public class CommonArticleRsp {

    public boolean success;

    public Message message;

    public int status;

    public class Message {
        public ArrayList<Comment> list;

        public int total;
    }
}
