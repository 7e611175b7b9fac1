/*
 * UI-thread runnable that applies a reported play position through
 * OttPlaybackListener.applyPosition, unless a pending seek filters it out.
 */
package com.torvonix.softcontroller.ott;

final class SeekProgressRunnable implements Runnable {
  final OttPlaybackListener listener;
  final int position;

  SeekProgressRunnable(OttPlaybackListener listener, int position) {
    this.listener = listener;
    this.position = position;
  }

  @Override
  public final void run() {
    // While a seek is pending, positions outside its expected range are ignored.
    if (this.listener.fragment.lastSeekPosition != -1 && this.listener.fragment.pendingSeekPosition != -1) {
      // forward is true when lastSeekPosition is greater than pendingSeekPosition. With last=30
      // and pending=10, a position of 25 is dropped and 31 is applied. With last=10 and
      // pending=30, a position of 25 is applied and 35 is dropped.
      boolean forward = this.listener.fragment.lastSeekPosition > this.listener.fragment.pendingSeekPosition;
      if (!forward || this.position < this.listener.fragment.lastSeekPosition) {
        if (!forward && this.position <= this.listener.fragment.pendingSeekPosition) {
          this.listener.applyPosition(this.position);
        }
        return;
      }
    }

    this.listener.applyPosition(this.position);
  }
}
