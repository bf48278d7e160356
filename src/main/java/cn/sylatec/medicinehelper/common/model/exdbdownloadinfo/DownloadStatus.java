/*
 * Lists download states, each carrying an integer code in status, from DEFAULT 0 up to FINISH 6.
 */
package cn.sylatec.medicinehelper.common.model.exdbdownloadinfo;

public enum DownloadStatus {
    DEFAULT(0),
    DOWNLOAD_ALL(1),
    DOWNLOADING(2),
    PAUSE(3),
    NEED_UPDATE(4),
    WAITING(5),
    FINISH(6);

    public int status;

    DownloadStatus(int st) {
        status = st;
    }


}
