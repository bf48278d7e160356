/*
 * Receives per-file upload events keyed by task index, plus one notice once every upload has
 * succeeded.
 */
package cn.sylatec.medicinehelper.common.network.upload;

/**
 * Callback::Upload cases
 */

public interface UploadCallback {
    void onProgress(int taskIndex, int progress);

    void onItemSuccess(int taskIndex, String absoluteUrl);

    void onItemFailure(int taskIndex, String error);

    void onAllSuccess();
}
