/*
 * Mirrors generated R resource ids under nested classes grouped by resource kind, so callers reach
 * each id as R2.<Kind>.<name>. Every field is a static final int set from the R field of the same
 * name when its nested class is first initialized. Some kinds appear under more than one class
 * name: Id and id, Layout and layout, String and string, Drawable, Drawable2 and drawable, Color2
 * and color. A few names repeat across such pairs, and each copy reads the same R field.
 */
package cn.sylatec.medicinehelper.user;

/**
 * ButterKnife-style R2 wrapper of the user part: resource ids by kind; each equals the generated R field
 * of the same name (capitalised and lower-case nested classes as the callers name them).
 */
public final class R2 {

    /**
     * R2 itself cannot be instantiated; only its static nested classes carry the ids.
     */
    private R2() {
    }

    /**
     * View ids from R.id. Entries run in character-code order, which is why the capitalised
     * GuideItemView comes before the lower-case names.
     */
    public static final class Id {
        /**
         * Each nested class initializes separately on first use, so reading one Id field runs all
         * of Id's initializers but none of Layout's.
         */
        public static final int GuideItemView = R.id.GuideItemView;
        public static final int blankForClose = R.id.blankForClose;
        public static final int divider = R.id.divider;
        public static final int empty_view = R.id.empty_view;
        public static final int fl_content = R.id.fl_content;
        public static final int framelayout = R.id.framelayout;
        public static final int holder = R.id.holder;
        public static final int itemLayout = R.id.itemLayout;
        public static final int iv_avatar = R.id.iv_avatar;
        public static final int iv_back = R.id.iv_back;
        public static final int iv_close = R.id.iv_close;
        public static final int iv_expired = R.id.iv_expired;
        public static final int iv_favor_stuff_empty = R.id.iv_favor_stuff_empty;
        public static final int iv_gift = R.id.iv_gift;
        public static final int iv_icon = R.id.iv_icon;
        public static final int iv_mention = R.id.iv_mention;
        public static final int iv_pro = R.id.iv_pro;
        public static final int iv_recommend = R.id.iv_recommend;
        public static final int ll_cycle_dots = R.id.ll_cycle_dots;
        public static final int ll_pay = R.id.ll_pay;
        public static final int ll_pro_detail = R.id.ll_pro_detail;
        public static final int ll_protocol = R.id.ll_protocol;
        public static final int ll_root = R.id.ll_root;
        public static final int loading = R.id.loading;
        public static final int news_item = R.id.news_item;
        public static final int pager = R.id.pager;
        public static final int pro_question = R.id.pro_question;
        public static final int recyclerView = R.id.recyclerView;
        public static final int rl_cycle_dots = R.id.rl_cycle_dots;
        public static final int rv_favor_stuff = R.id.rv_favor_stuff;
        public static final int rv_load_more = R.id.rv_load_more;
        public static final int rv_msg = R.id.rv_msg;
        public static final int srl_message = R.id.srl_message;
        public static final int swipe_refresh = R.id.swipe_refresh;
        public static final int tbl = R.id.tbl;
        public static final int textApproveCode = R.id.textApproveCode;
        public static final int textButton = R.id.textButton;
        public static final int textCompany = R.id.textCompany;
        public static final int textTitle = R.id.textTitle;
        public static final int toolbar = R.id.toolbar;
        public static final int tv_auto_renew = R.id.tv_auto_renew;
        public static final int tv_auto_renew_server = R.id.tv_auto_renew_server;
        public static final int tv_cancel_auto = R.id.tv_cancel_auto;
        public static final int tv_condition = R.id.tv_condition;
        public static final int tv_confirm_pay = R.id.tv_confirm_pay;
        public static final int tv_coupon_date = R.id.tv_coupon_date;
        public static final int tv_coupon_desc = R.id.tv_coupon_desc;
        public static final int tv_date = R.id.tv_date;
        public static final int tv_discount_price = R.id.tv_discount_price;
        public static final int tv_expire_date = R.id.tv_expire_date;
        public static final int tv_fake_price = R.id.tv_fake_price;
        public static final int tv_favor_stuff_empty = R.id.tv_favor_stuff_empty;
        public static final int tv_final_price = R.id.tv_final_price;
        public static final int tv_gift_desc = R.id.tv_gift_desc;
        /**
         * The two gift-description ids use different suffix styles (_l1 here, _line2 next). Each
         * right-hand side must spell the R field exactly as generated, or the file fails to
         * compile.
         */
        public static final int tv_gift_desc_l1 = R.id.tv_gift_desc_l1;
        public static final int tv_gift_desc_line2 = R.id.tv_gift_desc_line2;
        public static final int tv_intro_content = R.id.tv_intro_content;
        public static final int tv_label = R.id.tv_label;
        public static final int tv_membership_server = R.id.tv_membership_server;
        public static final int tv_mention = R.id.tv_mention;
        public static final int tv_msg_subtitle = R.id.tv_msg_subtitle;
        public static final int tv_msg_title = R.id.tv_msg_title;
        public static final int tv_name = R.id.tv_name;
        public static final int tv_next_pay = R.id.tv_next_pay;
        public static final int tv_open_auto_renew = R.id.tv_open_auto_renew;
        public static final int tv_pay_channel = R.id.tv_pay_channel;
        public static final int tv_pay_desc = R.id.tv_pay_desc;
        public static final int tv_price = R.id.tv_price;
        /**
         * Nine numbered privilege ids, 1 through 9, each a separate R field; a tenth would need
         * its own R.id entry to exist before a line here can compile.
         */
        public static final int tv_privilege_1 = R.id.tv_privilege_1;
        public static final int tv_privilege_2 = R.id.tv_privilege_2;
        public static final int tv_privilege_3 = R.id.tv_privilege_3;
        public static final int tv_privilege_4 = R.id.tv_privilege_4;
        public static final int tv_privilege_5 = R.id.tv_privilege_5;
        public static final int tv_privilege_6 = R.id.tv_privilege_6;
        public static final int tv_privilege_7 = R.id.tv_privilege_7;
        public static final int tv_privilege_8 = R.id.tv_privilege_8;
        public static final int tv_privilege_9 = R.id.tv_privilege_9;
        public static final int tv_protocol = R.id.tv_protocol;
        public static final int tv_protocol_title = R.id.tv_protocol_title;
        public static final int tv_real_price = R.id.tv_real_price;
        public static final int tv_rmb_num = R.id.tv_rmb_num;
        public static final int tv_success_desc = R.id.tv_success_desc;
        public static final int tv_time = R.id.tv_time;
        public static final int tv_user_name = R.id.tv_user_name;
        public static final int vp_cycle = R.id.vp_cycle;
        public static final int vp_privilege = R.id.vp_privilege;
        /**
         * webview here and web_view in the lower-case id class are different names and read
         * different R.id fields.
         */
        public static final int webview = R.id.webview;
    }

    /**
     * Layout resource ids from R.layout. activity_tablayout is also listed in the lower-case
     * layout class, and both copies hold the same value.
     */
    public static final class Layout {
        public static final int activity_auto_renew = R.layout.activity_auto_renew;
        public static final int activity_content = R.layout.activity_content;
        public static final int activity_message_center = R.layout.activity_message_center;
        public static final int activity_new_pro_edition = R.layout.activity_new_pro_edition;
        public static final int activity_tablayout = R.layout.activity_tablayout;
        public static final int dialog_pro_pay = R.layout.dialog_pro_pay;
        public static final int download_favorite_list = R.layout.download_favorite_list;
        public static final int fragment_claim_instruction_task = R.layout.fragment_claim_instruction_task;
        public static final int fragment_favor_news = R.layout.fragment_favor_news;
        public static final int fragment_item_view = R.layout.fragment_item_view;
        public static final int fragment_sign_intro = R.layout.fragment_sign_intro;
        public static final int fragment_sign_success_day1 = R.layout.fragment_sign_success_day1;
        public static final int fragment_sign_success_day3 = R.layout.fragment_sign_success_day3;
        public static final int layout_drug_task_item = R.layout.layout_drug_task_item;
        public static final int layout_guide_item = R.layout.layout_guide_item;
        public static final int layout_msg_item = R.layout.layout_msg_item;
        public static final int layout_pathway_item = R.layout.layout_pathway_item;
        public static final int layout_pay_fail = R.layout.layout_pay_fail;
        /**
         * The three privilege pager layouts, unsuffixed, 1 and 2, are distinct R.layout entries.
         */
        public static final int layout_privilege_pager = R.layout.layout_privilege_pager;
        public static final int layout_privilege_pager1 = R.layout.layout_privilege_pager1;
        public static final int layout_privilege_pager2 = R.layout.layout_privilege_pager2;
        public static final int pager_no_msg = R.layout.pager_no_msg;
        public static final int pro_price_view = R.layout.pro_price_view;
        public static final int view_news_list_item = R.layout.view_news_list_item;
    }

    /**
     * Named String, this class hides java.lang.String everywhere inside R2. Any code added within
     * R2 that needs text must write java.lang.String in full. It holds R.string ids.
     */
    public static final class String {
        public static final int all_read = R.string.all_read;
        /**
         * Despite the url suffix, this field is only a string resource id; the text itself must be
         * read through a Resources or Context lookup.
         */
        public static final int auto_renew_server_url = R.string.auto_renew_server_url;
        public static final int buy_cancel = R.string.buy_cancel;
        public static final int buy_fail = R.string.buy_fail;
        public static final int buy_init_weixin_pay = R.string.buy_init_weixin_pay;
        public static final int buy_success = R.string.buy_success;
        public static final int cancel = R.string.cancel;
        public static final int confirm = R.string.confirm;
        public static final int coupon_date = R.string.coupon_date;
        public static final int delete = R.string.delete;
        public static final int download_empty_clinic = R.string.download_empty_clinic;
        public static final int download_empty_guide = R.string.download_empty_guide;
        public static final int download_title_manager = R.string.download_title_manager;
        public static final int feedback = R.string.feedback;
        public static final int guide_delete_fail = R.string.guide_delete_fail;
        public static final int guide_delete_success = R.string.guide_delete_success;
        public static final int ios_to_close_auto_renew_url = R.string.ios_to_close_auto_renew_url;
        public static final int membership_server_url = R.string.membership_server_url;
        public static final int my_msg = R.string.my_msg;
        public static final int pathway_delete_fail = R.string.pathway_delete_fail;
        public static final int pathway_delete_success = R.string.pathway_delete_success;
        public static final int pro_manage = R.string.pro_manage;
        public static final int sign_gift_desc_d1 = R.string.sign_gift_desc_d1;
        public static final int sign_gift_desc_d3 = R.string.sign_gift_desc_d3;
        public static final int sign_gift_desc_d7_l1 = R.string.sign_gift_desc_d7_l1;
        public static final int sign_gift_desc_d7_l2 = R.string.sign_gift_desc_d7_l2;
        public static final int sign_success_desc = R.string.sign_success_desc;
        public static final int whether_delete_favorite = R.string.whether_delete_favorite;
        public static final int whether_delete_guide = R.string.whether_delete_guide;
        public static final int whether_delete_pathway = R.string.whether_delete_pathway;
    }

    /**
     * Holds a single R.drawable id. The other drawable ids are split between Drawable2 and the
     * lower-case drawable class, and a caller must name the class that actually declares the
     * field.
     */
    public static final class Drawable {
        public static final int shape_round_new_msg = R.drawable.shape_round_new_msg;
    }

    /**
     * More R.drawable ids under a suffixed class name; each value still comes from R.drawable, and
     * the suffix only keeps the class apart from Drawable.
     */
    public static final class Drawable2 {
        public static final int dot_selected = R.drawable.dot_selected;
        public static final int dot_unselected = R.drawable.dot_unselected;
        public static final int grey_member = R.drawable.grey_member;
        public static final int icon_vip = R.drawable.icon_vip;
        public static final int label = R.drawable.label;
        public static final int no_content = R.drawable.no_content;
        public static final int shape_pay_fail = R.drawable.shape_pay_fail;
        public static final int tag_new = R.drawable.tag_new;
        public static final int task_gift = R.drawable.task_gift;
        public static final int task_vip = R.drawable.task_vip;
    }

    /**
     * R.color ids. colorAccent and white also appear in the lower-case color class, and both
     * copies equal the same R.color field.
     */
    public static final class Color2 {
        public static final int colorAccent = R.color.colorAccent;
        /**
         * The name is only the resource name; the value is an int id, not a colour, and needs a
         * lookup such as ContextCompat.getColor.
         */
        public static final int color_666666 = R.color.color_666666;
        public static final int color_fffaf5 = R.color.color_fffaf5;
        public static final int transparent = R.color.transparent;
        public static final int white = R.color.white;
    }

    /**
     * R.dimen ids. Like every field here they are resource ids, so a pixel size comes from a
     * Resources lookup, not from the number itself.
     */
    public static final class Dimen {
        public static final int dimen_400 = R.dimen.dimen_400;
        public static final int dimen_61 = R.dimen.dimen_61;
        public static final int dimen_78 = R.dimen.dimen_78;
    }

    /**
     * Second group of R.id view ids. loading, pager, recyclerView, tbl and toolbar also appear in
     * Id, and each pair reads the same R.id field.
     */
    public static final class id {
        public static final int fl_toolbar_mask = R.id.fl_toolbar_mask;
        public static final int iv_sort_by_hot = R.id.iv_sort_by_hot;
        public static final int iv_sort_by_time = R.id.iv_sort_by_time;
        public static final int iv_task_arrow_up = R.id.iv_task_arrow_up;
        /**
         * Equal to Id.loading, since both read R.id.loading.
         */
        public static final int loading = R.id.loading;
        public static final int mask = R.id.mask;
        public static final int myFavoriteLayout = R.id.myFavoriteLayout;
        public static final int pager = R.id.pager;
        public static final int recyclerView = R.id.recyclerView;
        public static final int rl_sort_by_hot = R.id.rl_sort_by_hot;
        public static final int rl_sort_by_time = R.id.rl_sort_by_time;
        public static final int tbl = R.id.tbl;
        public static final int toolbar = R.id.toolbar;
        public static final int tv_answer = R.id.tv_answer;
        public static final int tv_finish_rate = R.id.tv_finish_rate;
        public static final int tv_lottery = R.id.tv_lottery;
        public static final int tv_question = R.id.tv_question;
        public static final int tv_record = R.id.tv_record;
        public static final int tv_shop = R.id.tv_shop;
        public static final int tv_sign_rule = R.id.tv_sign_rule;
        public static final int tv_sort_by_hot = R.id.tv_sort_by_hot;
        public static final int tv_sort_by_time = R.id.tv_sort_by_time;
        public static final int web_view = R.id.web_view;
    }

    /**
     * Lower-case group of R.layout ids; activity_tablayout duplicates the Layout entry.
     */
    public static final class layout {
        public static final int activity_pro_related_aq = R.layout.activity_pro_related_aq;
        public static final int activity_tablayout = R.layout.activity_tablayout;
        public static final int activity_task_center = R.layout.activity_task_center;
        public static final int activity_web_view = R.layout.activity_web_view;
        public static final int item_pro_question = R.layout.item_pro_question;
        public static final int layout_pop_menu_sort = R.layout.layout_pop_menu_sort;
        public static final int layout_pro_feedback = R.layout.layout_pro_feedback;
    }

    /**
     * Lower-case R.string group; none of its names overlap String.
     */
    public static final class string {
        public static final int doc_auth = R.string.doc_auth;
        public static final int finish_rate = R.string.finish_rate;
        public static final int my_favorite = R.string.my_favorite;
        public static final int related_qa = R.string.related_qa;
        public static final int task_center = R.string.task_center;
    }

    /**
     * Lower-case R.drawable group; it shares no names with Drawable or Drawable2.
     */
    public static final class drawable {
        public static final int arrow_back = R.drawable.arrow_back;
        public static final int arrow_back_w = R.drawable.arrow_back_w;
        public static final int task_arrow_down = R.drawable.task_arrow_down;
        public static final int task_arrow_up = R.drawable.task_arrow_up;
    }

    /**
     * Lower-case R.color group; all but color_333333 duplicate Color2 entries.
     */
    public static final class color {
        public static final int colorAccent = R.color.colorAccent;
        public static final int color_333333 = R.color.color_333333;
        public static final int white = R.color.white;
    }
}
