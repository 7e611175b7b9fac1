/*
 * Dialog button handler that closes the fragment's permission dialog.
 */
package com.torvonix.softcontroller.ott;

import android.content.DialogInterface;

final class DismissPermissionDialogListener implements DialogInterface.OnClickListener {
  final OttFragment fragment;

  DismissPermissionDialogListener(OttFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    this.fragment.permissionDialog.dismiss();
  }
}
