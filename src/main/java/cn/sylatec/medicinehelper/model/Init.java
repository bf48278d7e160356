/*
 * Startup response: activation state and code, expiry date, new-message and data-update flags,
 * data count, version and code type, plus the HttpStatus fields.
 */
package cn.sylatec.medicinehelper.model;

/**
 * 初始化请求结果
 */
public class Init extends HttpStatus {
    public boolean active;
    public boolean new_message;
    public boolean data_update;
    public int data_num;
    public String active_code;
    public String version;
    public String expire_date;
    public int code_type;
}
