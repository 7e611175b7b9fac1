/*
 * Gives a dialog button a plain close action: the click handler dismisses the dialog it was called
 * for, whichever button index arrives.
 */
package com.torvonix.softcontroller.ott;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
  final OttFragment fragment;

  DismissDialogListener(OttFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    // Closes the dialog and does nothing else.
    dialogInterface.dismiss();
  }
}
