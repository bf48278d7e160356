package cn.sylatec.library.feedback.model;

/**
 * 新回复检查结果
 */
public class FeedbackNewReply {

    private boolean success;
    private boolean hasNewReply;

    public boolean isSuccess() { return success; }
    public boolean isHasNewReply() { return hasNewReply; }
}
