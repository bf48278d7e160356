/*
 * Receives one Message2 for each upload outcome from a MultipartUploadTask.
 */
package cn.sylatec.medicinehelper.common.network.upload;

public interface MessageListener {
    void onMessage(Message2 message);
}
