/*
 * One page of drug search results: the count, the page number, the related disease and the
 * DrugNetworkBean list.
 */
package cn.sylatec.medicinehelper.model;

import java.util.List;

/**
 * 药品列表
 */
public class DrugListResponse {

    public int count;

    public int page;

    public NetDiseaseBean disease;

    public List<DrugNetworkBean> data;

    public boolean success;
}
