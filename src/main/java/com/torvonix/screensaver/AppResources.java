package com.torvonix.screensaver;

/**
 * Resource ids of the screensaver's dialogs and side-menu entry, held like an R class. The
 * values are those aapt gives in R.
 */
public final class AppResources {
    public static final class layout {
        public static final int layout_custom_dialog = R.layout.layout_custom_dialog;
        public static final int layout_screensaver_userguide = R.layout.layout_screensaver_userguide;
    }

    public static final class id {
        public static final int btnCancel = R.id.btnCancel;
        public static final int txtStatus = R.id.txtStatus;
        public static final int txtInstaruction = R.id.txtInstaruction;
        public static final int imgInstaruction = R.id.imgInstaruction;
        public static final int btnOk = R.id.btnOk;
    }

    public static final class string {
        public static final int dialog_message = R.string.dialog_message;
        public static final int instruction_dialog = R.string.instruction_dialog;
        public static final int dialog_btn = R.string.dialog_btn;
        // The remote screen finds the side-menu entry by the text of R.string.screensaver.
        public static final int screen_saver = R.string.screensaver;
    }

    public static final class drawable {
        public static final int ic_screensaver_menu = R.drawable.ic_screensaver_menu;
    }
}
