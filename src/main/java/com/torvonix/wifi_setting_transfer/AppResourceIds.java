/*
 * Re-exposes resource ids from the app's generated R under nested classes named like R's own
 * (string, id, layout, drawable, dimen), so code can write AppResourceIds.string.x where it would
 * write R.string.x. Each field just holds the value of the R field with the same name, so renaming
 * or removing a resource means changing the matching line here. Strings inherits every field of
 * string, giving a second name for the same strings.
 */
package com.torvonix.wifi_setting_transfer;

import com.torvonix.airtel.softgamepad.R;

/**
 * The resource ids of the Wi-Fi transfer screens, taken from the app's R.
 */
public final class AppResourceIds {

    /**
     * Left non-final so Strings can extend it; each field below is then also reachable as
     * AppResourceIds.Strings.x with the same value.
     */
    public static class string {
        /**
         * Field names match the resource names in R exactly, as spelled there; a field whose R
         * resource is gone stops the build here.
         */
        public static final int wifi_activity_title = R.string.wifi_activity_title;
        public static final int usr_error_msg = R.string.usr_error_msg;
        public static final int status_wifi_connected = R.string.status_wifi_connected;
        public static final int activity_title = R.string.activity_title;
        public static final int currently_connected = R.string.currently_connected;
        public static final int previously_connected = R.string.previously_connected;
        public static final int msg_password = R.string.msg_password;
        public static final int status_wifi_connected_smae_wifi = R.string.status_wifi_connected_smae_wifi;
        public static final int stb_network_error_msg = R.string.stb_network_error_msg;
        public static final int wifi_enable_title = R.string.wifi_enable_title;
        public static final int wifi_enable_msg = R.string.wifi_enable_msg;
        public static final int btn_deny = R.string.btn_deny;
        public static final int btn_allow = R.string.btn_allow;
        public static final int wifi_status_msg = R.string.wifi_status_msg;
        public static final int wifi_dialog_title = R.string.wifi_dialog_title;
        public static final int wifi_dialog_msg = R.string.wifi_dialog_msg;
        public static final int wifi_dialog_btn_no = R.string.wifi_dialog_btn_no;
        public static final int wifi_dialog_btn_yes = R.string.wifi_dialog_btn_yes;
    }

    /** The spelling MainActivity uses for the same strings. */
    public static final class Strings extends string {
    }

    /**
     * View ids, used in the same way as R.id with findViewById on the inflated layouts.
     */
    public static final class id {
        public static final int toolbar = R.id.toolbar;
        public static final int conn_status_image = R.id.conn_status_image;
        public static final int conn_status_msg = R.id.conn_status_msg;
        public static final int btnCancel = R.id.btnCancel;
        public static final int btnChooseNetwork = R.id.btnChooseNetwork;
        public static final int deviceListView = R.id.deviceListView;
        public static final int deviceInfoView = R.id.deviceInfoView;
        public static final int devicesRecycler = R.id.devicesRecycler;
        public static final int layout_no_device = R.id.layout_no_device;
        public static final int txtStatus = R.id.txtStatus;
        public static final int edtWifiName = R.id.edtWifiName;
        public static final int edtPassword = R.id.edtPassword;
        public static final int coordinator = R.id.coordinator;
        public static final int btnRescan = R.id.btnRescan;
        public static final int btnConnect = R.id.btnConnect;
        public static final int btnTrafSetting = R.id.btnTrafSetting;
        public static final int txtHeader = R.id.txtHeader;
        public static final int imgView = R.id.imgView;
        public static final int txtDeviceName = R.id.txtDeviceName;
        public static final int rdoButton = R.id.rdoButton;
    }

    /**
     * Four layout resources, each holding the value R.layout has for the same name.
     */
    public static final class layout {
        public static final int activity_connect_wifi_device = R.layout.activity_connect_wifi_device;
        public static final int activity_wifi_devices = R.layout.activity_wifi_devices;
        public static final int layout_wifi_device_header_view = R.layout.layout_wifi_device_header_view;
        public static final int layout_wifi_device_view = R.layout.layout_wifi_device_view;
    }

    /**
     * Drawable ids, copied one by one in the same way as the groups above.
     */
    public static final class drawable {
        public static final int wifi_button = R.drawable.wifi_button;
        public static final int pressed_wifi_button = R.drawable.pressed_wifi_button;
        public static final int wifi_connected = R.drawable.wifi_connected;
        public static final int ic_wifi = R.drawable.ic_wifi;
    }

    /**
     * The one dimension resource re-exposed here.
     */
    public static final class dimen {
        public static final int fab_margin = R.dimen.fab_margin;
    }
}
