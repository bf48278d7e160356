/*
 * Holds four groups of guide items, each group a list plus a hasMore flag.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

/**
 * 相关扩展数据
 */
public class GuideExpandRsp {

    public boolean success;
    public GuideExpandCategory translation;
    public GuideExpandCategory history;
    public GuideExpandCategory analyse;
    public GuideExpandCategory original;

    /**
     * As a non-static inner class, each instance keeps a reference to a GuideExpandRsp and cannot
     * be created without one.
     */
    public class GuideExpandCategory {
        public boolean hasMore;
        public ArrayList<GuideItem> list;
    }
}
