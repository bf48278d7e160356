/*
 * Wraps one Item holding account flags, names, section and a float growth level.
 */
package cn.sylatec.medicinehelper.common.model;

public class User {
    public Item items;

    public class Item {
        public boolean actived;
        public String username;
        public String nickname;
        public String section;
        public float growthLevel;
        public boolean doctor;
        public boolean expert;
    }


}
