/*
 * Paged guide list response holding the GuideItem list, the total count and the HttpStatus fields.
 * parseJson returns an empty Guides when parsing yields null.
 */
package cn.sylatec.medicinehelper.model;

import cn.sylatec.medicinehelper.util.JsonUtils;

import java.util.List;

/**
 * 指南明细列表
 */
public class Guides extends HttpStatus {

    public List<GuideItem> data;

    public int count;

    public static Guides parseJson(String json){
        Guides guides = JsonUtils.fromJson(json, Guides.class);
        return guides==null ? new Guides():guides;
    }
}
