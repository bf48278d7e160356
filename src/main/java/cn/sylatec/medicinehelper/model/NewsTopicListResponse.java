/*
 * Response shape for a news topic list: a message holding a total count and the item list.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

public class NewsTopicListResponse {
    public Message message;

    public class Message {

        public int total;

        public ArrayList<NewsTopicItem> list;

    }
}
