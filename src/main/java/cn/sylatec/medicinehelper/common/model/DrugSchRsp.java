/*
 * Holds one page of search results with its page number, total count and a disease record.
 */
package cn.sylatec.medicinehelper.common.model;

import java.util.List;

/**
 * 特定搜索方式 返回的数据
 */
public class DrugSchRsp {


    public int pageNum;
    public int total;
    public List<DrugBeanSch> data;
    public NetDiseaseBean disease;
}
