/*
 * Holds three boolean flags for an audit result: passed, failed, and failed but not yet read.
 */
package cn.sylatec.medicinehelper.common.model.user;

public class AuditStatus {
    public boolean passFlag;
    public boolean failFlag;
    public boolean failWithOutReadFlag;
}
