/*
 * Response body with a success flag and a list of tag entries, each entry holding a numeric tagid.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

/**
 * 药品相关标签：message 为标签列表
 */
public class CommonRspMsg {
    public boolean success;
    public ArrayList<Message> message;

    public static class Message {
        public long tagid;
    }
}
