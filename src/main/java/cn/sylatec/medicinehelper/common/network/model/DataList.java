/*
 * Holds one page of results with its paging numbers and total count; resultsValid is true only for
 * a non-null, non-empty list.
 */
package cn.sylatec.medicinehelper.common.network.model;

import java.util.List;

public class DataList<T> {
    public int pageNum;
    public int pageSize;
    public List<T> result;
    public int total;

    public boolean resultsValid() {
        return result != null && !result.isEmpty();
    }
}
