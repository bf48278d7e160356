package cn.sylatec.medicinehelper.drug;

/**
 * Resource ids of the drug part by kind; each equals the generated R field of the same name.
 */
public final class DrugResources {

    private DrugResources() {
    }

    public static final class Anim {
        public static final int push_down_in = R.anim.push_down_in;
        public static final int push_down_out = R.anim.push_down_out;
        public static final int push_up_out = R.anim.push_up_out;
    }

    public static final class Drawable {
        public static final int icon_120 = R.drawable.icon_120;
        public static final int icon_more = R.drawable.icon_more;
    }

    public static final class Drawable2 {
        public static final int arrow_over = R.drawable.arrow_over;
        public static final int arrow_up = R.drawable.arrow_up;
        public static final int drug_chinese_gray = R.drawable.drug_chinese_gray;
        public static final int drug_western_gray = R.drawable.drug_western_gray;
        public static final int search_composition = R.drawable.search_composition;
        public static final int search_disease = R.drawable.search_disease;
        public static final int search_pills = R.drawable.search_pills;
        public static final int search_sort = R.drawable.search_sort;
        public static final int search_uptodate = R.drawable.search_uptodate;
        public static final int tool_collect = R.drawable.tool_collect;
        public static final int top_close = R.drawable.top_close;
        public static final int top_collect_sel = R.drawable.top_collect_sel;
    }

    public static final class Id {
        public static final int DrugsToolbarView = R.id.DrugsToolbarView;
        public static final int bottom_toolbar = R.id.bottom_toolbar;
        public static final int btn_refresh = R.id.btn_refresh;
        public static final int divider = R.id.divider;
        public static final int divider1 = R.id.divider1;
        public static final int divider3 = R.id.divider3;
        public static final int drawer = R.id.drawer;
        public static final int drawerlayout = R.id.drawerlayout;
        public static final int fl_container = R.id.fl_container;
        public static final int iv_arrow_up = R.id.iv_arrow_up;
        public static final int iv_back_home = R.id.iv_back_home;
        public static final int iv_drug_icon = R.id.iv_drug_icon;
        public static final int iv_favor = R.id.iv_favor;
        public static final int iv_share = R.id.iv_share;
        public static final int iv_type = R.id.iv_type;
        public static final int jwv_drug_detail = R.id.jwv_drug_detail;
        public static final int ll_safe_lv_1 = R.id.ll_safe_lv_1;
        public static final int ll_safe_lv_2 = R.id.ll_safe_lv_2;
        public static final int ll_safe_lv_3 = R.id.ll_safe_lv_3;
        public static final int ll_safe_lv_4 = R.id.ll_safe_lv_4;
        public static final int ll_safe_lv_5 = R.id.ll_safe_lv_5;
        public static final int net_work_refresh = R.id.net_work_refresh;
        public static final int page_no_network = R.id.page_no_network;
        public static final int recyclerView = R.id.recyclerView;
        public static final int rl_content = R.id.rl_content;
        public static final int rv_child = R.id.rv_child;
        public static final int rv_drg_expand = R.id.rv_drg_expand;
        public static final int rv_drug = R.id.rv_drug;
        public static final int rv_drug_cate = R.id.rv_drug_cate;
        public static final int rv_parent = R.id.rv_parent;
        public static final int srl_sub_drug_cate = R.id.srl_sub_drug_cate;
        public static final int textView = R.id.textView;
        public static final int toolbar = R.id.toolbar;
        public static final int tv_back_home = R.id.tv_back_home;
        public static final int tv_company = R.id.tv_company;
        public static final int tv_dis_guide = R.id.tv_dis_guide;
        public static final int tv_dis_info = R.id.tv_dis_info;
        public static final int tv_dosage = R.id.tv_dosage;
        public static final int tv_drug_name = R.id.tv_drug_name;
        public static final int tv_drug_producer = R.id.tv_drug_producer;
        public static final int tv_favor = R.id.tv_favor;
        public static final int tv_lv_title_1 = R.id.tv_lv_title_1;
        public static final int tv_lv_title_2 = R.id.tv_lv_title_2;
        public static final int tv_lv_title_3 = R.id.tv_lv_title_3;
        public static final int tv_lv_title_4 = R.id.tv_lv_title_4;
        public static final int tv_lv_title_5 = R.id.tv_lv_title_5;
        public static final int tv_more = R.id.tv_more;
        public static final int tv_name = R.id.tv_name;
        public static final int tv_net = R.id.tv_net;
        public static final int tv_price = R.id.tv_price;
        public static final int tv_share = R.id.tv_share;
        public static final int tv_shop = R.id.tv_shop;
        public static final int tv_simple_hint = R.id.tv_simple_hint;
        public static final int tv_standard = R.id.tv_standard;
        public static final int tv_title = R.id.tv_title;
        public static final int tv_type = R.id.tv_type;
        public static final int underline = R.id.underline;
        public static final int view_click = R.id.view_click;
        public static final int web_load_progress = R.id.web_load_progress;
        public static final int content = R.id.content;
        public static final int iv_back = R.id.iv_back;
        public static final int iv_lock = R.id.iv_lock;
        public static final int pv_liver_pic = R.id.pv_liver_pic;
        public static final int recyclerview = R.id.recyclerview;
        public static final int rl_history = R.id.rl_history;
        public static final int rl_result = R.id.rl_result;
        public static final int search = R.id.search;
        public static final int webview = R.id.webview;
    }

    public static final class Layout {
        public static final int activity_detail_drug = R.layout.activity_detail_drug;
        public static final int activity_drg_price_detail = R.layout.activity_drg_price_detail;
        public static final int activity_fda_safety = R.layout.activity_fda_safety;
        public static final int divider_ebebeb_0_5 = R.layout.divider_ebebeb_0_5;
        public static final int fragment_drug_component_list = R.layout.fragment_drug_component_list;
        public static final int fragment_sub_drug_cate = R.layout.fragment_sub_drug_cate;
        public static final int fragment_xpd_drug_category = R.layout.fragment_xpd_drug_category;
        public static final int item_main_search_1 = R.layout.item_main_search_1;
        public static final int item_main_search_2 = R.layout.item_main_search_2;
        public static final int item_main_search_3 = R.layout.item_main_search_3;
        public static final int item_main_search_disease_header = R.layout.item_main_search_disease_header;
        public static final int layout_drg_price_standard_item = R.layout.layout_drg_price_standard_item;
        public static final int layout_drug_list_item = R.layout.layout_drug_list_item;
        public static final int layout_one_line_text_with_icon = R.layout.layout_one_line_text_with_icon;
        public static final int layout_option_calculate = R.layout.layout_option_calculate;
        public static final int layout_recyclerview = R.layout.layout_recyclerview;
        public static final int layout_simple_item = R.layout.layout_simple_item;
        public static final int activity_infection_drug_liver_pic = R.layout.activity_infection_drug_liver_pic;
        public static final int activity_medical_exam_search = R.layout.activity_medical_exam_search;
        public static final int fragment_medical_exam_category_list = R.layout.fragment_medical_exam_category_list;
        public static final int item_medical_exam = R.layout.item_medical_exam;
        public static final int toolbar_search_style = R.layout.toolbar_search_style;
        public static final int activity_utd_outline = R.layout.activity_utd_outline;
    }

    public static final class ResColor {
        public static final int color_999999 = R.color.color_999999;
        public static final int white = R.color.white;
        public static final int color_333333 = R.color.color_333333;
    }

    public static final class string {
        public static final int A = R.string.A;
        public static final int B = R.string.B;
        public static final int C = R.string.C;
        public static final int D = R.string.D;
        public static final int X = R.string.X;
        public static final int app_name = R.string.app_name;
        public static final int app_site_url = R.string.app_site_url;
        public static final int drug_image = R.string.drug_image;
        public static final int drugs_app_icon = R.string.drugs_app_icon;
        public static final int share_at = R.string.share_at;
        public static final int share_drug_desc = R.string.share_drug_desc;
        public static final int share_drug_url = R.string.share_drug_url;
        public static final int str_drug_data_need_network = R.string.str_drug_data_need_network;
        public static final int str_subscribe = R.string.str_subscribe;
        public static final int str_unsubscribe = R.string.str_unsubscribe;
        public static final int tab_drug_category = R.string.tab_drug_category;
        public static final int img_need_network = R.string.img_need_network;
        public static final int share_infection_url = R.string.share_infection_url;
        public static final int market_dxy_dxyer = R.string.market_dxy_dxyer;
    }

    public static final class Strings {
        public static final int pregnancy_drug_safe_level = R.string.pregnancy_drug_safe_level;
        public static final int pregnancy_safety_a_text = R.string.pregnancy_safety_a_text;
        public static final int pregnancy_safety_b_text = R.string.pregnancy_safety_b_text;
        public static final int pregnancy_safety_c_text = R.string.pregnancy_safety_c_text;
        public static final int pregnancy_safety_d_text = R.string.pregnancy_safety_d_text;
        public static final int pregnancy_safety_x_text = R.string.pregnancy_safety_x_text;
        public static final int price = R.string.price;
    }
}
