/*
 * Response wrapper whose single message field carries the NewsDetail payload.
 */
package cn.sylatec.medicinehelper.model;

public class NewsDetailResponse {
    public NewsDetail message;
}
