package cn.sylatec.library.feedback.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 反馈会话详情：会话号及全部消息
 */
public class FeedbackDetail {

    private boolean success;
    private String message;
    private long sessionId;
    private List<DataBean> data;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public long getSessionId() { return sessionId; }
    public List<DataBean> getData() { return data; }

    /**
     * 一条消息。from：1 用户，2 客服；type（infoType，同 FeedbackResult）：1 文字，2 图片（content 为图片地址）
     */
    public static class DataBean {
        private int from;
        @SerializedName("infoType")
        private int type;
        private String content;
        private String time;

        public int getFrom() { return from; }
        public void setFrom(int from) { this.from = from; }
        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public String getTime() { return time; }
        public void setTime(String time) { this.time = time; }
    }
}
