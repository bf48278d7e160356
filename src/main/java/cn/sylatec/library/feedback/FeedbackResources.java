package cn.sylatec.library.feedback;

/**
 * 意见反馈页用到的资源 id
 */
public final class FeedbackResources {

    public static final class layout {
        public static final int activity_feedback = R.layout.activity_feedback;
    }

    public static final class id {
        public static final int fragment_content = R.id.fragment_content;
    }
}
