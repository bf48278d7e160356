/*
 * Holds a drug record as returned over the network, with nested holders for medicare coverage,
 * labelled detail entries, interaction name pairs and per-component warnings.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

/**
 * 网络返回的数据
 */
public class DrugSimpleBeanNet {

    public int drugId;
    public String cnName;
    public String engName;
    public String commonName;
    public String warning;
    public String showName;
    public int yb;

    public UserMedicare userMedicare;
    public String warningInfoId;
    /**
     * The three category ids are Strings here, whereas DrugDetailBean holds them as long.
     */
    public String cateId1;
    public String cateId2;
    public String cateId3;
    public String innComponentId;
    public String innComponentName;
    public String innFDA;
    public String innLRC;
    public String vsName;
    /**
     * price is a float and priceId an int, matching the types in DrugDetailBean.
     */
    public float price;
    public int priceId;
    public String guideIds;
    public String guideMessage;
    public ArrayList<Detail> detail;
    public ArrayList<DrugToInteraction> drugToInteraction;
    public ArrayList<ComponentWarning> componentWarning;
    public String userProvince;
    public int isZcyzsy;
    public String routeId;

    /**
     * Same fields as DrugMedicareAndPrice.MedicareBean without otc, and with payment as a String
     * instead of an Object.
     */
    public static class UserMedicare {
        public String province;
        public String commonName;
        public String dosageForms;
        public int type;
        public String payment;
        public String scope;

    }

    public static class Detail {
        public String cnName;
        public String engName;
        public String value;
    }

    /**
     * Holds two name pairs, vsName1/vsCnName1 and vsName2/vsCnName2, plus an actionId.
     */
    public static class DrugToInteraction {
        public String vsCnName1;
        public String vsCnName2;
        public String vsName2;
        public int actionId;
        public String vsName1;
    }

    public static class ComponentWarning {
        public String warning;
        public String name;
        public String warningInfoId;
    }
}
