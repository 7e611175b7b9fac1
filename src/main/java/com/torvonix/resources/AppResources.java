/*
 * Maps this package's resource names to the app's R ids of the same name, grouped as in R into
 * color, drawable, id, layout and string. Each constant holds the same int as its R field, so the
 * resource files can change without edits here. A name missing from R stops the build.
 */
package com.torvonix.resources;

import com.torvonix.airtel.softgamepad.R;

/**
 * Share on TV resources under the names this package uses; the values are the app's R ids.
 */
public final class AppResources {
    /**
     * A color id; resolve it through Resources to get the color.
     */
    public static final class color {
        public static final int bg_secondary_color = R.color.bg_secondary_color;
    }
    /**
     * Drawable ids for image resources, still to be loaded through Resources.
     */
    public static final class drawable {
        public static final int dlna_all_selected_icon = R.drawable.dlna_all_selected_icon;
        public static final int dlna_partial_selected_icon = R.drawable.dlna_partial_selected_icon;
        public static final int dlna_select_all_icon = R.drawable.dlna_select_all_icon;
    }
    /**
     * View ids, for findViewById on views inflated from layouts that define them.
     */
    public static final class id {
        public static final int audiolayout = R.id.audiolayout;
        public static final int audiolayout1 = R.id.audiolayout1;
        public static final int audiosImage = R.id.audiosImage;
        public static final int bottomPanel = R.id.bottomPanel;
        public static final int cystb_backButton = R.id.cystb_backButton;
        public static final int gridExit = R.id.gridExit;
        public static final int gridbutton = R.id.gridbutton;
        public static final int gridview = R.id.gridview;
        public static final int imagelayout = R.id.imagelayout;
        public static final int images = R.id.images;
        public static final int internalLayout = R.id.internalLayout;
        public static final int progressBar_cyclic = R.id.progressBar_cyclic;
        public static final int removableLayout = R.id.removableLayout;
        public static final int selectAllBtn = R.id.selectAllBtn;
        public static final int txtErrMsg = R.id.txtErrMsg;
        public static final int videolayout = R.id.videolayout;
        public static final int videosImage = R.id.videosImage;
    }
    /**
     * Layout ids for inflation; the view ids above must exist in the layout a caller inflates.
     */
    public static final class layout {
        public static final int dlna_media_content_selection = R.layout.dlna_media_content_selection;
        public static final int dlna_media_mode_selection = R.layout.dlna_media_mode_selection;
        public static final int dlna_storage_chooser = R.layout.dlna_storage_chooser;
    }
    /**
     * String ids only; each text is read with getString at runtime.
     */
    public static final class string {
        public static final int app_name = R.string.app_name;
        /**
         * The dmrVersion* and maxVideo* entries are ids of texts; a caller that needs a number or
         * a flag must parse the text.
         */
        public static final int dmrVersionCheckNeeded = R.string.dmrVersionCheckNeeded;
        public static final int dmrVersionForVideo = R.string.dmrVersionForVideo;
        public static final int maxVideoBitrate = R.string.maxVideoBitrate;
        public static final int maxVideoHeight = R.string.maxVideoHeight;
        public static final int maxVideoWidth = R.string.maxVideoWidth;
        public static final int progress_msg = R.string.progress_msg;
    }
}
