package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

/**
 * Response wrapper whose message holds a total count and a list of NewsItem.
 */
public class NewsListResponse {
  public NewsMessage message;

  public class NewsMessage {
    public int total;
    public ArrayList<NewsItem> list;
  }
}
