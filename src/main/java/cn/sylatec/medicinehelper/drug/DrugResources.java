/*
 * Constant holder that groups the drug module's resource ids by resource type in nested classes,
 * each field copying the R field of the same name from this package. Some names appear in more
 * than one nested class, and those copies hold the same id because they read the same R field. The
 * outer class only holds the nested classes and cannot be instantiated.
 */
package cn.sylatec.medicinehelper.drug;

/**
 * Resource ids of the drug part by kind; each equals the generated R field of the same name.
 */
public final class DrugResources {

    /**
     * Private so no instance can be made; the class exists only for its nested constants.
     */
    private DrugResources() {
    }

    /**
     * Animation ids; each field takes the value of R.anim under the same name.
     */
    public static final class Anim {
        public static final int push_down_in = R.anim.push_down_in;
        public static final int push_down_out = R.anim.push_down_out;
        public static final int push_up_out = R.anim.push_up_out;
    }

    /**
     * Drawable ids. icon_more also appears in Drawable2, and both read R.drawable.icon_more, so
     * they are equal.
     */
    public static final class Drawable {
        public static final int icon_120 = R.drawable.icon_120;
        public static final int icon_more = R.drawable.icon_more;
        public static final int keyclose = R.drawable.keyclose;
        public static final int keynext = R.drawable.keynext;
    }

    /**
     * A second group of drawable ids, read from R.drawable like Drawable and the lower-case
     * drawable class; which class a caller uses does not change the id it gets.
     */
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
        /**
         * The disease_ fields run on to disease_vertebration; each copies the R.drawable field
         * with its own name.
         */
        public static final int disease_blood = R.drawable.disease_blood;
        public static final int disease_bone = R.drawable.disease_bone;
        public static final int disease_breath = R.drawable.disease_breath;
        public static final int disease_child = R.drawable.disease_child;
        public static final int disease_eye = R.drawable.disease_eye;
        public static final int disease_heart = R.drawable.disease_heart;
        public static final int disease_incretion = R.drawable.disease_incretion;
        public static final int disease_infection = R.drawable.disease_infection;
        public static final int disease_man = R.drawable.disease_man;
        public static final int disease_mental = R.drawable.disease_mental;
        public static final int disease_metabolize = R.drawable.disease_metabolize;
        public static final int disease_mouth = R.drawable.disease_mouth;
        public static final int disease_nose = R.drawable.disease_nose;
        public static final int disease_pregnant = R.drawable.disease_pregnant;
        public static final int disease_sexy = R.drawable.disease_sexy;
        public static final int disease_skin = R.drawable.disease_skin;
        public static final int disease_stomach = R.drawable.disease_stomach;
        public static final int disease_tumour = R.drawable.disease_tumour;
        public static final int disease_urinary = R.drawable.disease_urinary;
        public static final int disease_vertebration = R.drawable.disease_vertebration;
        /**
         * The same id as Drawable.icon_more, since both copy one R field.
         */
        public static final int icon_more = R.drawable.icon_more;
        /**
         * caution, compatible, incompatible and uncertain are separate drawable ids, each copied
         * from its own R field.
         */
        public static final int caution = R.drawable.caution;
        public static final int compatible = R.drawable.compatible;
        public static final int incompatible = R.drawable.incompatible;
        public static final int uncertain = R.drawable.uncertain;
        public static final int icon_close_s = R.drawable.icon_close_s;
        public static final int top_info = R.drawable.top_info;
    }

    /**
     * View ids for layouts of the drug module. dividing, toolbar and tv_letter also appear in the
     * lower-case id class below, and each pair holds the same value.
     */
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
        /**
         * ll_safe_lv_1 to ll_safe_lv_5 are five separate ids, matched one to one by tv_lv_title_1
         * to tv_lv_title_5 further down.
         */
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
        /**
         * textView and webView differ from recyclerView and webview only in case, yet each names a
         * distinct R.id field, so they are not interchangeable.
         */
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
        public static final int iv_back = R.id.iv_back;
        public static final int loading = R.id.loading;
        public static final int progressbar = R.id.progressbar;
        /**
         * recyclerview here and recyclerView above are two different R fields and may hold
         * different ids.
         */
        public static final int recyclerview = R.id.recyclerview;
        public static final int rv_drug_category = R.id.rv_drug_category;
        public static final int rv_sch_history = R.id.rv_sch_history;
        public static final int sch_no_rst = R.id.sch_no_rst;
        public static final int sch_rv = R.id.sch_rv;
        public static final int search = R.id.search;
        public static final int tv_item_name = R.id.tv_item_name;
        public static final int webView = R.id.webView;
        public static final int dividing = R.id.dividing;
        public static final int iv_level = R.id.iv_level;
        public static final int level_bar_interaction = R.id.level_bar_interaction;
        public static final int level_bar_literature = R.id.level_bar_literature;
        public static final int ll_content = R.id.ll_content;
        public static final int ll_detail_layout = R.id.ll_detail_layout;
        public static final int ll_literature = R.id.ll_literature;
        public static final int py_slide_bar = R.id.py_slide_bar;
        public static final int rv_drug_interactions = R.id.rv_drug_interactions;
        public static final int rv_result = R.id.rv_result;
        public static final int tv_adverse_reactions = R.id.tv_adverse_reactions;
        public static final int tv_drug_cate_name = R.id.tv_drug_cate_name;
        public static final int tv_interaction_title = R.id.tv_interaction_title;
        public static final int tv_letter = R.id.tv_letter;
        public static final int tv_literature_label = R.id.tv_literature_label;
        public static final int tv_literature_level = R.id.tv_literature_level;
        public static final int tv_maybe_mechanism = R.id.tv_maybe_mechanism;
        public static final int tv_mechanism = R.id.tv_mechanism;
        public static final int tv_mechanism_label = R.id.tv_mechanism_label;
        public static final int tv_reaction = R.id.tv_reaction;
        public static final int tv_reaction_title = R.id.tv_reaction_title;
        public static final int tv_reactions_label = R.id.tv_reactions_label;
        public static final int tv_selected_py = R.id.tv_selected_py;
        public static final int tv_serious_level = R.id.tv_serious_level;
        public static final int tv_treatment = R.id.tv_treatment;
        public static final int tv_treatment_label = R.id.tv_treatment_label;
        /**
         * The calculate_input_select_ ids cover a label, a group and four numbered buttons, each a
         * separate field.
         */
        public static final int calculate_input_select_label = R.id.calculate_input_select_label;
        public static final int calculate_input_select_radiobt1 = R.id.calculate_input_select_radiobt1;
        public static final int calculate_input_select_radiobt2 = R.id.calculate_input_select_radiobt2;
        public static final int calculate_input_select_radiobt3 = R.id.calculate_input_select_radiobt3;
        public static final int calculate_input_select_radiobt4 = R.id.calculate_input_select_radiobt4;
        public static final int calculate_input_select_radiogroup = R.id.calculate_input_select_radiogroup;
        public static final int cl_root = R.id.cl_root;
        public static final int et_cal_input_value = R.id.et_cal_input_value;
        public static final int homeSwipeContentLayout = R.id.homeSwipeContentLayout;
        public static final int limit = R.id.limit;
        public static final int rl_goto_buy = R.id.rl_goto_buy;
        public static final int tv_cal_label = R.id.tv_cal_label;
        public static final int tv_cal_unit = R.id.tv_cal_unit;
        /**
         * webview is distinct from webView above; the field chosen must match the id used in the
         * layout being searched.
         */
        public static final int webview = R.id.webview;
        public static final int content = R.id.content;
        public static final int iv_lock = R.id.iv_lock;
        public static final int pv_liver_pic = R.id.pv_liver_pic;
        public static final int rl_history = R.id.rl_history;
        public static final int rl_result = R.id.rl_result;
    }

    /**
     * Layout ids. Three more layout ids sit in the lower-case layout class below, and no name
     * appears in both.
     */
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
        public static final int activity_dis_dtl = R.layout.activity_dis_dtl;
        public static final int activity_search_guide = R.layout.activity_search_guide;
        public static final int fragment_cure_plan = R.layout.fragment_cure_plan;
        public static final int fragment_dis_category = R.layout.fragment_dis_category;
        public static final int fragment_disease_list = R.layout.fragment_disease_list;
        public static final int layout_simple_list_item = R.layout.layout_simple_list_item;
        public static final int toolbar_search_style = R.layout.toolbar_search_style;
        public static final int activity_drug_interaction = R.layout.activity_drug_interaction;
        public static final int activity_drug_interaction_common_problem = R.layout.activity_drug_interaction_common_problem;
        public static final int activity_drug_interaction_result_detail = R.layout.activity_drug_interaction_result_detail;
        public static final int fragment_drug_compatibility_list = R.layout.fragment_drug_compatibility_list;
        public static final int item_drug_compatibility = R.layout.item_drug_compatibility;
        public static final int layout_drg_interact_parent_item = R.layout.layout_drg_interact_parent_item;
        public static final int fragment_calculate_web = R.layout.fragment_calculate_web;
        public static final int layout_cal_input_item = R.layout.layout_cal_input_item;
        public static final int layout_cal_select_item = R.layout.layout_cal_select_item;
        /**
         * simple_loading_webview_layout is copied from R.layout like every other entry here.
         */
        public static final int simple_loading_webview_layout = R.layout.simple_loading_webview_layout;
        public static final int activity_infection_drug_liver_pic = R.layout.activity_infection_drug_liver_pic;
        public static final int activity_medical_exam_search = R.layout.activity_medical_exam_search;
        public static final int fragment_medical_exam_category_list = R.layout.fragment_medical_exam_category_list;
        public static final int item_medical_exam = R.layout.item_medical_exam;
        public static final int activity_utd_outline = R.layout.activity_utd_outline;
    }

    /**
     * Colour resource ids, not colour values; they need resolving, for example with
     * ContextCompat.getColor, before use as a colour.
     */
    public static final class ResColor {
        public static final int color_999999 = R.color.color_999999;
        public static final int white = R.color.white;
        public static final int color_333333 = R.color.color_333333;
        public static final int color_58cc79 = R.color.color_58cc79;
        public static final int color_fc7075 = R.color.color_fc7075;
    }

    /**
     * String ids, named string in lower case; Strings below is a separate class with other string
     * ids, and no name appears in both.
     */
    public static final class string {
        /**
         * A, B, C, D and X are five single-letter string ids, each read from the R.string field of
         * the same name.
         */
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
        public static final int lack_information = R.string.lack_information;
        public static final int interaction_and_literature_level_solution = R.string.interaction_and_literature_level_solution;
        public static final int menu_drug_interaction = R.string.menu_drug_interaction;
        public static final int tab_interaction = R.string.tab_interaction;
        public static final int cal_instruction = R.string.cal_instruction;
        public static final int more_calculate = R.string.more_calculate;
        public static final int img_need_network = R.string.img_need_network;
        public static final int share_infection_url = R.string.share_infection_url;
        public static final int market_dxy_dxyer = R.string.market_dxy_dxyer;
    }

    /**
     * A second group of R.string ids.
     */
    public static final class Strings {
        public static final int pregnancy_drug_safe_level = R.string.pregnancy_drug_safe_level;
        public static final int pregnancy_safety_a_text = R.string.pregnancy_safety_a_text;
        public static final int pregnancy_safety_b_text = R.string.pregnancy_safety_b_text;
        public static final int pregnancy_safety_c_text = R.string.pregnancy_safety_c_text;
        public static final int pregnancy_safety_d_text = R.string.pregnancy_safety_d_text;
        public static final int pregnancy_safety_x_text = R.string.pregnancy_safety_x_text;
        public static final int price = R.string.price;
    }

    /**
     * Ids of array resources; they are resolved through the Resources array getters, not
     * getString.
     */
    public static final class Array {
        public static final int drug_interaction_levels = R.array.drug_interaction_levels;
        public static final int drug_interaction_literature_levels = R.array.drug_interaction_literature_levels;
    }

    /**
     * Drawable ids in a lower-case class, distinct from Drawable and Drawable2 but read from the
     * same R.drawable.
     */
    public static final class drawable {
        public static final int shape_round_blue_radius_4 = R.drawable.shape_round_blue_radius_4;
        public static final int shape_round_green_radius_4 = R.drawable.shape_round_green_radius_4;
        public static final int shape_round_red_radius_4 = R.drawable.shape_round_red_radius_4;
        public static final int shape_round_yellow_radius_4 = R.drawable.shape_round_yellow_radius_4;
    }

    /**
     * View ids in a lower-case class; dividing, toolbar and tv_letter repeat names from Id and
     * equal those fields.
     */
    public static final class id {
        public static final int dividing = R.id.dividing;
        public static final int pySortView = R.id.pySortView;
        public static final int tablayout = R.id.tablayout;
        public static final int toolbar = R.id.toolbar;
        public static final int tv_drugs = R.id.tv_drugs;
        public static final int tv_letter = R.id.tv_letter;
        public static final int viewpager = R.id.viewpager;
    }

    /**
     * Layout ids in a lower-case class, none of which appear in Layout.
     */
    public static final class layout {
        public static final int activity_drug_interaction_result = R.layout.activity_drug_interaction_result;
        public static final int fragment_interaction_list = R.layout.fragment_interaction_list;
        public static final int list_interaction_drugs_item = R.layout.list_interaction_drugs_item;
    }

    /**
     * Ids of XML resources, read from R.xml.
     */
    public static final class Xml {
        public static final int number_keyboard = R.xml.number_keyboard;
        public static final int number_unit_keyboard = R.xml.number_unit_keyboard;
    }
}
