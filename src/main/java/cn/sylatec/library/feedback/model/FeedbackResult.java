package cn.sylatec.library.feedback.model;

/**
 * 提交反馈的结果：服务器保存的这条消息
 */
public class FeedbackResult {

    private boolean success;
    private String message;
    private long sessionId;
    private String content;
    private int infoType;
    private String time;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public long getSessionId() { return sessionId; }
    public String getContent() { return content; }
    public int getInfoType() { return infoType; }
    public String getTime() { return time; }
}
