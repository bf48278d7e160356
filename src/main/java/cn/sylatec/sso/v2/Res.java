/*
 * Gathers the sign-in library's resource ids into nested holder classes, one per resource type:
 * colors, drawables, view ids, layouts, menus, strings and styles. Each field copies the R field
 * of the same name and type, so code reaching an id through Res.<Group>.<name> gets the same int
 * the build assigned. Nothing here is computed. Renaming or removing a resource means changing the
 * matching line here, or the R reference stops compiling.
 */
package cn.sylatec.sso.v2;

/**
 * Resource ids of the sign-in library, grouped by type; each equals the generated R field.
 */
public final class Res {

    /**
     * Color resources. Only one color is listed, so a new color used through Res needs its own
     * line here.
     */
    public static final class ColorIds {
        /**
         * A color resource id, not an ARGB value; it has to be resolved through the Resources
         * before it can be drawn with.
         */
        public static final int sso_color = R.color.sso_color;
    }

    public static final class DrawableIds {
        /**
         * Holds a drawable id, which is meant for image setters and not for finding views.
         */
        public static final int sso_close = R.drawable.sso_close;
    }

    /**
     * View ids, listed in name order. Unlike the other groups, this holder is called IdRes, and
     * callers must use that name.
     */
    public static final class IdRes {
        public static final int account_view = R.id.account_view;
        public static final int app_icon = R.id.app_icon;
        public static final int app_version = R.id.app_version;
        public static final int bottomLayout = R.id.bottomLayout;
        public static final int btn_agree = R.id.btn_agree;
        public static final int btn_disagree = R.id.btn_disagree;
        public static final int btn_ok = R.id.btn_ok;
        public static final int clause = R.id.clause;
        public static final int container = R.id.container;
        public static final int dxy_avatar = R.id.dxy_avatar;
        public static final int dxy_date = R.id.dxy_date;
        public static final int dxy_label_view = R.id.dxy_label_view;
        public static final int dxy_name = R.id.dxy_name;
        public static final int dxy_selected = R.id.dxy_selected;
        public static final int email = R.id.email;
        public static final int error_tips = R.id.error_tips;
        public static final int extra_view = R.id.extra_view;
        public static final int fragment_container = R.id.fragment_container;
        public static final int label = R.id.label;
        public static final int main = R.id.main;
        /**
         * This is an R.id value, used to match a selected menu item. The menu resource that gets
         * inflated is MenuIds.sso_menu_reg, which is a different R.menu value.
         */
        public static final int menu_sso_login_register = R.id.menu_sso_login_register;
        public static final int next_btn = R.id.next_btn;
        public static final int password = R.id.password;
        public static final int phone = R.id.phone;
        public static final int phone_code = R.id.phone_code;
        public static final int phone_step2_next = R.id.phone_step2_next;
        public static final int phone_step3_submit = R.id.phone_step3_submit;
        /**
         * progressBar and progressBar2 are two separate ids, so each one finds its own view;
         * swapping them reaches the other bar.
         */
        public static final int progressBar = R.id.progressBar;
        public static final int progressBar2 = R.id.progressBar2;
        public static final int recyclerView = R.id.recyclerView;
        public static final int sso_dxy_look = R.id.sso_dxy_look;
        public static final int sso_login = R.id.sso_login;
        public static final int sso_login_third = R.id.sso_login_third;
        public static final int sso_login_weixin = R.id.sso_login_weixin;
        public static final int sso_notify_goto_login = R.id.sso_notify_goto_login;
        public static final int sso_notify_goto_mail = R.id.sso_notify_goto_mail;
        public static final int sso_uplink_notify_send_sms = R.id.sso_uplink_notify_send_sms;
        public static final int sso_uplink_notify_tips = R.id.sso_uplink_notify_tips;
        public static final int topLayout = R.id.topLayout;
        public static final int topTitle = R.id.topTitle;
        public static final int uplink_sms = R.id.uplink_sms;
        public static final int user_protocol_layout = R.id.user_protocol_layout;
        public static final int web_container = R.id.web_container;
        public static final int wechat = R.id.wechat;
        public static final int www = R.id.www;
    }

    /**
     * Layout resources for setContentView or inflation, in name order. The one entry named
     * sso_adapter_ rather than sso_activity_ is the row layout.
     */
    public static final class LayoutIds {
        public static final int sso_activity_about_dxy = R.layout.sso_activity_about_dxy;
        public static final int sso_activity_complete = R.layout.sso_activity_complete;
        public static final int sso_activity_doctor_phone_login = R.layout.sso_activity_doctor_phone_login;
        public static final int sso_activity_dxy_service_terms = R.layout.sso_activity_dxy_service_terms;
        public static final int sso_activity_login = R.layout.sso_activity_login;
        public static final int sso_activity_pwd = R.layout.sso_activity_pwd;
        public static final int sso_activity_pwd_email = R.layout.sso_activity_pwd_email;
        public static final int sso_activity_pwd_phone = R.layout.sso_activity_pwd_phone;
        public static final int sso_activity_pwd_reset = R.layout.sso_activity_pwd_reset;
        public static final int sso_activity_reg = R.layout.sso_activity_reg;
        public static final int sso_activity_reg_submit = R.layout.sso_activity_reg_submit;
        public static final int sso_activity_uplink_sms = R.layout.sso_activity_uplink_sms;
        public static final int sso_activity_wechat = R.layout.sso_activity_wechat;
        public static final int sso_activity_wechat_select_user = R.layout.sso_activity_wechat_select_user;
        public static final int sso_adapter_dxy_users = R.layout.sso_adapter_dxy_users;
    }

    /**
     * Menu resources. This R.menu value is what gets inflated; the ids of menu items are R.id
     * values kept under IdRes.
     */
    public static final class MenuIds {
        public static final int sso_menu_reg = R.menu.sso_menu_reg;
    }

    /**
     * String resources, in name order. Several come in variants that differ only by suffix, such
     * as the four sso_dxy_service_terms_url entries and the three sso_wx_errcode entries. Each
     * variant is its own id, so the caller chooses which one to read.
     */
    public static final class StringIds {
        public static final int app_name = R.string.app_name;
        public static final int sso_about_email_url = R.string.sso_about_email_url;
        public static final int sso_about_version = R.string.sso_about_version;
        public static final int sso_about_wechat_copy = R.string.sso_about_wechat_copy;
        public static final int sso_about_wechat_not_install = R.string.sso_about_wechat_not_install;
        public static final int sso_about_wechat_open_wechat_no = R.string.sso_about_wechat_open_wechat_no;
        public static final int sso_about_wechat_open_wechat_yes = R.string.sso_about_wechat_open_wechat_yes;
        public static final int sso_about_wechat_url = R.string.sso_about_wechat_url;
        public static final int sso_about_www_url = R.string.sso_about_www_url;
        public static final int sso_api_error_124 = R.string.sso_api_error_124;
        public static final int sso_btn_cancel = R.string.sso_btn_cancel;
        public static final int sso_btn_retry = R.string.sso_btn_retry;
        public static final int sso_dxy_phone_uplink_error_sms_app_not_found = R.string.sso_dxy_phone_uplink_error_sms_app_not_found;
        public static final int sso_dxy_privacy_dialog = R.string.sso_dxy_privacy_dialog;
        public static final int sso_dxy_privacy_more = R.string.sso_dxy_privacy_more;
        public static final int sso_dxy_service_name = R.string.sso_dxy_service_name;
        public static final int sso_dxy_service_terms_url = R.string.sso_dxy_service_terms_url;
        public static final int sso_dxy_service_terms_url_doctor = R.string.sso_dxy_service_terms_url_doctor;
        public static final int sso_dxy_service_terms_url_doctor_local = R.string.sso_dxy_service_terms_url_doctor_local;
        public static final int sso_dxy_service_terms_url_local = R.string.sso_dxy_service_terms_url_local;
        public static final int sso_error_network = R.string.sso_error_network;
        public static final int sso_msg_error_username = R.string.sso_msg_error_username;
        public static final int sso_msg_getting = R.string.sso_msg_getting;
        public static final int sso_msg_loading = R.string.sso_msg_loading;
        public static final int sso_msg_login = R.string.sso_msg_login;
        public static final int sso_msg_registering = R.string.sso_msg_registering;
        public static final int sso_msg_resetpwd = R.string.sso_msg_resetpwd;
        public static final int sso_msg_resetpwd_success = R.string.sso_msg_resetpwd_success;
        public static final int sso_msg_send_code = R.string.sso_msg_send_code;
        public static final int sso_msg_uplink = R.string.sso_msg_uplink;
        public static final int sso_oauth_bind_error = R.string.sso_oauth_bind_error;
        public static final int sso_reg_phone_tips_login = R.string.sso_reg_phone_tips_login;
        public static final int sso_reg_phone_tips_reg = R.string.sso_reg_phone_tips_reg;
        public static final int sso_title_service_terms_title = R.string.sso_title_service_terms_title;
        public static final int sso_uplink_message = R.string.sso_uplink_message;
        public static final int sso_uplink_title = R.string.sso_uplink_title;
        public static final int sso_wechat_mul_user_date = R.string.sso_wechat_mul_user_date;
        /**
         * sso_wechat_mul_user_name_1 and _2 are separate string ids, not positions in an array
         * resource.
         */
        public static final int sso_wechat_mul_user_name_1 = R.string.sso_wechat_mul_user_name_1;
        public static final int sso_wechat_mul_user_name_2 = R.string.sso_wechat_mul_user_name_2;
        public static final int sso_wx_errcode_ban = R.string.sso_wx_errcode_ban;
        public static final int sso_wx_errcode_cancel = R.string.sso_wx_errcode_cancel;
        public static final int sso_wx_errcode_deny = R.string.sso_wx_errcode_deny;
    }

    /**
     * Style resources. SSOAlertTheme is the one style id and is passed wherever a theme resource
     * id is expected.
     */
    public static final class StyleIds {
        public static final int SSOAlertTheme = R.style.SSOAlertTheme;
    }
}
