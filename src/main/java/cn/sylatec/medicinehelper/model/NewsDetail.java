/*
 * Article detail payload: title, header image, HTML body, summary, URL and attached drug tags.
 */
package cn.sylatec.medicinehelper.model;

import java.util.List;

public class NewsDetail {
    public String title;
    public String titleImg;
    public String body;// html格式
    public String description; // 新闻简介
    public String url;
    public List<DrugTagBean> drugTag;
}
