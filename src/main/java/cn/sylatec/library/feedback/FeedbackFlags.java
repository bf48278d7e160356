package cn.sylatec.library.feedback;

/**
 * Both flags start false and can only be switched on; nothing here turns them off.
 */
public class FeedbackFlags {
    public static boolean featureEnabled;

    public static boolean optionEnabled;

    public static void enableFeature() {
        featureEnabled = true;
    }

    public static void enableOption() {
        optionEnabled = true;
    }
}
