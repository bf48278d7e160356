package cn.sylatec.library.feedback.callback;

import cn.sylatec.library.feedback.model.FeedbackNewReply;

/**
 * 新回复检查的结果
 */
public interface FeedbackCallback {

    void onReply(FeedbackNewReply reply);

    void onError();
}
