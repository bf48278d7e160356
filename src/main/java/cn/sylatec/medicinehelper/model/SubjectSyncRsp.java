/*
 * Sync response: a success flag and a list of Integer values.
 */
package cn.sylatec.medicinehelper.model;

import java.util.ArrayList;

public class SubjectSyncRsp {
    public ArrayList<Integer> data;
    public boolean success;
}
