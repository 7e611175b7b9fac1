/*
 * Dialog button listener that only dismisses the dialog it is attached to; the manager passed to
 * the constructor is stored but onClick does not use it.
 */
package com.torvonix.wifi_setting_transfer;

import android.content.DialogInterface;

@SuppressWarnings("FinalClass")
public final class DismissDialogListener implements DialogInterface.OnClickListener {
    final AppWifiManager manager;

    public DismissDialogListener(AppWifiManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
