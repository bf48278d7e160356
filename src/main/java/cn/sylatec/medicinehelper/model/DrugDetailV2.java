/*
 * Drug detail response: a success flag and labelled entries, typed as the DrugDetailItem from the
 * common.model package rather than this package.
 */
package cn.sylatec.medicinehelper.model;

import cn.sylatec.medicinehelper.common.model.DrugDetailItem;

import java.util.ArrayList;

/**
 * 药品详情的返回对象
 */
public class DrugDetailV2 {

    public boolean success;

    public ArrayList<DrugDetailItem> data;
}
