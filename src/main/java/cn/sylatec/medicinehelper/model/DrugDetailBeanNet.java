/*
 * Network form of a drug's details. It holds names; category, ingredient and route ids as strings;
 * price; guide data; and insurance flags. It also has four nested types: labelled Detail entries,
 * per-ingredient ComponentWarning, pairwise DrugToInteraction, and the user's province-level
 * UserMedicare record.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

public class DrugDetailBeanNet {

    public int drugId;

    public String engName;

    public String showName;

    public String vsName;

    public String cnName;

    public String commonName;

    public String guideIds;

    /**
     * Category ids are strings here, while DrugDetailBean stores them as longs.
     */
    public String cateId1;

    public String cateId2;

    public String cateId3;

    public String innComponentId;

    public String innComponentName;

    public String innFDA;

    public String innLRC;

    public float price;

    public int priceId;

    public String routeId;

    public String warningInfoId;

    public String warning;

    public String guideMessage;

    public int isZcyzsy;

    public int yb;

    /**
     * Labelled sections of the drug text, each with a Chinese label, an English label and a value,
     * the same shape as DrugDetailItem.
     */
    public ArrayList<Detail> detail;

    /**
     * 该药对应的成分禁忌
     */
    public ArrayList<ComponentWarning> componentWarning;

    public ArrayList<DrugToInteraction> drugToInteraction;

    public String userProvince;

    public UserMedicare userMedicare;

    /**
     * Medicare coverage for the user's province: province, type, common name, dosage forms,
     * payment and scope.
     */
    public static class UserMedicare {
        public String province;

        public int type;

        public String commonName;

        public String dosageForms;

        public String payment;

        public String scope;

    }

    /**
     * 详细信息
     */
    public static class Detail {

        public String cnName;

        public String engName;

        public String value;
    }

    /**
     * 成分配伍禁忌
     */
    public static class ComponentWarning {

        public String warningInfoId;

        public String warning;

        public String name;
    }

    /**
     * 相互作用
     */
    public static class DrugToInteraction {
        public String vsName1;

        public String vsName2;

        public String vsCnName1;

        public String vsCnName2;

        public int actionId;
    }
}
