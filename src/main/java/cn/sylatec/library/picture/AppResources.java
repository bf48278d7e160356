/*
 * Int constants grouped by kind into the nested classes Drawables, Ids, Layouts, Strings and
 * Integers, and read by field name. Most fields have inline initializers, so they are compile-time
 * constants that the Java compiler copies into each class that reads them. A smaller set is
 * declared blank and assigned in each nested class's static block, so those are ordinary final
 * fields read at runtime. Within each nested class the values rise in declaration order, with
 * gaps.
 */
package cn.sylatec.library.picture;

/**
 * Holds only static nested classes and no instance members, so no instance is ever needed.
 */
public final class AppResources {
    /**
     * Values rise with gaps: from abc_vector_test at 2131230808 to dxy_gallery_checkbox_selector
     * at 2131230988 is a jump of 180. No field should be computed from a neighbour by adding an
     * offset.
     */
    public static final class Drawables {
        /**
         * Fields with inline values like this are constant variables. Readers get the number
         * embedded at compile time, reading them does not initialize Drawables, and they can serve
         * as switch case labels. Changing one means recompiling every class that reads it.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public static final int abc_action_bar_item_background_material = 2131230727;
        public static final int abc_btn_borderless_material = 2131230728;
        public static final int abc_btn_check_material = 2131230729;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public static final int abc_btn_colored_material = 2131230732;
        public static final int abc_btn_default_mtrl_shape = 2131230733;
        public static final int abc_btn_radio_material = 2131230734;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public static final int abc_cab_background_internal_bg = 2131230739;
        public static final int abc_cab_background_top_material = 2131230740;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
        public static final int abc_control_background_material = 2131230742;
        public static final int abc_dialog_material_background = 2131230743;
        public static final int abc_edit_text_material = 2131230744;
        public static final int abc_ic_ab_back_material = 2131230745;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public static final int abc_ic_clear_material = 2131230747;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public static final int abc_ic_go_search_api_material = 2131230749;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public static final int abc_ic_menu_overflow_material = 2131230752;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public static final int abc_ic_search_api_material = 2131230756;
        public static final int abc_ic_star_black_16dp = 2131230757;
        public static final int abc_ic_star_black_36dp = 2131230758;
        public static final int abc_ic_star_black_48dp = 2131230759;
        public static final int abc_ic_star_half_black_16dp = 2131230760;
        public static final int abc_ic_star_half_black_36dp = 2131230761;
        public static final int abc_ic_star_half_black_48dp = 2131230762;
        public static final int abc_ic_voice_search_api_material = 2131230763;
        public static final int abc_item_background_holo_dark = 2131230764;
        public static final int abc_item_background_holo_light = 2131230765;
        public static final int abc_list_divider_mtrl_alpha = 2131230766;
        public static final int abc_list_focused_holo = 2131230767;
        public static final int abc_list_longpressed_holo = 2131230768;
        public static final int abc_list_pressed_holo_dark = 2131230769;
        public static final int abc_list_pressed_holo_light = 2131230770;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230771;
        public static final int abc_list_selector_background_transition_holo_light = 2131230772;
        public static final int abc_list_selector_disabled_holo_dark = 2131230773;
        public static final int abc_list_selector_disabled_holo_light = 2131230774;
        public static final int abc_list_selector_holo_dark = 2131230775;
        public static final int abc_list_selector_holo_light = 2131230776;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
        public static final int abc_popup_background_mtrl_mult = 2131230778;
        public static final int abc_ratingbar_indicator_material = 2131230779;
        public static final int abc_ratingbar_material = 2131230780;
        public static final int abc_ratingbar_small_material = 2131230781;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230782;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230785;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230786;
        public static final int abc_seekbar_thumb_material = 2131230787;
        public static final int abc_seekbar_tick_mark_material = 2131230788;
        public static final int abc_seekbar_track_material = 2131230789;
        public static final int abc_spinner_mtrl_am_alpha = 2131230790;
        public static final int abc_spinner_textfield_background_material = 2131230791;
        public static final int abc_switch_thumb_material = 2131230792;
        public static final int abc_switch_track_mtrl_alpha = 2131230793;
        public static final int abc_tab_indicator_material = 2131230794;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230795;
        public static final int abc_text_cursor_material = 2131230796;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230797;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230798;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230799;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230800;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230801;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230802;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230803;
        public static final int abc_textfield_default_mtrl_alpha = 2131230804;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230805;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230806;
        public static final int abc_textfield_search_material = 2131230807;
        public static final int abc_vector_test = 2131230808;
        /**
         * The first four dxy_gallery fields are inline constants with consecutive values
         * 2131230988 to 2131230991. The fifth, dxy_gallery_photo, is assigned in the static block.
         */
        public static final int dxy_gallery_checkbox_selector = 2131230988;
        public static final int dxy_gallery_icon_default = 2131230989;
        public static final int dxy_gallery_icon_selected = 2131230990;
        public static final int dxy_gallery_image_index = 2131230991;
        /**
         * Blank final, assigned only in the static block below, so it is not a constant variable.
         * Each read loads the field and first triggers initialization of Drawables, and it cannot
         * be used as a switch case label.
         */
        public static final int dxy_gallery_photo;
        public static final int ic_check_white_48dp = 2131231026;
        public static final int ic_clear_white_48dp = 2131231029;
        public static final int ic_error_outline_white_48dp = 2131231032;
        public static final int ic_info_outline_white_48dp = 2131231033;
        public static final int ic_warning_outline_white = 2131231040;
        public static final int ic_warning_white_48dp = 2131231041;
        public static final int notification_action_background = 2131231167;
        public static final int notification_bg = 2131231168;
        public static final int notification_bg_low = 2131231169;
        public static final int notification_bg_low_normal = 2131231170;
        public static final int notification_bg_low_pressed = 2131231171;
        public static final int notification_bg_normal = 2131231172;
        public static final int notification_bg_normal_pressed = 2131231173;
        public static final int notification_icon_background = 2131231174;
        public static final int notification_template_icon_bg = 2131231175;
        public static final int notification_template_icon_low_bg = 2131231176;
        public static final int notification_tile_bg = 2131231177;
        public static final int notify_panel_notification_icon_bg = 2131231178;
        public static final int sso_webview_progress_bar = 2131231349;
        public static final int toast_frame = 2131231404;
        public static final int tooltip_frame_dark = 2131231410;
        public static final int tooltip_frame_light = 2131231411;

        static {
            // Java requires each blank static final to be assigned exactly once before the static
            // initializer ends, so removing this line or adding a second assignment will not
            // compile. The value 2131230992 follows dxy_gallery_image_index at 2131230991, which
            // keeps the order ascending.
            dxy_gallery_photo = 2131230992;
        }
    }

    /**
     * Same split as Drawables: five blank fields are assigned in the static block, and the rest
     * are inline constants. Gaps occur here too, for example 2131296316 is skipped between
     * activity_chooser_view_content and add.
     */
    public static final class Ids {
        public static final int action0 = 2131296295;
        public static final int action_bar = 2131296296;
        public static final int action_bar_activity_content = 2131296297;
        public static final int action_bar_container = 2131296298;
        public static final int action_bar_root = 2131296299;
        public static final int action_bar_spinner = 2131296300;
        public static final int action_bar_subtitle = 2131296301;
        public static final int action_bar_title = 2131296302;
        public static final int action_container = 2131296303;
        public static final int action_context_bar = 2131296304;
        public static final int action_divider = 2131296305;
        public static final int action_image = 2131296306;
        public static final int action_menu_divider = 2131296307;
        public static final int action_menu_presenter = 2131296308;
        public static final int action_mode_bar = 2131296309;
        public static final int action_mode_bar_stub = 2131296310;
        public static final int action_mode_close_button = 2131296311;
        /**
         * Blank final set below to 2131296312, the one value between action_mode_close_button at
         * 2131296311 and action_text at 2131296313.
         */
        public static final int action_ok;
        public static final int action_text = 2131296313;
        public static final int actions = 2131296314;
        public static final int activity_chooser_view_content = 2131296315;
        public static final int add = 2131296317;
        public static final int alertTitle = 2131296323;
        public static final int async = 2131296336;
        public static final int blocking = 2131296346;
        public static final int bottom = 2131296347;
        public static final int buttonPanel = 2131296368;
        public static final int cancel_action = 2131296379;
        public static final int checkbox = 2131296389;
        public static final int chronometer = 2131296391;
        public static final int contentPanel = 2131296411;
        public static final int custom = 2131296418;
        public static final int customPanel = 2131296419;
        public static final int decor_content_parent = 2131296427;
        public static final int default_activity_button = 2131296428;
        public static final int edit_query = 2131296480;
        public static final int end = 2131296484;
        public static final int end_padder = 2131296485;
        public static final int expand_activities_button = 2131296497;
        public static final int expanded_menu = 2131296498;
        public static final int forever = 2131296522;
        /**
         * Blank final whose value, 2131296569, lies between forever at 2131296522 and home at
         * 2131296590.
         */
        public static final int gridGallery;
        public static final int home = 2131296590;
        public static final int icon = 2131296595;
        public static final int icon_group = 2131296600;
        public static final int image = 2131296603;
        /**
         * This and the next two blank finals take 2131296607, 2131296609 and 2131296610, which lie
         * between image at 2131296603 and info at 2131296621.
         */
        public static final int image_select_checkbox;
        public static final int imgQueue;
        public static final int img_none;
        public static final int info = 2131296621;
        public static final int italic = 2131296624;
        public static final int left = 2131296730;
        public static final int line1 = 2131296738;
        public static final int line3 = 2131296739;
        public static final int listMode = 2131296754;
        public static final int list_item = 2131296756;
        public static final int media_actions = 2131296861;
        public static final int message = 2131296863;
        public static final int multiply = 2131296867;
        public static final int none = 2131296887;
        public static final int normal = 2131296888;
        public static final int notification_background = 2131296889;
        public static final int notification_main_column = 2131296890;
        public static final int notification_main_column_container = 2131296891;
        public static final int parentPanel = 2131296906;
        public static final int progress_circular = 2131296935;
        public static final int progress_horizontal = 2131296937;
        public static final int radio = 2131296945;
        public static final int right = 2131296961;
        public static final int right_icon = 2131296963;
        public static final int right_side = 2131296964;
        public static final int root_layout = 2131297005;
        public static final int screen = 2131297043;
        public static final int scrollIndicatorDown = 2131297045;
        public static final int scrollIndicatorUp = 2131297046;
        public static final int scrollView = 2131297047;
        public static final int search_badge = 2131297052;
        public static final int search_bar = 2131297053;
        public static final int search_button = 2131297054;
        public static final int search_close_btn = 2131297056;
        public static final int search_edit_frame = 2131297060;
        public static final int search_go_btn = 2131297062;
        public static final int search_mag_icon = 2131297064;
        public static final int search_plate = 2131297067;
        public static final int search_src_text = 2131297068;
        public static final int search_voice_btn = 2131297069;
        public static final int select_dialog_listview = 2131297073;
        public static final int shortcut = 2131297081;
        public static final int spacer = 2131297101;
        public static final int split_action_bar = 2131297105;
        public static final int src_atop = 2131297108;
        public static final int src_in = 2131297109;
        public static final int src_over = 2131297110;
        public static final int start = 2131297134;
        public static final int status_bar_latest_event_content = 2131297137;
        public static final int submenuarrow = 2131297139;
        public static final int submit_area = 2131297140;
        public static final int tabMode = 2131297149;
        public static final int tag_transition_group = 2131297158;
        public static final int text = 2131297161;
        public static final int text2 = 2131297162;
        public static final int textSpacerNoButtons = 2131297178;
        public static final int textSpacerNoTitle = 2131297179;
        public static final int time = 2131297191;
        public static final int title = 2131297193;
        public static final int titleDividerNoCustom = 2131297194;
        public static final int title_template = 2131297196;
        public static final int toast_icon = 2131297197;
        public static final int toast_root = 2131297198;
        public static final int toast_text = 2131297199;
        public static final int toolbar = 2131297200;
        public static final int top = 2131297201;
        public static final int topPanel = 2131297207;
        public static final int uniform = 2131297485;
        public static final int up = 2131297486;
        public static final int wrap_content = 2131297531;

        static {
            // The five assignments are independent, so their order within the block has no effect,
            // but each field must still be assigned here exactly once.
            action_ok = 2131296312;
            gridGallery = 2131296569;
            image_select_checkbox = 2131296607;
            imgQueue = 2131296609;
            img_none = 2131296610;
        }
    }

    /**
     * Two of these fields are blank finals assigned in the static block; the rest are inline
     * constants.
     */
    public static final class Layouts {
        public static final int abc_action_bar_title_item = 2131427328;
        public static final int abc_action_bar_up_container = 2131427329;
        public static final int abc_action_menu_item_layout = 2131427330;
        public static final int abc_action_menu_layout = 2131427331;
        public static final int abc_action_mode_bar = 2131427332;
        public static final int abc_action_mode_close_item_material = 2131427333;
        public static final int abc_activity_chooser_view = 2131427334;
        public static final int abc_activity_chooser_view_list_item = 2131427335;
        public static final int abc_alert_dialog_button_bar_material = 2131427336;
        public static final int abc_alert_dialog_material = 2131427337;
        public static final int abc_alert_dialog_title_material = 2131427338;
        public static final int abc_dialog_title_material = 2131427339;
        public static final int abc_expanded_menu_layout = 2131427340;
        public static final int abc_list_menu_item_checkbox = 2131427341;
        public static final int abc_list_menu_item_icon = 2131427342;
        public static final int abc_list_menu_item_layout = 2131427343;
        public static final int abc_list_menu_item_radio = 2131427344;
        public static final int abc_popup_menu_header_item_layout = 2131427345;
        public static final int abc_popup_menu_item_layout = 2131427346;
        public static final int abc_screen_content_include = 2131427347;
        public static final int abc_screen_simple = 2131427348;
        public static final int abc_screen_simple_overlay_action_mode = 2131427349;
        public static final int abc_screen_toolbar = 2131427350;
        public static final int abc_search_dropdown_item_icons_2line = 2131427351;
        public static final int abc_search_view = 2131427352;
        public static final int abc_select_dialog_material = 2131427353;
        public static final int abc_tooltip = 2131427354;
        /**
         * Blank final set to 2131427388, which falls between abc_tooltip at 2131427354 and
         * notification_action at 2131427689 in value as well as in position.
         */
        public static final int activity_dxy_gallery_gridview;
        /**
         * Blank final set to 2131427496, above activity_dxy_gallery_gridview and below
         * notification_action.
         */
        public static final int dxy_gallery_gridview_item;
        public static final int notification_action = 2131427689;
        public static final int notification_action_tombstone = 2131427690;
        public static final int notification_media_action = 2131427691;
        public static final int notification_media_cancel_action = 2131427692;
        public static final int notification_template_big_media = 2131427693;
        public static final int notification_template_big_media_custom = 2131427694;
        public static final int notification_template_big_media_narrow = 2131427695;
        public static final int notification_template_big_media_narrow_custom = 2131427696;
        public static final int notification_template_custom_big = 2131427697;
        public static final int notification_template_icon_group = 2131427698;
        public static final int notification_template_lines_media = 2131427699;
        public static final int notification_template_media = 2131427700;
        public static final int notification_template_media_custom = 2131427701;
        public static final int notification_template_part_chronometer = 2131427702;
        public static final int notification_template_part_time = 2131427703;
        public static final int select_dialog_item_material = 2131427720;
        public static final int select_dialog_multichoice_material = 2131427721;
        public static final int select_dialog_singlechoice_material = 2131427722;
        public static final int sso_activity_toolbar_base = 2131427739;
        public static final int support_simple_spinner_dropdown_item = 2131427761;
        public static final int toast_layout = 2131427768;

        static {
            // Reads of these two fields go through Layouts initialization, unlike reads of the
            // inline fields above.
            activity_dxy_gallery_gridview = 2131427388;
            dxy_gallery_gridview_item = 2131427496;
        }
    }

    /**
     * Nine fields are blank finals assigned in the static block:
     * dxy_gallery_selected_picture_count and the eight permission fields with "message", "btn" or
     * "title" in their names. The permission_name fields are inline constants.
     */
    public static final class Strings {
        public static final int abc_action_bar_home_description = 2131623941;
        public static final int abc_action_bar_up_description = 2131623942;
        public static final int abc_action_menu_overflow_description = 2131623943;
        public static final int abc_action_mode_done = 2131623944;
        public static final int abc_activity_chooser_view_see_all = 2131623945;
        public static final int abc_activitychooserview_choose_application = 2131623946;
        public static final int abc_capital_off = 2131623947;
        public static final int abc_capital_on = 2131623948;
        public static final int abc_font_family_body_1_material = 2131623949;
        public static final int abc_font_family_body_2_material = 2131623950;
        public static final int abc_font_family_button_material = 2131623951;
        public static final int abc_font_family_caption_material = 2131623952;
        public static final int abc_font_family_display_1_material = 2131623953;
        public static final int abc_font_family_display_2_material = 2131623954;
        public static final int abc_font_family_display_3_material = 2131623955;
        public static final int abc_font_family_display_4_material = 2131623956;
        public static final int abc_font_family_headline_material = 2131623957;
        public static final int abc_font_family_menu_material = 2131623958;
        public static final int abc_font_family_subhead_material = 2131623959;
        public static final int abc_font_family_title_material = 2131623960;
        public static final int abc_search_hint = 2131623961;
        public static final int abc_searchview_description_clear = 2131623962;
        public static final int abc_searchview_description_query = 2131623963;
        public static final int abc_searchview_description_search = 2131623964;
        public static final int abc_searchview_description_submit = 2131623965;
        public static final int abc_searchview_description_voice = 2131623966;
        public static final int abc_shareactionprovider_share_with = 2131623967;
        public static final int abc_shareactionprovider_share_with_application = 2131623968;
        public static final int abc_toolbar_collapse_description = 2131623969;
        public static final int activity_dxy_gallery_title = 2131623970;
        public static final int app_name = 2131623985;
        public static final int dxy_gallery_btn_ok = 2131624155;
        /**
         * Blank final set to 2131624156, one above dxy_gallery_btn_ok at 2131624155.
         */
        public static final int dxy_gallery_selected_picture_count;
        /**
         * This run of six blank finals takes the consecutive values 2131624368 to 2131624373,
         * ending one below permission_name_calendar at 2131624374.
         */
        public static final int permission_btn_denied;
        public static final int permission_btn_grant;
        public static final int permission_message_has_denied_camera;
        public static final int permission_message_has_denied_sdcard;
        public static final int permission_message_need_camera;
        public static final int permission_message_need_sdcard;
        public static final int permission_name_calendar = 2131624374;
        public static final int permission_name_camera = 2131624375;
        public static final int permission_name_contacts = 2131624376;
        public static final int permission_name_location = 2131624377;
        public static final int permission_name_microphone = 2131624378;
        public static final int permission_name_phone = 2131624379;
        public static final int permission_name_sensors = 2131624380;
        public static final int permission_name_sms = 2131624381;
        public static final int permission_name_storage = 2131624382;
        /**
         * These two blank finals take 2131624383 and 2131624384, right after
         * permission_name_storage at 2131624382.
         */
        public static final int permission_title_need_camera;
        public static final int permission_title_need_sdcard;
        public static final int search_menu_title = 2131624459;
        public static final int status_bar_notification_info_overflow = 2131624628;
        public static final int toast_message = 2131624791;

        static {
            // These nine fields are not constant variables, so a class that reads them picks up
            // changed values without being recompiled, unlike the inline fields in this class.
            dxy_gallery_selected_picture_count = 2131624156;
            permission_btn_denied = 2131624368;
            permission_btn_grant = 2131624369;
            permission_message_has_denied_camera = 2131624370;
            permission_message_has_denied_sdcard = 2131624371;
            permission_message_need_camera = 2131624372;
            permission_message_need_sdcard = 2131624373;
            permission_title_need_camera = 2131624383;
            permission_title_need_sdcard = 2131624384;
        }
    }

    /**
     * The only field is a blank final, so this class holds no compile-time constants, and any read
     * of dxy_gallery_ok initializes Integers first.
     */
    public static final class Integers {
        public static final int dxy_gallery_ok;

        static {
            // Without this assignment the blank final field would not compile.
            dxy_gallery_ok = 2131492864;
        }
    }
}
