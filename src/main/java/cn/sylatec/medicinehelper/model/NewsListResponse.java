/*
 * List response: message holds the total count and one page of NewsItem entries.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

public class NewsListResponse {
    public NewsMessage message;

    public class NewsMessage {
        public int total;
        public ArrayList<NewsItem> list;
    }
}
