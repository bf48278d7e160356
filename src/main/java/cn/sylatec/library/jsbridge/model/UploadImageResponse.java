package cn.sylatec.library.jsbridge.model;

/**
 * The upload server's answer for one image: the file code it is downloaded by.
 */
public class UploadImageResponse {
    public long id;
}
