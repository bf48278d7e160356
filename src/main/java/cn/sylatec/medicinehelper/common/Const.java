package cn.sylatec.medicinehelper.common;

/**
 * Constants shared by the app's requests.
 */
public class Const {
    /** The account name the news tag lookup (tag/tagname) is asked under. */
    public static final String CHANNEL = "drugs";
}
