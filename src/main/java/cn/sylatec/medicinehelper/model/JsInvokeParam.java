/*
 * Plain data holder: nested Params gives a topic id and paging, while the lists and index describe
 * an image gallery.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

/**
 * 调用native的参数描述
 */
public class JsInvokeParam {

    public Params params;
    public ArrayList<String> imgUrls;
    public ArrayList<String> titles;
    public int imgIndex;//图集的索引

    public class Params {
        public int id;//话题id
        public int pge;//当前页数
        public int limit;//每页个数
    }
}
