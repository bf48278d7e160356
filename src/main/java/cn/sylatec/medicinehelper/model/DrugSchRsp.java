/*
 * One page of drug search results, with the total match count used for paging and an attached
 * disease record.
 */
package cn.sylatec.medicinehelper.model;

import java.util.List;

public class DrugSchRsp {
    public List<DrugBeanSch> data;
    public boolean success;
    public int count;//满足条件的所有的条目的个数，方便折算页
    public int page;//返回结果所对应的内容的当前页
    public NetDiseaseBean disease;


}
