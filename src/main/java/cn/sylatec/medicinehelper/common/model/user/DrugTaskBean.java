/*
 * Plain data holder for one drug task entry, carrying its status, claim details, drug identifiers
 * and read flag.
 */
package cn.sylatec.medicinehelper.common.model.user;

public class DrugTaskBean {
    public int id;
    public int status;
    public int claimedId;
    public String commonName;
    public String cnName;
    public int drugId;
    public String companyName;
    public String approveCode;
    public boolean readFlag;
    public boolean claimed;
    public int dingDang;
}
