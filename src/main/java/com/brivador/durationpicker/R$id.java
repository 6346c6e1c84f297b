package com.brivador.durationpicker;

/**
 * View ids. 2131755009 is 0x7F100001: package 0x7F, type 0x10, entry 1. Every id in this class
 * shares the 0x7F10 prefix.
 */
public final class R$id {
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
    /**
     * Like the other blank finals here, this is set only in the static block, so it is not a
     * compile-time constant. It can be compared at run time but cannot be a switch case label.
     */
    public static final int delete;
    public static final int disableHome = 2131755030;
    public static final int divider;
    public static final int edit_query = 2131755103;
    public static final int end = 2131755025;
    public static final int end_padder = 2131755195;
    public static final int expand_activities_button = 2131755076;
    public static final int expanded_menu = 2131755092;
    public static final int first;
    public static final int fourth;
    public static final int home = 2131755013;
    public static final int homeAsUp = 2131755031;
    /**
     * The time fields run in display order: hours_ones 208, hours_label 209, minutes_tens 210,
     * minutes_ones 211, minutes_label 212, seconds 213, seconds_label 214, then timer_setup 215.
     */
    public static final int hours_label = 2131755217;
    public static final int hours_ones;
    public static final int icon = 2131755080;
    public static final int ifRoom = 2131755066;
    public static final int image = 2131755077;
    public static final int info = 2131755194;
    public static final int key_left;
    public static final int key_middle;
    public static final int key_right;
    public static final int line1 = 2131755188;
    public static final int line3 = 2131755192;
    public static final int listMode = 2131755027;
    public static final int list_item = 2131755079;
    public static final int media_actions = 2131755186;
    public static final int middle = 2131755061;
    public static final int minutes_label = 2131755220;
    public static final int minutes_ones;
    public static final int minutes_tens;
    public static final int multiply = 2131755050;
    public static final int never = 2131755067;
    public static final int none = 2131755032;
    public static final int normal = 2131755028;
    public static final int numbers_key;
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
    public static final int second;
    public static final int seconds;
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
    public static final int third;
    public static final int time = 2131755189;
    public static final int timer_setup = 2131755223;
    public static final int timer_time_display = 2131755215;
    public static final int timer_time_text;
    public static final int title = 2131755081;
    public static final int title_template = 2131755084;
    public static final int topPanel = 2131755083;
    public static final int up = 2131755022;
    public static final int useLogo = 2131755036;
    public static final int withText = 2131755068;
    public static final int wrap_content = 2131755071;

    static {
        // These ids are consecutive: key_left to key_right at 197 to 199, timer_time_text 200,
        // delete 201, divider 202, first to fourth at 203 to 206. timer_time_display follows at
        // 207 and hours_ones at 208.
        delete = 2131755209;
        divider = 2131755210;
        first = 2131755211;
        fourth = 2131755214;
        hours_ones = 2131755216;
        key_left = 2131755205;
        key_middle = 2131755206;
        key_right = 2131755207;
        minutes_ones = 2131755219;
        minutes_tens = 2131755218;
        // This is the exception in the block: entry 7, far below the rest, beside home at entry 5.
        numbers_key = 2131755015;
        second = 2131755212;
        seconds = 2131755221;
        third = 2131755213;
        timer_time_text = 2131755208;
    }
}
