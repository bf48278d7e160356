package cn.sylatec.library.share.model;

/**
 * Why a share failed, as the share callbacks report it.
 */
public class ShareError {
    public String errorMessage;
    public String detail;

    public ShareError(String errorMessage) {
        this.errorMessage = errorMessage;
        this.detail = errorMessage;
    }
}
