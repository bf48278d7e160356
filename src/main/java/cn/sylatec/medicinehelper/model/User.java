package cn.sylatec.medicinehelper.model;

public class User {

    public Item items;// 用户信息

    public class Item {
        public boolean doctor;// 是否是医生 0: false, 1: true
        public boolean expert;// 是否是专家 0: false, 1: true
        public String section;// 用户科室
    }

}
