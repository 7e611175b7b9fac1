/*
 * Touch listener that reports every event as handled, so the touch never reaches the view's own
 * handlers.
 */
package com.torvonix.softcontroller.ott;

import android.view.MotionEvent;
import android.view.View;

final class ConsumeTouchListener implements View.OnTouchListener {
  final OttFragment fragment;

  ConsumeTouchListener(OttFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent) {
    return true;
  }
}
