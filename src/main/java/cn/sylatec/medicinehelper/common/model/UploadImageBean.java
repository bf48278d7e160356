/*
 * Describes an uploaded image as private fields behind getters and setters: success and snapped
 * flags, a numeric id and file center id, and several address strings (url, fileCenterUrl,
 * fullUrl, uri, two sized snapshot URLs and snapUri). Each accessor reads or writes only its own
 * field with no checks, so values are only as consistent as the code that fills them.
 */
package cn.sylatec.medicinehelper.common.model;

import java.io.Serializable;

public class UploadImageBean implements Serializable {
    /**
     * A boolean here, unlike UploadActiveImage, which keeps success as a String.
     */
    private boolean success;
    /**
     * Paired with the snapshot fields; the class itself never checks it against snap640Url,
     * snap120Url or snapUri.
     */
    private boolean snapped;
    /**
     * long ids here, where UploadActiveImage uses int.
     */
    private long id;
    private long fileCenterId;
    private String url;
    private String fileCenterUrl;
    private String fullUrl;
    private String uri;
    private String snap640Url;
    private String snap120Url;
    private String snapUri;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public long getFileCenterId() {
        return fileCenterId;
    }

    public void setFileCenterId(long fileCenterId) {
        this.fileCenterId = fileCenterId;
    }

    public String getFileCenterUrl() {
        return fileCenterUrl;
    }

    public void setFileCenterUrl(String fileCenterUrl) {
        this.fileCenterUrl = fileCenterUrl;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSnapped() {
        return snapped;
    }

    public void setSnapped(boolean snapped) {
        this.snapped = snapped;
    }

    public String getSnapUri() {
        return snapUri;
    }

    public void setSnapUri(String snapUri) {
        this.snapUri = snapUri;
    }

    public String getSnap640Url() {
        return snap640Url;
    }

    public void setSnap640Url(String snap640Url) {
        this.snap640Url = snap640Url;
    }

    public String getSnap120Url() {
        return snap120Url;
    }

    public void setSnap120Url(String snap120Url) {
        this.snap120Url = snap120Url;
    }
}
