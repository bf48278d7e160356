/*
 * Topic list response: a success flag, and message with the total and TopicBean entries.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

public class TopicListResponse {

    public boolean success;
    public Message message;

    public class Message {
        public int total;
        public ArrayList<TopicBean> list;
    }
}
