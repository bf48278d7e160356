/*
 * Drug detail as received from the network: names, price and insurance fields, guide and warning
 * ids, category ids and a route id. It also holds nested lists of detail rows, per-component
 * warnings and interaction pairs, each a static nested class, so they can be built without an
 * outer instance.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

public class DrugSimpleBeanNet {//信息详情

    public int drugId;
    public String commonName;
    public String engName;
    public String showName;
    public String vsName;
    public String cnName;
    public int priceId;
    public float price;
    public int yb;
    public String innFDA;
    public String innLRC;
    public String userProvince;
    public String innComponentId;
    public String innComponentName;
    public String warning;
    public String guideMessage;
    public String guideIds;
    public int isZcyzsy;
    public String warningInfoId;
    public String cateId1;
    public String cateId2;
    public String cateId3;
    public String routeId;
    public UserMedicare userMedicare;
    public ArrayList<Detail> detail;
    public ArrayList<ComponentWarning> componentWarning;
    public ArrayList<DrugToInteraction> drugToInteraction;

    public static class UserMedicare {
        public String province;
        public String scope;
        public String payment;
        public int type;
        public String dosageForms;
        public String commonName;
    }

    public static class Detail {
        public String cnName;
        public String engName;
        public String value;
    }

    public static class ComponentWarning {
        public String name;
        public String warning;
        public String warningInfoId;
    }

    /**
     * Each entry names two ingredients in two naming forms and carries an int actionId.
     */
    public static class DrugToInteraction {
        public String vsCnName1;
        public String vsCnName2;
        public String vsName1;
        public String vsName2;
        public int actionId;

    }
}
