package com.brivador.durationpicker;

public final class R {
    /**
     * Android color resource ids. Each packs package, type and entry as 0xPPTTEEEE. For example,
     * 2131689564 is 0x7F0F005C: package 0x7F, type 0x0F, entry 0x5C.
     */
    public static final class color {
        public static final int abc_background_cache_hint_selector_material_dark = 2131689564;
        public static final int abc_background_cache_hint_selector_material_light = 2131689565;
        public static final int abc_color_highlight_material = 2131689566;
        /**
         * Entries are not numbered alphabetically. This is entry 0, the lowest in the class, so an id
         * can't be inferred from a name's position.
         */
        public static final int abc_input_method_navigation_guard = 2131689472;
        public static final int abc_primary_text_disable_only_material_dark = 2131689567;
        public static final int abc_primary_text_disable_only_material_light = 2131689568;
        public static final int abc_primary_text_material_dark = 2131689569;
        public static final int abc_primary_text_material_light = 2131689570;
        public static final int abc_search_url_text = 2131689571;
        public static final int abc_search_url_text_normal = 2131689473;
        public static final int abc_search_url_text_pressed = 2131689474;
        public static final int abc_search_url_text_selected = 2131689475;
        public static final int abc_secondary_text_material_dark = 2131689572;
        public static final int abc_secondary_text_material_light = 2131689573;
        public static final int accent_material_dark = 2131689477;
        public static final int accent_material_light = 2131689478;
        public static final int background_floating_material_dark = 2131689480;
        public static final int background_floating_material_light = 2131689481;
        public static final int background_material_dark = 2131689482;
        public static final int background_material_light = 2131689483;
        public static final int bright_foreground_disabled_material_dark = 2131689484;
        public static final int bright_foreground_disabled_material_light = 2131689485;
        public static final int bright_foreground_inverse_material_dark = 2131689486;
        public static final int bright_foreground_inverse_material_light = 2131689487;
        public static final int bright_foreground_material_dark = 2131689488;
        public static final int bright_foreground_material_light = 2131689489;
        public static final int button_material_dark = 2131689490;
        public static final int button_material_light = 2131689491;
        public static final int clock_gray = 2131689492;
        public static final int clock_white = 2131689493;
        public static final int dialog_gray = 2131689513;
        public static final int dim_foreground_disabled_material_dark = 2131689514;
        public static final int dim_foreground_disabled_material_light = 2131689515;
        public static final int dim_foreground_material_dark = 2131689516;
        public static final int dim_foreground_material_light = 2131689517;
        public static final int foreground_material_dark = 2131689518;
        public static final int foreground_material_light = 2131689519;
        public static final int highlighted_text_material_dark = 2131689520;
        public static final int highlighted_text_material_light = 2131689521;
        public static final int hint_foreground_material_dark = 2131689522;
        public static final int hint_foreground_material_light = 2131689523;
        public static final int hot_pink = 2131689524;
        public static final int material_blue_grey_800 = 2131689525;
        public static final int material_blue_grey_900 = 2131689526;
        public static final int material_blue_grey_950 = 2131689527;
        public static final int material_deep_teal_200 = 2131689528;
        public static final int material_deep_teal_500 = 2131689529;
        public static final int material_grey_100 = 2131689530;
        public static final int material_grey_300 = 2131689531;
        public static final int material_grey_50 = 2131689532;
        public static final int material_grey_600 = 2131689533;
        public static final int material_grey_800 = 2131689534;
        public static final int material_grey_850 = 2131689535;
        public static final int material_grey_900 = 2131689536;
        public static final int primary_dark_material_dark = 2131689546;
        public static final int primary_dark_material_light = 2131689547;
        public static final int primary_material_dark = 2131689548;
        public static final int primary_material_light = 2131689549;
        public static final int primary_text_default_material_dark = 2131689550;
        public static final int primary_text_default_material_light = 2131689551;
        public static final int primary_text_disabled_material_dark = 2131689552;
        public static final int primary_text_disabled_material_light = 2131689553;
        public static final int ripple_material_dark = 2131689554;
        public static final int ripple_material_light = 2131689555;
        public static final int secondary_text_default_material_dark = 2131689556;
        public static final int secondary_text_default_material_light = 2131689557;
        public static final int secondary_text_disabled_material_dark = 2131689558;
        public static final int secondary_text_disabled_material_light = 2131689559;
        public static final int switch_thumb_disabled_material_dark = 2131689560;
        public static final int switch_thumb_disabled_material_light = 2131689561;
        /**
         * This is entry 105, after the abc_ entries at 92 to 101, while the other switch_thumb ids sit
         * at 88 to 91. Similar names don't imply neighbouring ids.
         */
        public static final int switch_thumb_material_dark = 2131689577;
        public static final int switch_thumb_material_light = 2131689578;
        public static final int switch_thumb_normal_material_dark = 2131689562;
        public static final int switch_thumb_normal_material_light = 2131689563;
    }

    /**
     * View ids. 2131755009 is 0x7F100001: package 0x7F, type 0x10, entry 1. Every id in this class
     * shares the 0x7F10 prefix.
     */
    public static final class id {
        public static final int action0 = 2131755183;
        public static final int action_bar = 2131755101;
        public static final int action_bar_activity_content = 2131755009;
        public static final int action_bar_container = 2131755100;
        public static final int action_bar_root = 2131755096;
        public static final int action_bar_spinner = 2131755010;
        public static final int action_bar_subtitle = 2131755073;
        public static final int action_bar_title = 2131755072;
        public static final int action_context_bar = 2131755102;
        public static final int action_divider = 2131755187;
        public static final int action_menu_divider = 2131755011;
        public static final int action_menu_presenter = 2131755012;
        public static final int action_mode_bar = 2131755098;
        public static final int action_mode_bar_stub = 2131755097;
        public static final int action_mode_close_button = 2131755074;
        public static final int activity_chooser_view_content = 2131755075;
        public static final int alertTitle = 2131755085;
        public static final int always = 2131755064;
        public static final int beginning = 2131755060;
        public static final int buttonPanel = 2131755091;
        public static final int cancel_action = 2131755184;
        public static final int checkbox = 2131755093;
        public static final int chronometer = 2131755190;
        public static final int collapseActionView = 2131755065;
        public static final int contentPanel = 2131755086;
        public static final int custom = 2131755090;
        public static final int customPanel = 2131755089;
        public static final int decor_content_parent = 2131755099;
        public static final int default_activity_button = 2131755078;
        // These ids are consecutive: key_left to key_right at 197 to 199, timer_time_text 200,
        // delete 201, divider 202, first to fourth at 203 to 206. timer_time_display follows at
        // 207 and hours_ones at 208.
        public static final int delete = 2131755209;
        public static final int disableHome = 2131755030;
        public static final int divider = 2131755210;
        public static final int edit_query = 2131755103;
        public static final int end = 2131755025;
        public static final int end_padder = 2131755195;
        public static final int expand_activities_button = 2131755076;
        public static final int expanded_menu = 2131755092;
        public static final int first = 2131755211;
        public static final int fourth = 2131755214;
        public static final int home = 2131755013;
        public static final int homeAsUp = 2131755031;
        /**
         * The time fields run in display order: hours_ones 208, hours_label 209, minutes_tens 210,
         * minutes_ones 211, minutes_label 212, seconds 213, seconds_label 214, then timer_setup 215.
         */
        public static final int hours_label = 2131755217;
        public static final int hours_ones = 2131755216;
        public static final int icon = 2131755080;
        public static final int ifRoom = 2131755066;
        public static final int image = 2131755077;
        public static final int info = 2131755194;
        public static final int key_left = 2131755205;
        public static final int key_middle = 2131755206;
        public static final int key_right = 2131755207;
        public static final int line1 = 2131755188;
        public static final int line3 = 2131755192;
        public static final int listMode = 2131755027;
        public static final int list_item = 2131755079;
        public static final int media_actions = 2131755186;
        public static final int middle = 2131755061;
        public static final int minutes_label = 2131755220;
        public static final int minutes_ones = 2131755219;
        public static final int minutes_tens = 2131755218;
        public static final int multiply = 2131755050;
        public static final int never = 2131755067;
        public static final int none = 2131755032;
        public static final int normal = 2131755028;
        public static final int numbers_key = 2131755015;
        public static final int parentPanel = 2131755082;
        public static final int progress_circular = 2131755016;
        public static final int progress_horizontal = 2131755017;
        public static final int radio = 2131755095;
        public static final int screen = 2131755051;
        public static final int scrollView = 2131755087;
        public static final int search_badge = 2131755105;
        public static final int search_bar = 2131755104;
        public static final int search_button = 2131755106;
        public static final int search_close_btn = 2131755111;
        public static final int search_edit_frame = 2131755107;
        public static final int search_go_btn = 2131755113;
        public static final int search_mag_icon = 2131755108;
        public static final int search_plate = 2131755109;
        public static final int search_src_text = 2131755110;
        public static final int search_voice_btn = 2131755114;
        public static final int second = 2131755212;
        public static final int seconds = 2131755221;
        public static final int seconds_label = 2131755222;
        public static final int select_dialog_listview = 2131755115;
        public static final int shortcut = 2131755094;
        public static final int showCustom = 2131755033;
        public static final int showHome = 2131755034;
        public static final int showTitle = 2131755035;
        public static final int split_action_bar = 2131755018;
        public static final int src_atop = 2131755052;
        public static final int src_in = 2131755053;
        public static final int src_over = 2131755054;
        public static final int status_bar_latest_event_content = 2131755185;
        public static final int submit_area = 2131755112;
        public static final int tabMode = 2131755029;
        public static final int text = 2131755193;
        public static final int text2 = 2131755191;
        public static final int textSpacerNoButtons = 2131755088;
        public static final int third = 2131755213;
        public static final int time = 2131755189;
        public static final int timer_setup = 2131755223;
        public static final int timer_time_display = 2131755215;
        public static final int timer_time_text = 2131755208;
        public static final int title = 2131755081;
        public static final int title_template = 2131755084;
        public static final int topPanel = 2131755083;
        public static final int up = 2131755022;
        public static final int useLogo = 2131755036;
        public static final int withText = 2131755068;
        public static final int wrap_content = 2131755071;
    }

    /**
     * Layout ids, type 0x04. 2130968576 is 0x7F040000, entry 0, the first layout in the class.
     */
    public static final class layout {
        public static final int abc_action_bar_title_item = 2130968576;
        public static final int abc_action_bar_up_container = 2130968577;
        public static final int abc_action_bar_view_list_nav_layout = 2130968578;
        public static final int abc_action_menu_item_layout = 2130968579;
        public static final int abc_action_menu_layout = 2130968580;
        public static final int abc_action_mode_bar = 2130968581;
        public static final int abc_action_mode_close_item_material = 2130968582;
        public static final int abc_activity_chooser_view = 2130968583;
        public static final int abc_activity_chooser_view_list_item = 2130968584;
        public static final int abc_alert_dialog_material = 2130968585;
        public static final int abc_dialog_title_material = 2130968586;
        public static final int abc_expanded_menu_layout = 2130968587;
        public static final int abc_list_menu_item_checkbox = 2130968588;
        public static final int abc_list_menu_item_icon = 2130968589;
        public static final int abc_list_menu_item_layout = 2130968590;
        public static final int abc_list_menu_item_radio = 2130968591;
        public static final int abc_popup_menu_item_layout = 2130968592;
        public static final int abc_screen_content_include = 2130968593;
        public static final int abc_screen_simple = 2130968594;
        public static final int abc_screen_simple_overlay_action_mode = 2130968595;
        public static final int abc_screen_toolbar = 2130968596;
        public static final int abc_search_dropdown_item_icons_2line = 2130968597;
        public static final int abc_search_view = 2130968598;
        public static final int abc_select_dialog_material = 2130968599;
        /**
         * Numbering jumps from entry 23 to 65 here. The ids in between are not declared in this class.
         */
        public static final int notification_media_action = 2130968641;
        public static final int notification_media_cancel_action = 2130968642;
        public static final int notification_template_big_media = 2130968643;
        public static final int notification_template_big_media_narrow = 2130968644;
        public static final int notification_template_lines = 2130968645;
        public static final int notification_template_media = 2130968646;
        public static final int notification_template_part_chronometer = 2130968647;
        public static final int notification_template_part_time = 2130968648;
        public static final int select_dialog_item_material = 2130968652;
        public static final int select_dialog_multichoice_material = 2130968653;
        public static final int select_dialog_singlechoice_material = 2130968654;
        public static final int support_simple_spinner_dropdown_item = 2130968656;
        public static final int three_keys_view = 2130968657;
        // Entry 82, filling the gap between three_keys_view at 81 and timer_h_mm_ss_view at 83.
        public static final int time_setup_view = 2130968658;
        public static final int timer_h_mm_ss_view = 2130968659;
        public static final int timer_setup_view = 2130968660;
    }
}
