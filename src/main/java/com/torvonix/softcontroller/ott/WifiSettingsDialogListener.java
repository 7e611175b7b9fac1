/*
 * Dialog button handler that dismisses the dialog and opens the system Wi-Fi settings screen.
 */
package com.torvonix.softcontroller.ott;

import android.content.DialogInterface;
import android.content.Intent;

final class WifiSettingsDialogListener implements DialogInterface.OnClickListener {
  final OttFragment fragment;
  final boolean releaseVoice;

  WifiSettingsDialogListener(OttFragment fragment, boolean releaseVoice) {
    this.fragment = fragment;
    this.releaseVoice = releaseVoice;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    dialogInterface.dismiss();
    // When constructed with releaseVoice, the voice button is reset and the voice stream's stop
    // task is run before leaving, so voice input is stopped first.
    if (this.releaseVoice) {
      this.fragment.resetVoiceButton();
      this.fragment.getVoiceStream().runStopTask();
    }

    this.fragment.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
  }
}
