/*
 * Upload result parsed from the server; Gson skips the transient file field.
 */
package cn.sylatec.library.log.model;

import java.io.File;

/**
 * 统计上报的返回结果；file 为本地对应的日志文件（不参与解析）
 */
public class UploadResponseBean {

    public boolean success;

    public transient File file;
}
