/*
 * Pairs a success flag with a list of boxed Integer values rather than Subject objects.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.ArrayList;

/**
 * FileName: SubjectSyncRsp
 * Profile: 同步关注科室响应实体类
 */

public class SubjectSyncRsp {

    public boolean success;
    public ArrayList<Integer> data;

}
