/*
 * Gson shape for an answer whose item list sits inside a nested data object.
 */
package cn.sylatec.sso.v2.model;

import java.util.List;

public class SSODoctorData {
    public Data data;

    public static class Data {
        public List<SSODoctorUserBean> items;
    }
}
