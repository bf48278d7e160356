/*
 * Response wrapping a success flag and a list of PathwayInfoBean entries.
 */
package cn.sylatec.medicinehelper.model;

import java.util.List;

public class PathwayInfoResponse {
    public boolean success;
    public List<PathwayInfoBean> data;
}
