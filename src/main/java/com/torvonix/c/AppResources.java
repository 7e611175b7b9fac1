/*
 * Gives each resource this package uses under the name of the app's R id with the same name,
 * grouped by resource kind as in R, so code here refers to AppResources rather than to R. Each
 * constant copies its R value, so changing a resource in R needs no edit here. A name that is
 * missing from R stops the build.
 */
package com.torvonix.c;

import com.torvonix.airtel.softgamepad.R;

/**
 * Share on TV resources under the names this package uses; the values are the app's R ids.
 */
public final class AppResources {
    /**
     * Color ids, to be resolved through the app's Resources before use.
     */
    public static final class color {
        public static final int bg_secondary_color = R.color.bg_secondary_color;
        public static final int module_background_color = R.color.module_background_color;
    }
    /**
     * Drawable ids; each one names an image resource, not a loaded image.
     */
    public static final class drawable {
        public static final int dlna_audios_icon = R.drawable.dlna_audios_icon;
        public static final int dlna_images_icon = R.drawable.dlna_images_icon;
        public static final int dlna_not_selected_icon = R.drawable.dlna_not_selected_icon;
        public static final int dlna_select_all_icon = R.drawable.dlna_select_all_icon;
        public static final int dlna_videos_icon = R.drawable.dlna_videos_icon;
        public static final int share_on_tv = R.drawable.share_on_tv;
    }
    /**
     * View ids, for findViewById on a view inflated from a layout that defines them.
     */
    public static final class id {
        public static final int connectedStatusLabelText = R.id.connectedStatusLabelText;
        public static final int cystb_action_button_first = R.id.cystb_action_button_first;
        public static final int cystb_backButton = R.id.cystb_backButton;
        public static final int gridimage = R.id.gridimage;
        public static final int gridtext = R.id.gridtext;
        public static final int selectimage = R.id.selectimage;
        public static final int shareonTvIcon = R.id.shareonTvIcon;
    }
    /**
     * Layout ids, for inflating.
     */
    public static final class layout {
        public static final int dlna_grid_item = R.layout.dlna_grid_item;
        public static final int dlna_home = R.layout.dlna_home;
    }
}
