/*
 * Maps preference constants to their stored key strings, read through the public key field.
 * Several constants share one string and so address the same entry: layout_revision_no,
 * remote_asset_revision_no and playstore_url each appear twice.
 */
package com.torvonix.softcontroller.status;

public enum PrefKey {
    UPGRADE_VERSION_PREF_KEY("upgrade_version"),
    REMOTE_LAYOUT_REVISION_NO("layout_revision_no"),
    REMOTE_LAYOUT_ASSETS_NO("remote_asset_revision_no"),
    THIRD_PARTY_APPS_REVISION_NO("third_party_apps_revision_no"),
    FAVOURITE_REVISION_NO("favourite_json_revision_no"),
    RSSI_VALUE("rssi_value"),
    APP_PLAYSTORE_URL("playstore_url"),
    KEY_ASSET_REVISION_NO("asset_revision_no"),
    KEY_REMOTE_ASSET_REVISION_NO("remote_asset_revision_no"),
    KEY_LAYOUT_REVISION_NO("layout_revision_no"),
    KEY_PHONE_RSSI("phone_bt_rssi"),
    KEY_PLAYSTORE_URL("playstore_url"),
    KEY_REVISION_NO("revision_no");
    public String key;

    PrefKey(String key) {
        this.key = key;
    }

}
