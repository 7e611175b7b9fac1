/*
 * Dialog button listener that dismisses the dialog, then asks the shared AppWifiManager to open
 * the Wi-Fi devices screen using the manager's current context.
 */
package com.torvonix.wifi_setting_transfer;

import android.content.DialogInterface;

@SuppressWarnings("FinalClass")
public final class DismissAndOpenListener implements DialogInterface.OnClickListener {
    final AppWifiManager manager;

    public DismissAndOpenListener(AppWifiManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        manager.openWifiDevicesActivity();
    }
}
