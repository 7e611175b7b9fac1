/*
 * Maps this package's resource names to the app's R ids, grouped by kind (color, drawable, id,
 * layout, string) as in R. Each constant holds the same int as its R field. Values are therefore
 * resolved at runtime through Resources, and edits to the resource files need no change here.
 * Adding a name that R lacks stops the build.
 */
package com.torvonix.common;

import com.torvonix.airtel.softgamepad.R;

/**
 * Share on TV resources under the names this package uses; the values are the app's R ids.
 */
public final class AppResources {
    /**
     * A color id, not a color value; it must be resolved through Resources to get the color.
     */
    public static final class color {
        public static final int bg_secondary_color = R.color.bg_secondary_color;
    }
    /**
     * Drawable ids; each must still be loaded through Resources to give an image.
     */
    public static final class drawable {
        public static final int audio_icon = R.drawable.audio_icon;
        public static final int dlna_audios_icon = R.drawable.dlna_audios_icon;
        public static final int dlna_images_icon = R.drawable.dlna_images_icon;
        public static final int dlna_videos_icon = R.drawable.dlna_videos_icon;
        public static final int img_icon = R.drawable.img_icon;
        public static final int side_menu_share = R.drawable.side_menu_share;
        public static final int video_icon = R.drawable.video_icon;
    }
    /**
     * View ids, used with findViewById on views inflated from the layouts below or elsewhere in
     * the app.
     */
    public static final class id {
        public static final int cystb_backButton = R.id.cystb_backButton;
        public static final int emptydirbutton = R.id.emptydirbutton;
        public static final int gridbutton = R.id.gridbutton;
        public static final int gridimage = R.id.gridimage;
        public static final int gridtext = R.id.gridtext;
        public static final int gridview = R.id.gridview;
        public static final int progressBar_cyclic = R.id.progressBar_cyclic;
        public static final int selectAllBtn = R.id.selectAllBtn;
        public static final int selectimage = R.id.selectimage;
    }
    /**
     * Layout ids for inflation; the view ids above must exist in whichever layout a caller
     * inflates.
     */
    public static final class layout {
        public static final int dlna_grid_media_content_item = R.layout.dlna_grid_media_content_item;
        public static final int dlna_media_content_selection = R.layout.dlna_media_content_selection;
    }
    /**
     * String ids only; the Regex*, Vendor* and *Delay texts live in the resource files and are
     * read at runtime.
     */
    public static final class string {
        /**
         * A caller gets the text with getString on this id and must parse it itself wherever it
         * needs a number.
         */
        public static final int ExoplayerStartDelay = R.string.ExoplayerStartDelay;
        public static final int RegexFileTypeAudios = R.string.RegexFileTypeAudios;
        public static final int RegexFileTypeImages = R.string.RegexFileTypeImages;
        public static final int RegexFileTypeVideos = R.string.RegexFileTypeVideos;
        public static final int VendorActivity = R.string.VendorActivity;
        public static final int VendorPackage = R.string.VendorPackage;
        public static final int VendorStartDelay = R.string.VendorStartDelay;
        public static final int VendorStopDelay = R.string.VendorStopDelay;
        /**
         * app_name and the message ids resolve to user-visible text, which is localised by the
         * resource system.
         */
        public static final int app_name = R.string.app_name;
        public static final int err_msg_supported_media_not_present = R.string.err_msg_supported_media_not_present;
        public static final int network_msg = R.string.network_msg;
        public static final int reachable_msg = R.string.reachable_msg;
        public static final int share_on_tv = R.string.share_on_tv;
    }
}
