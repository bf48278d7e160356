/*
 * Reply with four guide sections (history, analyse, original, translation), each holding a list of
 * guide items and a hasMore flag.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

public class GuideExpandRsp {
    public boolean success;
    public GuideExpandCategory history;
    public GuideExpandCategory analyse;
    public GuideExpandCategory original;
    public GuideExpandCategory translation;

    public class GuideExpandCategory {
        public boolean hasMore;
        public ArrayList<GuideItem> list;
    }

}
