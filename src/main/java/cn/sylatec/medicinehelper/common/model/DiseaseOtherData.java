/*
 * Groups related material for a disease into four lists: UpToDate entries, related drug
 * components, related test items and guides. Each element of a list is a nested static bean.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.List;

public class DiseaseOtherData {

    public List<UpToDateBean> upToDate;

    public List<RelDiseaseComponentBean> relDiseaseComponent;

    public List<RelTestItemBean> relTestItem;

    public static class UpToDateBean {
        public String id;
        public String title;
        public String url;
    }
    public static class RelTestItemBean {
        public String categoryId;
        public String charTag;
        public String itemId;
        public String tag;
        public String title;
    }

    public static class RelDiseaseComponentBean {
        public String componentId;
        public String componentName;
        public String routeId;
    }

    public List<GuideBean> guide;

    /**
     * Describes one guide. Its publish, modify and create dates are held as long values, year is
     * kept as a string, and newSign is a flag.
     */
    public static class GuideBean {
        public String year;
        public String magazine;
        public String author;
        public int fileId;
        public long publishDate;
        public int id;
        public String title;
        public long modifyDate;
        public long createDate;
        public int guideType;
        public boolean newSign;
    }
}
