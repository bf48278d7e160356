/*
 * Collects resource ids used by the article screens into nested classes, one group per resource
 * kind. Each field copies the R field of the same name, so callers can use these names instead of
 * R. R is neither qualified nor imported, so it resolves to the R class of the
 * cn.sylatec.medicinehelper.article package. Some names appear in two groups here: push_up_out in
 * Anim and ArticleAnim, colorAccent in ArticleColor and Color, img_need_network in ArticleString
 * and Strings. Each such pair reads the same R field and holds the same value. Every value is a
 * resource id and must be resolved through Resources or a view lookup before use.
 */
package cn.sylatec.medicinehelper.article;

/**
 * Resource ids of the article part by kind; each equals the generated R field of the same name.
 */
public final class ArticleResources {

    /**
     * Private and empty so the holder is never instantiated; callers only read the static fields
     * of the nested classes.
     */
    private ArticleResources() {
    }

    /**
     * Animation ids from R.anim. push_up_out here and ArticleAnim.push_up_out copy the same field,
     * so either name gives the same id and a change to that animation affects both.
     */
    public static final class Anim {
        public static final int push_down_in = R.anim.push_down_in;
        public static final int push_down_out = R.anim.push_down_out;
        public static final int push_up_out = R.anim.push_up_out;
    }

    /**
     * Holds only push_up_out, equal to Anim.push_up_out because both read R.anim.push_up_out.
     */
    public static final class ArticleAnim {
        public static final int push_up_out = R.anim.push_up_out;
    }

    /**
     * Color resource ids from R.color. The names are resource names and the values are ids, not
     * color values, so they need a resource lookup before being used as colors. colorAccent also
     * appears in Color below with the same source field.
     */
    public static final class ArticleColor {
        public static final int colorAccent = R.color.colorAccent;
        public static final int color_333333 = R.color.color_333333;
        public static final int color_b3b3b3 = R.color.color_b3b3b3;
        public static final int color_fc993d = R.color.color_fc993d;
    }

    /**
     * A single dimension id. Like the colors, it is a resource id to resolve, not a size in pixels
     * or dp.
     */
    public static final class ArticleDimen {
        public static final int dimen_16 = R.dimen.dimen_16;
    }

    /**
     * Drawable ids from R.drawable. Renaming or deleting one of these drawables removes its R
     * field and stops this class from compiling, so the resources and this list must change
     * together.
     */
    public static final class ArticleDrawable {
        public static final int check_guide = R.drawable.check_guide;
        public static final int divider_ebebeb_half = R.drawable.divider_ebebeb_half;
        public static final int icon_120 = R.drawable.icon_120;
        public static final int icon_more = R.drawable.icon_more;
        public static final int solid_arrow_down = R.drawable.solid_arrow_down;
        public static final int solid_arrow_up = R.drawable.solid_arrow_up;
        public static final int tool_collect = R.drawable.tool_collect;
        public static final int top_collect_sel = R.drawable.top_collect_sel;
        public static final int top_order = R.drawable.top_order;
        public static final int top_search = R.drawable.top_search;
    }

    /**
     * View ids from R.id, kept in ASCII order, so names starting with an upper-case letter come
     * before lower-case ones and tvTag names come before tv_ names. New entries keep their place
     * in that order.
     */
    public static final class ArticleId {
        public static final int DrugsToolbarView = R.id.DrugsToolbarView;
        public static final int GuideItemView = R.id.GuideItemView;
        public static final int all_section = R.id.all_section;
        public static final int arrow_newest = R.id.arrow_newest;
        public static final int arrow_section = R.id.arrow_section;
        public static final int bottom_toolbar = R.id.bottom_toolbar;
        public static final int cl_qa_bottom_toolbar = R.id.cl_qa_bottom_toolbar;
        public static final int content_div = R.id.content_div;
        public static final int div_explanation = R.id.div_explanation;
        public static final int div_history = R.id.div_history;
        public static final int div_original = R.id.div_original;
        public static final int div_translation = R.id.div_translation;
        public static final int drawer_cat_view = R.id.drawer_cat_view;
        public static final int drawerlayout = R.id.drawerlayout;
        public static final int et_input = R.id.et_input;
        public static final int fl_content = R.id.fl_content;
        public static final int fl_guide_list = R.id.fl_guide_list;
        public static final int fl_toolbar_mask = R.id.fl_toolbar_mask;
        public static final int guideDepartmentRoot = R.id.guideDepartmentRoot;
        public static final int guide_info_magazine = R.id.guide_info_magazine;
        public static final int guide_info_summary = R.id.guide_info_summary;
        /**
         * The same name exists in ArticleString as a string; this field reads R.id and that one
         * reads R.string, so they are ids of different resources and are not interchangeable.
         */
        public static final int guide_info_title = R.id.guide_info_title;
        /**
         * Eight separate ids run from guide_item_1_1 to guide_item_4_2, two per leading number;
         * each is its own R.id field.
         */
        public static final int guide_item_1_1 = R.id.guide_item_1_1;
        public static final int guide_item_1_2 = R.id.guide_item_1_2;
        public static final int guide_item_2_1 = R.id.guide_item_2_1;
        public static final int guide_item_2_2 = R.id.guide_item_2_2;
        public static final int guide_item_3_1 = R.id.guide_item_3_1;
        public static final int guide_item_3_2 = R.id.guide_item_3_2;
        public static final int guide_item_4_1 = R.id.guide_item_4_1;
        public static final int guide_item_4_2 = R.id.guide_item_4_2;
        public static final int holder = R.id.holder;
        public static final int homeSwipeContentLayout = R.id.homeSwipeContentLayout;
        public static final int im_focus = R.id.im_focus;
        public static final int indicator_1 = R.id.indicator_1;
        public static final int indicator_2 = R.id.indicator_2;
        public static final int iv_back = R.id.iv_back;
        public static final int iv_favor_article = R.id.iv_favor_article;
        public static final int iv_favor_icon = R.id.iv_favor_icon;
        public static final int iv_share_article = R.id.iv_share_article;
        public static final int iv_sort_by_hot = R.id.iv_sort_by_hot;
        public static final int iv_sort_by_time = R.id.iv_sort_by_time;
        public static final int iv_sub = R.id.iv_sub;
        public static final int iv_topic_pic = R.id.iv_topic_pic;
        /**
         * js_web_view_1 and js_web_view_2 are two separate ids, so a lookup with one never returns
         * the view registered under the other.
         */
        public static final int js_web_view_1 = R.id.js_web_view_1;
        public static final int js_web_view_2 = R.id.js_web_view_2;
        public static final int ll_fake_input = R.id.ll_fake_input;
        public static final int ll_favor = R.id.ll_favor;
        public static final int ll_guide_explanation = R.id.ll_guide_explanation;
        public static final int ll_guide_history = R.id.ll_guide_history;
        public static final int ll_guide_original = R.id.ll_guide_original;
        public static final int ll_guide_translation = R.id.ll_guide_translation;
        public static final int ll_input = R.id.ll_input;
        public static final int mask = R.id.mask;
        public static final int net_work_refresh = R.id.net_work_refresh;
        public static final int newest = R.id.newest;
        public static final int news_item = R.id.news_item;
        public static final int optionMenu = R.id.optionMenu;
        public static final int page_no_network = R.id.page_no_network;
        public static final int progressBar = R.id.progressBar;
        public static final int rcl_view = R.id.rcl_view;
        /**
         * Differs from recyclerview on the next line only by one capital letter. They are two
         * separate R.id fields, so using the wrong one looks up a different view or none at all.
         */
        public static final int recyclerView = R.id.recyclerView;
        public static final int recyclerview = R.id.recyclerview;
        public static final int rl_more_explanation = R.id.rl_more_explanation;
        public static final int rl_more_history = R.id.rl_more_history;
        public static final int rl_more_original = R.id.rl_more_original;
        public static final int rl_more_translation = R.id.rl_more_translation;
        public static final int rl_sort_by_hot = R.id.rl_sort_by_hot;
        public static final int rl_sort_by_time = R.id.rl_sort_by_time;
        public static final int root = R.id.root;
        public static final int rv_load_more = R.id.rv_load_more;
        public static final int rv_sbj_sub_chd = R.id.rv_sbj_sub_chd;
        public static final int rv_sbj_sub_prt = R.id.rv_sbj_sub_prt;
        public static final int rv_sch_history = R.id.rv_sch_history;
        public static final int sch_rv = R.id.sch_rv;
        public static final int search = R.id.search;
        public static final int sl_content = R.id.sl_content;
        public static final int swipe_refresh = R.id.swipe_refresh;
        public static final int tab1 = R.id.tab1;
        public static final int tab2 = R.id.tab2;
        public static final int tablayout = R.id.tablayout;
        public static final int toolbar = R.id.toolbar;
        public static final int tvTagNewest = R.id.tvTagNewest;
        public static final int tvTagType = R.id.tvTagType;
        public static final int tv_clinic_tab_1 = R.id.tv_clinic_tab_1;
        public static final int tv_clinic_tab_2 = R.id.tv_clinic_tab_2;
        public static final int tv_fake_input = R.id.tv_fake_input;
        public static final int tv_guide_btn = R.id.tv_guide_btn;
        /**
         * tv_more_1 through tv_more_4 are four separate ids; their numbers form part of the name
         * and are not computed.
         */
        public static final int tv_more_1 = R.id.tv_more_1;
        public static final int tv_more_2 = R.id.tv_more_2;
        public static final int tv_more_3 = R.id.tv_more_3;
        public static final int tv_more_4 = R.id.tv_more_4;
        public static final int tv_send_comment = R.id.tv_send_comment;
        public static final int tv_sort_by_hot = R.id.tv_sort_by_hot;
        public static final int tv_sort_by_time = R.id.tv_sort_by_time;
        public static final int tv_subject_chd_name = R.id.tv_subject_chd_name;
        public static final int tv_subject_prt_name = R.id.tv_subject_prt_name;
        public static final int tv_title = R.id.tv_title;
        public static final int tv_topic_desc = R.id.tv_topic_desc;
        public static final int tv_topic_title = R.id.tv_topic_title;
        public static final int viewpager = R.id.viewpager;
        public static final int web_load_progress = R.id.web_load_progress;
        public static final int wv_article = R.id.wv_article;
    }

    /**
     * Layout ids from R.layout. layout_one_line_text_with_icon also appears in
     * AppResources.LayoutRes, but that class reads the R of the common package, so the two fields
     * are declared independently.
     */
    public static final class ArticleLayout {
        public static final int activity_answer_guide = R.layout.activity_answer_guide;
        public static final int activity_article_detail = R.layout.activity_article_detail;
        public static final int activity_clinic_detail = R.layout.activity_clinic_detail;
        public static final int activity_guide_department = R.layout.activity_guide_department;
        public static final int activity_guide_download = R.layout.activity_guide_download;
        public static final int activity_guide_info = R.layout.activity_guide_info;
        public static final int activity_guide_list = R.layout.activity_guide_list;
        public static final int activity_search_guides = R.layout.activity_search_guides;
        public static final int activity_search_news = R.layout.activity_search_news;
        public static final int activity_simple_list = R.layout.activity_simple_list;
        public static final int activity_simple_loading_list = R.layout.activity_simple_loading_list;
        public static final int activity_swipeback_guide = R.layout.activity_swipeback_guide;
        public static final int fragment_news_tab = R.layout.fragment_news_tab;
        public static final int fragment_refresh_load_more_list = R.layout.fragment_refresh_load_more_list;
        public static final int layout_guide_dep_sort = R.layout.layout_guide_dep_sort;
        public static final int layout_guide_item = R.layout.layout_guide_item;
        public static final int layout_one_line_text_with_icon = R.layout.layout_one_line_text_with_icon;
        public static final int layout_pop_menu_sort = R.layout.layout_pop_menu_sort;
        public static final int layout_special_guide_item = R.layout.layout_special_guide_item;
        public static final int layout_subject_child_item = R.layout.layout_subject_child_item;
        public static final int layout_subject_parent_item = R.layout.layout_subject_parent_item;
        public static final int layout_toolbar_guide_detail = R.layout.layout_toolbar_guide_detail;
        public static final int toolbar_search_style = R.layout.toolbar_search_style;
        public static final int view_news_list_item = R.layout.view_news_list_item;
    }

    /**
     * String ids from R.string. The text, including that of app_site_url, share_guide_url and
     * web_info_url, lives in the string resources and is read through a Context or Resources. This
     * class holds only the ids.
     */
    public static final class ArticleString {
        public static final int add_favorite_fail = R.string.add_favorite_fail;
        public static final int app_name = R.string.app_name;
        public static final int app_site_url = R.string.app_site_url;
        public static final int confirm = R.string.confirm;
        public static final int delete_favorite_fail = R.string.delete_favorite_fail;
        public static final int download_guide_fail = R.string.download_guide_fail;
        public static final int download_net_needed = R.string.download_net_needed;
        public static final int drugs_app_icon = R.string.drugs_app_icon;
        public static final int error_7 = R.string.error_7;
        public static final int guide_info_title = R.string.guide_info_title;
        public static final int img_need_network = R.string.img_need_network;
        public static final int login_expire = R.string.login_expire;
        public static final int network_unavailable = R.string.network_unavailable;
        public static final int server_error_try_later = R.string.server_error_try_later;
        public static final int share_app_content = R.string.share_app_content;
        public static final int share_app_title = R.string.share_app_title;
        public static final int share_at = R.string.share_at;
        public static final int share_drug_desc = R.string.share_drug_desc;
        public static final int share_guide_url = R.string.share_guide_url;
        public static final int str_article_detail = R.string.str_article_detail;
        public static final int str_download_pdf_err = R.string.str_download_pdf_err;
        public static final int str_guide_no_record_yet = R.string.str_guide_no_record_yet;
        public static final int str_hottest = R.string.str_hottest;
        public static final int str_newest = R.string.str_newest;
        public static final int str_purchase_vip = R.string.str_purchase_vip;
        public static final int str_read_guide = R.string.str_read_guide;
        public static final int tab_guide = R.string.tab_guide;
        public static final int title_related_guide = R.string.title_related_guide;
        public static final int web_info_url = R.string.web_info_url;
    }

    /**
     * A second color group. Its colorAccent copies the same R.color.colorAccent as
     * ArticleColor.colorAccent, while color_999999 and color_dbdbdb appear only here.
     */
    public static final class Color {
        public static final int colorAccent = R.color.colorAccent;
        public static final int color_999999 = R.color.color_999999;
        public static final int color_dbdbdb = R.color.color_dbdbdb;
    }

    /**
     * Holds only img_need_network, equal to ArticleString.img_need_network because both copy
     * R.string.img_need_network.
     */
    public static final class Strings {
        public static final int img_need_network = R.string.img_need_network;
    }
}
