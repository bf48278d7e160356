/*
 * Wraps a success flag and a Message holding a total count and a list of TopicBean items.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

public class TopicListResponse {

    public boolean success;
    public Message message;

    public class Message {
        public int total;
        public ArrayList<TopicBean> list;
    }
}
