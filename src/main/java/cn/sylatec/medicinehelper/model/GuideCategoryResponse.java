/*
 * Guide category list response that also carries the HttpStatus status fields.
 */
package cn.sylatec.medicinehelper.model;

import cn.sylatec.medicinehelper.util.JsonUtils;

import java.util.List;

/**
 * 指南分类
 */
public class GuideCategoryResponse extends HttpStatus {

    public List<GuideCategoryBean> data;

    /**
     * Returns a fresh empty response when JsonUtils.fromJson yields null, so the result is
     * non-null, though data may still be null.
     */
    public static GuideCategoryResponse parseJson(String json){
        GuideCategoryResponse response = JsonUtils.fromJson(json, GuideCategoryResponse.class);
        return response==null ? new GuideCategoryResponse():response;
    }

}
