/*
 * Plain data holder for one drug task's detail, with approval and modification dates, a picture
 * path and a comment.
 */
package cn.sylatec.medicinehelper.common.model.user;

public class DrugTaskDetailBean {
    public int id;
    public String commonName;
    public String cnName;
    public int drugId;
    public String companyName;
    public String approveCode;
    public String drugApproveDate;
    public String drugModifyDate;
    public String picPath;
    public String comment;
    public boolean readFlag;
}
