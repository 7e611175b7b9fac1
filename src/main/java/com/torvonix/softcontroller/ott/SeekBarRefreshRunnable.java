/*
 * UI-thread runnable that pushes the fragment's current progress back into setProgress to redraw
 * the seek bar.
 */
package com.torvonix.softcontroller.ott;

final class SeekBarRefreshRunnable implements Runnable {
  final OttPlaybackListener listener;

  SeekBarRefreshRunnable(OttPlaybackListener listener) {
    this.listener = listener;
  }

  @Override
  public final void run() {
    this.listener.fragment.setProgress(this.listener.fragment.progress);
  }
}
