/*
 * Topic article list: message holds the total and a page of NewsTopicItem entries.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

  public class TopicArticleResponse {
    public Message message;

    public class Message {
        public int total;
        public ArrayList<NewsTopicItem> list;
    }   
}
