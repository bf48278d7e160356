package cn.sylatec.library.jsbridge.model;

/**
 * What a page asked for in imgSelectUpload: how many images, their size and JPEG quality (0..1),
 * and the callback code of the answer.
 */
public class UploadImageBean {
    public int maxNum;
    public int type;
    public double quality;
    public int width;
    public int height;
    public int callbackCode;
}
