/*
 * Gathers int resource ids for the app's strings, raw files and drawables into three nested
 * classes, one per resource kind, so code can hand a single number to Android's resource APIs. The
 * classes have no methods and share no state. Each field is static final, and most are initialized
 * in their declarations. app_name, the one raw id and ic_launcher are assigned in static blocks
 * instead, so they are read at run time rather than copied into the classes that use them. The
 * string ids carry the same numbers as the fields of the same name in StringIds in the messages
 * package.
 */
package com.torvonix.resources2;

/**
 Resource ids of the app's strings, raw files and drawables.
 */
@SuppressWarnings("UnusedDeclaration")
public final class ResourceIds {
    /**
     * Callers refer to a field as ResourceIds.string.name. This ResourceIds and the one in the
     * messages package share a simple name, so a class that uses both must write at least one of
     * them with its package. The abc_ entries below rise by exactly one each, from 2131689485 to
     * 2131689523.
     */
    public static final class string {
        public static final int abc_action_bar_home_description = 2131689485;
        public static final int abc_action_bar_up_description = 2131689486;
        public static final int abc_action_menu_overflow_description = 2131689487;
        public static final int abc_action_mode_done = 2131689488;
        public static final int abc_activity_chooser_view_see_all = 2131689489;
        public static final int abc_activitychooserview_choose_application = 2131689490;
        public static final int abc_capital_off = 2131689491;
        public static final int abc_capital_on = 2131689492;
        public static final int abc_font_family_body_1_material = 2131689493;
        public static final int abc_font_family_body_2_material = 2131689494;
        public static final int abc_font_family_button_material = 2131689495;
        public static final int abc_font_family_caption_material = 2131689496;
        public static final int abc_font_family_display_1_material = 2131689497;
        public static final int abc_font_family_display_2_material = 2131689498;
        public static final int abc_font_family_display_3_material = 2131689499;
        public static final int abc_font_family_display_4_material = 2131689500;
        public static final int abc_font_family_headline_material = 2131689501;
        public static final int abc_font_family_menu_material = 2131689502;
        public static final int abc_font_family_subhead_material = 2131689503;
        public static final int abc_font_family_title_material = 2131689504;
        public static final int abc_menu_alt_shortcut_label = 2131689505;
        public static final int abc_menu_ctrl_shortcut_label = 2131689506;
        public static final int abc_menu_delete_shortcut_label = 2131689507;
        public static final int abc_menu_enter_shortcut_label = 2131689508;
        public static final int abc_menu_function_shortcut_label = 2131689509;
        public static final int abc_menu_meta_shortcut_label = 2131689510;
        public static final int abc_menu_shift_shortcut_label = 2131689511;
        public static final int abc_menu_space_shortcut_label = 2131689512;
        public static final int abc_menu_sym_shortcut_label = 2131689513;
        public static final int abc_prepend_shortcut_label = 2131689514;
        public static final int abc_search_hint = 2131689515;
        public static final int abc_searchview_description_clear = 2131689516;
        public static final int abc_searchview_description_query = 2131689517;
        public static final int abc_searchview_description_search = 2131689518;
        public static final int abc_searchview_description_submit = 2131689519;
        public static final int abc_searchview_description_voice = 2131689520;
        public static final int abc_shareactionprovider_share_with = 2131689521;
        public static final int abc_shareactionprovider_share_with_application = 2131689522;
        public static final int abc_toolbar_collapse_description = 2131689523;
        /**
         * Left without an initializer, so Java requires the static block to assign it exactly
         * once. As a result it is not a constant expression: it cannot serve as a switch case
         * label or annotation value, and each use reads it from this class at run time.
         */
        public static final int app_name;
        /**
         * Initialized inline, so the compiler copies 2131689760 into every class that reads it.
         * Changing the number here has no effect on those classes until they are rebuilt.
         */
        public static final int search_menu_title = 2131689760;
        public static final int status_bar_notification_info_overflow = 2131689767;

        static {
            // Runs when the string class is initialized, which happens on the first read of a
            // field that is not a constant expression, such as app_name. Reading search_menu_title
            // or another inline field alone does not run it.
            app_name = 2131689532;
        }
    }

    /**
     * Holds the only raw resource id in this class, kept apart from the string and drawable ids so
     * that each nested class lists one resource kind.
     */
    public static final class raw {
        /**
         * A blank final that the static block below must assign exactly once. Like app_name, it is
         * read from raw at run time, and its first read initializes raw.
         */
        public static final int x18p_gamepad_truststore;

        static {
            x18p_gamepad_truststore = 2131623938;
        }
    }

    /**
     * Drawable ids rise in the order listed but are not contiguous, so an id must never be found
     * by adding an offset to a neighbour. Inside the abc_ run they do rise by one, from 2131230727
     * to 2131230810, but the next field jumps to 2131230909.
     */
    public static final class drawable {
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;
        public static final int abc_action_bar_item_background_material = 2131230728;
        public static final int abc_btn_borderless_material = 2131230729;
        public static final int abc_btn_check_material = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;
        public static final int abc_btn_colored_material = 2131230733;
        public static final int abc_btn_default_mtrl_shape = 2131230734;
        public static final int abc_btn_radio_material = 2131230735;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230736;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230737;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230738;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230739;
        public static final int abc_cab_background_internal_bg = 2131230740;
        public static final int abc_cab_background_top_material = 2131230741;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230742;
        public static final int abc_control_background_material = 2131230743;
        public static final int abc_dialog_material_background = 2131230744;
        public static final int abc_edit_text_material = 2131230745;
        public static final int abc_ic_ab_back_material = 2131230746;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230747;
        public static final int abc_ic_clear_material = 2131230748;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230749;
        public static final int abc_ic_go_search_api_material = 2131230750;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230751;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230752;
        public static final int abc_ic_menu_overflow_material = 2131230753;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230754;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230755;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230756;
        public static final int abc_ic_search_api_material = 2131230757;
        public static final int abc_ic_star_black_16dp = 2131230758;
        public static final int abc_ic_star_black_36dp = 2131230759;
        public static final int abc_ic_star_black_48dp = 2131230760;
        public static final int abc_ic_star_half_black_16dp = 2131230761;
        public static final int abc_ic_star_half_black_36dp = 2131230762;
        public static final int abc_ic_star_half_black_48dp = 2131230763;
        public static final int abc_ic_voice_search_api_material = 2131230764;
        public static final int abc_item_background_holo_dark = 2131230765;
        public static final int abc_item_background_holo_light = 2131230766;
        public static final int abc_list_divider_material = 2131230767;
        public static final int abc_list_divider_mtrl_alpha = 2131230768;
        public static final int abc_list_focused_holo = 2131230769;
        public static final int abc_list_longpressed_holo = 2131230770;
        public static final int abc_list_pressed_holo_dark = 2131230771;
        public static final int abc_list_pressed_holo_light = 2131230772;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230773;
        public static final int abc_list_selector_background_transition_holo_light = 2131230774;
        public static final int abc_list_selector_disabled_holo_dark = 2131230775;
        public static final int abc_list_selector_disabled_holo_light = 2131230776;
        public static final int abc_list_selector_holo_dark = 2131230777;
        public static final int abc_list_selector_holo_light = 2131230778;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230779;
        public static final int abc_popup_background_mtrl_mult = 2131230780;
        public static final int abc_ratingbar_indicator_material = 2131230781;
        public static final int abc_ratingbar_material = 2131230782;
        public static final int abc_ratingbar_small_material = 2131230783;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230784;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230785;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230786;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230787;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230788;
        public static final int abc_seekbar_thumb_material = 2131230789;
        public static final int abc_seekbar_tick_mark_material = 2131230790;
        public static final int abc_seekbar_track_material = 2131230791;
        public static final int abc_spinner_mtrl_am_alpha = 2131230792;
        public static final int abc_spinner_textfield_background_material = 2131230793;
        public static final int abc_switch_thumb_material = 2131230794;
        public static final int abc_switch_track_mtrl_alpha = 2131230795;
        public static final int abc_tab_indicator_material = 2131230796;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230797;
        public static final int abc_text_cursor_material = 2131230798;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230799;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230800;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230801;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230802;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230803;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230804;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230805;
        public static final int abc_textfield_default_mtrl_alpha = 2131230806;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230807;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230808;
        public static final int abc_textfield_search_material = 2131230809;
        public static final int abc_vector_test = 2131230810;
        /**
         * The only drawable assigned in the static block. Unlike its inline neighbours, its value
         * 2131230909 is not folded into calling code, so it cannot appear in a switch case label.
         */
        public static final int ic_launcher;
        /**
         * The gaps continue here: notification_action_background is 2131230962 and notification_bg
         * is 2131230964, and no field in this class holds 2131230963.
         */
        public static final int notification_action_background = 2131230962;
        public static final int notification_bg = 2131230964;
        public static final int notification_bg_low = 2131230965;
        public static final int notification_bg_low_normal = 2131230966;
        public static final int notification_bg_low_pressed = 2131230967;
        public static final int notification_bg_normal = 2131230968;
        public static final int notification_bg_normal_pressed = 2131230969;
        public static final int notification_icon_background = 2131230970;
        public static final int notification_template_icon_bg = 2131230971;
        public static final int notification_template_icon_low_bg = 2131230972;
        public static final int notification_tile_bg = 2131230973;
        public static final int notify_panel_notification_icon_bg = 2131230974;
        /**
         * tooltip_frame_dark and tooltip_frame_light, 2131231029 and 2131231030, are the highest
         * ids in the drawable class, well past the notification run that ends at 2131230974.
         */
        public static final int tooltip_frame_dark = 2131231029;
        public static final int tooltip_frame_light = 2131231030;

        static {
            // Runs once, on the first read of ic_launcher or another non-constant access to the
            // drawable class. Reads of its inline fields never require this block, because their
            // numbers are already compiled into the caller.
            ic_launcher = 2131230909;
        }
    }
}
