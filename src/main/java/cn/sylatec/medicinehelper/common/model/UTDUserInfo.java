/*
 * Holds user state with remaining days, a status code and cookie data kept as a Gson JsonObject.
 */
package cn.sylatec.medicinehelper.common.model;

import com.google.gson.JsonObject;
import java.io.Serializable;

public class UTDUserInfo implements Serializable {
    public String username;//安卓手机号返回项id字段命名为username
    public int remainDays;
    public int status;
    public JsonObject cookie;
}
