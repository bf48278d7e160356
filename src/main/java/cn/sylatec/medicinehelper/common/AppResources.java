/*
 * Collects resource ids used by the common layer into nested classes by kind, each field copying
 * the R field of the same name. R is unqualified and not imported, so it resolves to
 * cn.sylatec.medicinehelper.common.R, not the article package's R. Names shared with
 * ArticleResources, such as tab_guide or layout_one_line_text_with_icon, are therefore read from a
 * different R class there.
 */
package cn.sylatec.medicinehelper.common;

/**
 * Resource ids of the common layer by kind; each equals the generated R field of the same name.
 */
public final class AppResources {

    /**
     * Private and empty; the class only groups static fields and is never instantiated.
     */
    private AppResources() {
    }

    /**
     * Animation ids from R.anim. Renaming either animation resource removes its R field and breaks
     * compilation here.
     */
    public static final class AnimIds {
        public static final int push_left_in = R.anim.push_left_in;
        public static final int push_left_out = R.anim.push_left_out;
    }

    /**
     * Color resource ids, not color values; each must be resolved through Resources before use as
     * a color.
     */
    public static final class ColorIds {
        public static final int black = R.color.black;
        public static final int colorAccent = R.color.colorAccent;
        public static final int color_999999 = R.color.color_999999;
        public static final int color_ebebeb = R.color.color_ebebeb;
        public static final int color_fc7075 = R.color.color_fc7075;
        public static final int transparent = R.color.transparent;
        public static final int white = R.color.white;
    }

    /**
     * Drawable ids from R.drawable, used wherever a drawable resource id is expected.
     */
    public static final class DrawableRes {
        public static final int arrow_back_w = R.drawable.arrow_back_w;
        public static final int close = R.drawable.close;
        public static final int py_sidebar_bg = R.drawable.py_sidebar_bg;
    }

    /**
     * View ids from R.id. The nested names IdRes, LayoutRes, StringRes, StyleRes and DrawableRes
     * match support annotation names, so a file that imports both must qualify one of them.
     */
    public static final class IdRes {
        public static final int baseContentLayout = R.id.baseContentLayout;
        public static final int divider = R.id.divider;
        /**
         * The field keeps the exact spelling drugSearchVIew, with two capitals, matching the R.id
         * field name; changing the case here alone would not compile.
         */
        public static final int drugSearchVIew = R.id.drugSearchVIew;
        public static final int et_input = R.id.et_input;
        public static final int fl_click_search = R.id.fl_click_search;
        public static final int fragmentContainer = R.id.fragmentContainer;
        public static final int image = R.id.image;
        public static final int iv_clear = R.id.iv_clear;
        public static final int iv_icon = R.id.iv_icon;
        public static final int loadEndText = R.id.loadEndText;
        public static final int loadFailText = R.id.loadFailText;
        public static final int loadingLayout = R.id.loadingLayout;
        public static final int title = R.id.title;
        public static final int toolbar = R.id.toolbar;
        public static final int tv_label = R.id.tv_label;
        public static final int tv_share_comment = R.id.tv_share_comment;
        public static final int tv_share_moments = R.id.tv_share_moments;
        public static final int tv_share_qq = R.id.tv_share_qq;
        public static final int tv_share_qq_zone = R.id.tv_share_qq_zone;
        public static final int tv_share_we_chat = R.id.tv_share_we_chat;
        public static final int tv_share_wei_bo = R.id.tv_share_wei_bo;
        public static final int tv_title = R.id.tv_title;
        public static final int txt_app_bad = R.id.txt_app_bad;
        public static final int txt_app_good = R.id.txt_app_good;
        public static final int txt_app_next_time = R.id.txt_app_next_time;
        public static final int viewpager = R.id.viewpager;
        public static final int webView = R.id.webView;
    }

    /**
     * Layout ids from R.layout for inflation or setContentView.
     */
    public static final class LayoutRes {
        public static final int activity_fragment_container = R.layout.activity_fragment_container;
        public static final int activity_login_transfer = R.layout.activity_login_transfer;
        public static final int activity_simple_webview = R.layout.activity_simple_webview;
        public static final int activity_view_picture = R.layout.activity_view_picture;
        public static final int dialog_app_comment = R.layout.dialog_app_comment;
        public static final int layout_adapter_foot_view = R.layout.layout_adapter_foot_view;
        public static final int layout_base_content_view = R.layout.layout_base_content_view;
        public static final int layout_history_header = R.layout.layout_history_header;
        public static final int layout_one_line_text_with_icon = R.layout.layout_one_line_text_with_icon;
        public static final int layout_share_fragment = R.layout.layout_share_fragment;
        public static final int view_news_item_layout = R.layout.view_news_item_layout;
        public static final int widget_drugs_search_view = R.layout.widget_drugs_search_view;
    }

    /**
     * String ids from R.string; the text itself is read through a Context or Resources.
     */
    public static final class StringRes {
        public static final int buy_now = R.string.buy_now;
        public static final int cancel = R.string.cancel;
        public static final int cancel_store = R.string.cancel_store;
        public static final int cancel_subscribe = R.string.cancel_subscribe;
        public static final int extend_capacity = R.string.extend_capacity;
        public static final int market_details = R.string.market_details;
        public static final int picture_page_indicator = R.string.picture_page_indicator;
        public static final int share_result_cancel = R.string.share_result_cancel;
        public static final int share_result_fail = R.string.share_result_fail;
        public static final int share_result_success = R.string.share_result_success;
        public static final int store_fail = R.string.store_fail;
        public static final int store_success = R.string.store_success;
        public static final int subscribe_success = R.string.subscribe_success;
        public static final int tab_guide = R.string.tab_guide;
        public static final int tag_exp = R.string.tag_exp;
        public static final int tag_learn = R.string.tag_learn;
        public static final int tag_qa = R.string.tag_qa;
        public static final int tag_special = R.string.tag_special;
    }

    /**
     * Style ids from R.style. Resource compilation turns dots in a style name into underscores, so
     * Theme_Aspirin_Dialog may name a style written with dots in XML.
     */
    public static final class StyleRes {
        public static final int BottomDialog = R.style.BottomDialog;
        public static final int DialogAnimation = R.style.DialogAnimation;
        public static final int Theme_Aspirin_Dialog = R.style.Theme_Aspirin_Dialog;
    }
}
