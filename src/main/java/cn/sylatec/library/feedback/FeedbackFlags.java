/*
 * Holds two global feedback switches. Both start false, and each method only turns one of them on.
 */
package cn.sylatec.library.feedback;

public class FeedbackFlags {
    public static boolean autoWelcomeEnabled;

    public static boolean autoReplyEnabled;

    /**
     * Sets only autoWelcomeEnabled. Nothing here sets a flag back to false.
     */
    public static void initFlags() {
        autoWelcomeEnabled = true;
    }

    public static void applyFlags() {
        autoReplyEnabled = true;
    }
}
