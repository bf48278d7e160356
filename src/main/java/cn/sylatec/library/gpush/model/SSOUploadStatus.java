package cn.sylatec.library.gpush.model;

/**
 * 推送状态上报的返回结果（只记录日志）
 */
public class SSOUploadStatus {

    public boolean success;

    @Override
    public String toString() {
        return "SSOUploadStatus{success=" + success + "}";
    }
}
