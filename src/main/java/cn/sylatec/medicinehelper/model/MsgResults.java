/*
 * Deserialized message-pull result: a success flag plus nested Results, which holds paging
 * counters, available and new message counts, and the MessageBean items.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

/**
 * Description：消息拉取结果
 */
public class MsgResults {

    public Results results;
    public boolean success;

    public class Results {
        public int count;
        public int page;
        public int limit;
        public int availableMissionCount;//可用任务数量
        public int newMessageCount;

        public ArrayList<MessageBean> items;

    }

}
