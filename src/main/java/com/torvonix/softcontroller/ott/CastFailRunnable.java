/*
 * Runnable posted to the UI thread by OttPlaybackListener.onPlayFailed that shows a long toast
 * with the casting-failure message.
 */
package com.torvonix.softcontroller.ott;

import android.widget.Toast;

import com.torvonix.airtel.softgamepad.R;

final class CastFailRunnable implements Runnable {
  final OttPlaybackListener listener;

  CastFailRunnable(OttPlaybackListener listener) {
    this.listener = listener;
  }

  @Override
  public final void run() {
    Toast.makeText(listener.fragment.getContext(), this.listener.fragment.getString(R.string.err_casting_fail), Toast.LENGTH_LONG).show();
  }
}
