package com.brivador.durationpicker;

/**
 * Android color resource ids. Each packs package, type and entry as 0xPPTTEEEE. For example,
 * 2131689564 is 0x7F0F005C: package 0x7F, type 0x0F, entry 0x5C.
 */
public final class R$color {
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
    /**
     * These four finals get their values in the static block below, so Java does not treat them as
     * constants. Other classes read them at run time instead of inlining the number, and none can
     * be a switch case label.
     */
    public static final int clock_gray;
    public static final int clock_white;
    public static final int dialog_gray;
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
    public static final int hot_pink;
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

    static {
        // Each blank final must be assigned exactly once here, or the class won't compile. The
        // values fill gaps in the sequence, e.g. clock_gray is entry 20, right after
        // button_material_light at 19.
        clock_gray = 2131689492;
        clock_white = 2131689493;
        dialog_gray = 2131689513;
        hot_pink = 2131689524;
    }
}
