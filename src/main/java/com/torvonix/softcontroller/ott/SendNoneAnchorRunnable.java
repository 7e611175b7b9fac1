/*
 * UI-thread runnable that sends message code 2 carrying Anchor.NONE to the fragment's handler; it
 * is posted when a display update carries an error message.
 */
package com.torvonix.softcontroller.ott;

import com.torvonix.softcontroller.ui.Anchor;

final class SendNoneAnchorRunnable implements Runnable {
  final OttPlaybackListener listener;

  SendNoneAnchorRunnable(OttPlaybackListener listener) {
    this.listener = listener;
  }

  @Override
  public final void run() {
    this.listener.fragment.getHandler().obtainMessage(2, Anchor.NONE).sendToTarget();
  }
}
