package cn.sylatec.library.share.entity;

/**
 * A failed share on the ShareAPI path: 1 missing content, 2 app not installed, 3 missing parameters,
 * 4 no network; otherwise the platform's own code.
 */
public class Error {
    public final int code;
    public final String message;
    public final String detail;

    public Error(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
