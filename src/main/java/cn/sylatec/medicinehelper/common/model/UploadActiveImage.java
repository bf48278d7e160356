/*
 * Holds the result of uploading an image: a success value kept as a String rather than a boolean,
 * file center and local file ids, an identify card id and a thumbnail URL. All fields are private
 * behind plain getters and setters, and Serializable lets instances be written with Java
 * serialization.
 */
package cn.sylatec.medicinehelper.common.model;

import java.io.Serializable;

public class UploadActiveImage implements Serializable {
    /**
     * A String, unlike the boolean success in UploadImageBean.
     */
    private String success;

    private int fileCenterId;

    private int localFileId;

    private String identifyCardId;

    private String thumbnailsUrl;

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public int getFileCenterId() {
        return fileCenterId;
    }

    public void setFileCenterId(int fileCenterId) {
        this.fileCenterId = fileCenterId;
    }

    public int getLocalFileId() {
        return localFileId;
    }

    public void setLocalFileId(int localFileId) {
        this.localFileId = localFileId;
    }

    public String getIdentifyCardId() {
        return identifyCardId;
    }

    public void setIdentifyCardId(String identifyCardId) {
        this.identifyCardId = identifyCardId;
    }

    public String getThumbnailsUrl() {
        return thumbnailsUrl;
    }

    public void setThumbnailsUrl(String thumbnailsUrl) {
        this.thumbnailsUrl = thumbnailsUrl;
    }
}
