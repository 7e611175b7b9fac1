/*
 * Holds int constants that name the app's string resources, grouped in one nested class, so code
 * can pass a single number to Android's resource lookups instead of a text key. Most fields get
 * their value in the declaration. Five are assigned in a static block instead, which changes how
 * other classes compile and read them.
 */
package com.torvonix.messages;

/**
 Resource ids of the app's strings, including its error and progress messages.
 */
@SuppressWarnings("UnusedDeclaration")
public final class ResourceIds {
    /**
     * Callers refer to a field as ResourceIds.StringIds.name. Each number here matches the field
     * of the same name in the string class of the resources2 package; for example, app_name is
     * 2131689532 in both.
     */
    public static final class StringIds {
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
         * Set inline here, while the resources2 package assigns the same 2131689532 in a static
         * block, so the two equal fields are compiled differently wherever they are used.
         */
        public static final int app_name = 2131689532;
        /**
         * Declared without a value, so Java requires the static block below to assign it exactly
         * once. It is therefore not a constant expression: it cannot be a switch case label, and
         * each use reads it from this class at run time instead of copying the number in.
         */
        public static final int err_network;
        public static final int err_network_title;
        public static final int err_start_fail;
        public static final int err_streaming;
        /**
         * err_wifi and err_wifi_title are constant expressions, so their numbers are copied into
         * every class that uses them, and a change here reaches those classes only when they are
         * recompiled.
         */
        public static final int err_wifi = 2131689638;
        public static final int err_wifi_title = 2131689639;
        public static final int msg_progress;
        public static final int search_menu_title = 2131689760;
        public static final int status_bar_notification_info_overflow = 2131689767;

        static {
            // Runs once, when StringIds is initialized by the first read of one of these five
            // fields. Reading only the inline constants never triggers it, because those values
            // are already copied into the calling code.
            err_network = 2131689628;
            err_network_title = 2131689629;
            err_start_fail = 2131689634;
            err_streaming = 2131689636;
            msg_progress = 2131689695;
        }
    }
}
