/*
 * Uploads one file. The constructor stores the task index, form field name, file path, target URL
 * and extra params, and run passes them to uploadMultipart once an executor schedules it. The
 * index goes into each result message so the listener can tell files apart.
 */
package cn.sylatec.medicinehelper.common.network.upload;

import java.io.File;
import java.util.Map;

public class FileUploadTask extends MultipartUploadTask {


    private int index;
    private String url;
    private String fieldName;
    private String filePath;
    private Map<String, String> params;

    public FileUploadTask(int index,
                          String name,
                          String filePath,
                          String url,
                          Map<String, String> params) {
        this.index = index;
        this.fieldName = name;
        this.filePath = filePath;
        this.url = url;
        this.params = params;
    }

    @Override
    public void run() {
        File file = new File(filePath);
        uploadMultipart(index, fieldName, url, file, params);
    }
}
