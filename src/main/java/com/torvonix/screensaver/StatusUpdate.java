/*
 * A Runnable that shows upload progress by formatting sent and total into the dialog_message
 * string on the given CustomDialog. It touches a view, so it must run on the UI thread after the
 * dialog's onCreate.
 */
package com.torvonix.screensaver;

final class StatusUpdate implements Runnable {
  final CustomDialog dialog;
  final int sent;
  final int total;

  StatusUpdate(CustomDialog dialog, int sent, int total) {
    this.dialog = dialog;
    this.sent = sent;
    this.total = total;
  }

  public void run() {
    // The counts are passed as strings, such as "2" and "5", to fill the resource's format
    // arguments.
    dialog.statusText.setText(dialog.context.getResources().getString(AppResources.string.dialog_message,
            Integer.toString(this.sent), Integer.toString(this.total)));
    dialog.statusText.invalidate();
  }
}
