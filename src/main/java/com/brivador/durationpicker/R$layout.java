package com.brivador.durationpicker;

/**
 * Layout ids, type 0x04. 2130968576 is 0x7F040000, entry 0, the first layout in the class.
 */
public final class R$layout {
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
    /**
     * Set in the static block, so not a compile-time constant. Callers read it at run time and
     * cannot use it as a switch case label.
     */
    public static final int time_setup_view;
    public static final int timer_h_mm_ss_view = 2130968659;
    public static final int timer_setup_view = 2130968660;

    static {
        // Entry 82, filling the gap between three_keys_view at 81 and timer_h_mm_ss_view at 83.
        time_setup_view = 2130968658;
    }
}
