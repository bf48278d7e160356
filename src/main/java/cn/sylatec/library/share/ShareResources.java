/*
 * Holds fixed int identifiers for strings, grouped in StringResources. WeChatShare passes
 * wechat_not_install and missing_parameters to Context.getString to build its error messages.
 */
package cn.sylatec.library.share;

public final class ShareResources {
  public static final class StringResources {
    /**
     * Blank final, assigned in the static block below. Unlike the initialised fields, it is not a
     * compile-time constant, so callers read it at run time instead of inlining it.
     */
    public static final int app_name;
    public static final int copy_url = 2131624078;
    public static final int dxy_share = 2131624157;
    public static final int dxy_share_cancel = 2131624158;
    public static final int dxy_share_failed = 2131624159;
    public static final int dxy_share_image_not_null = 2131624160;
    public static final int dxy_share_success = 2131624161;
    public static final int dxy_share_title_not_null = 2131624162;
    public static final int dxy_share_to = 2131624163;
    public static final int dxy_share_url_not_null = 2131624164;
    public static final int missing_parameters;
    public static final int permission_name_calendar = 2131624374;
    public static final int permission_name_camera = 2131624375;
    public static final int permission_name_contacts = 2131624376;
    public static final int permission_name_location = 2131624377;
    public static final int permission_name_microphone = 2131624378;
    public static final int permission_name_phone = 2131624379;
    public static final int permission_name_sensors = 2131624380;
    public static final int permission_name_sms = 2131624381;
    public static final int permission_name_storage = 2131624382;
    public static final int qq = 2131624434;
    public static final int qzone = 2131624436;
    public static final int sinaweibo = 2131624489;
    public static final int status_bar_notification_info_overflow = 2131624628;
    public static final int wechat = 2131624803;
    /**
     * Used by WeChatShare as the error text when WeChat is not installed.
     */
    public static final int wechat_not_install;
    public static final int wechatmoments = 2131624810;

    static {
      // Each blank final static field must be assigned exactly once here; removing an assignment
      // breaks compilation.
      app_name = 2131623985;
      missing_parameters = 2131624305;
      wechat_not_install = 2131624808;
    }
  }
}
