/*
 * Handles a dialog button click by opening the device discovery screen through the owning
 * fragment, then closing the dialog.
 */
package com.torvonix.softcontroller.ott;

import android.content.DialogInterface;
import android.content.Intent;

import com.torvonix.softcontroller.DeviceDiscoveryActivity;

final class DeviceDiscoveryDialogListener implements DialogInterface.OnClickListener {
  final OttFragment fragment;

  DeviceDiscoveryDialogListener(OttFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    Intent intent = new Intent(this.fragment.getContext(), DeviceDiscoveryActivity.class);
    // The button index is not checked, so any button wired here opens discovery.
    this.fragment.startActivity(intent);
    dialogInterface.dismiss();
  }
}
