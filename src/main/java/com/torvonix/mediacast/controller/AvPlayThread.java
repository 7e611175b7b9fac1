/*
 * Worker for audio and video. It casts the controller's current file to the DLNA renderer and
 * waits until the renderer reports playback. It then polls the position once a second until the
 * item ends, and moves on to the next index, going back to 0 after lastPosition. All state lives
 * in the shared MediaCastController. nextItem, previousItem and reload also change itemPosition,
 * itemChanged and paused, and they notify the controller's lock to cut the one-second waits short.
 * Progress reaches the listener only while screenOn is set.
 */
package com.torvonix.mediacast.controller;

import com.torvonix.mediacast.dlna.DlnaManager;

final class AvPlayThread implements Runnable {
    final MediaCastController controller;

    AvPlayThread(MediaCastController mediaCastController) {
        this.controller = mediaCastController;
    }

    @Override
    public final void run() {
        // Each pass casts the file at itemPosition once. The thread leaves this loop only by
        // return.
        while (true) {
            try {
                boolean castSuccess;
                // Only the first pass checks the cast result. A failure there reports onPlayFailed
                // and ends the thread.
                if (controller.firstMedia) {
                    controller.firstMedia = false;
                    castSuccess = DlnaManager.getInstance(controller.context).castFile(
                            controller.mediaFiles[controller.itemPosition].getAbsolutePath());
                    if (!castSuccess) {
                        controller.listener.onPlayFailed();
                        return;
                    }
                    // Keeps the part after the last "/", so "/sdcard/Music/a.mp3" gives "a.mp3". A
                    // path without "/" gives lastIndexOf -1 + 1 = 0, which keeps the whole path.
                    controller.currentFileName = controller.mediaFiles[controller.itemPosition]
                            .getAbsolutePath().substring(
                                    controller.mediaFiles[controller.itemPosition]
                                            .getAbsolutePath().lastIndexOf("/") + 1);
                    controller.updateDisplay(controller.itemPosition, controller.currentFileName);
                } else {
                    controller.currentFileName = controller.mediaFiles[controller.itemPosition]
                            .getAbsolutePath().substring(
                                    controller.mediaFiles[controller.itemPosition]
                                            .getAbsolutePath().lastIndexOf("/") + 1);
                    new StringBuilder("playAudioVideoThread :: ").append(controller.paused)
                            .toString();
                    if (!controller.paused && controller.screenOn) {
                        controller.updateDisplay(controller.itemPosition, controller.currentFileName);
                    }
                    // Casting a new file clears any earlier pause.
                    controller.paused = false;
                    castSuccess = DlnaManager.getInstance(controller.context).castFile(
                            controller.mediaFiles[controller.itemPosition].getAbsolutePath());
                    // A null file name makes updateDisplay show the "No network connection" state.
                    // Polling still goes on below.
                    if (!castSuccess && controller.screenOn) {
                        controller.updateDisplay(controller.itemPosition, null);
                    }
                }
                while (true) {
                    String state = DlnaManager.getInstance(controller.context).getTransportState();
                    // This branch is taken when the renderer is neither playing nor paused, or
                    // when no state could be read.
                    if (state == null || !(state.equals("PLAYING") || state.equals("PAUSED_PLAYBACK"))) {
                        if (state != null && state.equals("ERROR")) {
                            // With one file there is nothing to skip to, so playback is stopped
                            // after 5 seconds and the DLNA side is stopped too.
                            if (controller.mediaFiles.length == 1) {
                                Thread.sleep(5000);
                                controller.stopPlayback(true);
                                return;
                            }
                            // Setting itemChanged makes the check just below break at once, so the
                            // outer loop casts the next item.
                            controller.itemChanged = true;
                            if (controller.itemPosition == controller.lastPosition) {
                                controller.itemPosition = 0;
                            } else {
                                controller.itemPosition++;
                            }
                        } else {
                            // Waits up to a second for the renderer to start. A notify from
                            // nextItem, previousItem or reload ends the wait early and leads to a
                            // recast.
                            synchronized (controller.lock) {
                                controller.lock.wait(1000);
                            }
                            if (!controller.itemChanged) {
                                continue;
                            }
                        }
                    }
                    if (controller.itemChanged) {
                        controller.itemChanged = false;
                        break;
                    }
                    // A duration of 0 means the renderer gave none. Playback then skips polling
                    // and advances at once, through the steps after this block.
                    controller.mediaDuration = controller.queryMediaDuration();
                    if (controller.mediaDuration > 0) {
                        if (controller.screenOn) {
                            controller.listener.onDurationChanged(controller.mediaDuration);
                        }
                        // Polls once a second until the position reaches the duration, goes
                        // negative, the renderer stops, or the item changes. An unavailable
                        // position reads as 0 and keeps the loop going while the renderer plays.
                        do {
                            synchronized (controller.lock) {
                                controller.lock.wait(1000);
                            }
                            if (controller.itemChanged) {
                                break;
                            }
                            String playState = DlnaManager.getInstance(controller.context)
                                    .getTransportState();
                            if ("STOPPED".equals(playState)
                                    || "NO_MEDIA_PRESENT".equals(playState)) {
                                break;
                            }
                            controller.currentPosition = controller.queryPosition();
                            new StringBuilder("Current Pos :: ").append(controller.currentPosition)
                                    .toString();
                            if (controller.positionAvailable && !controller.seeking
                                    && controller.screenOn) {
                                // a position of 356400 s (99:00:00) is shown as the full duration
                                if (controller.currentPosition == 356400) {
                                    controller.listener.onPositionChanged(controller.mediaDuration);
                                } else {
                                    controller.listener.onPositionChanged(controller.currentPosition);
                                }
                            }
                        } while (controller.currentPosition >= 0
                                && controller.currentPosition < controller.mediaDuration);
                        new StringBuilder("playAudioVideoThread: itemPosition: ")
                                .append(controller.itemPosition).append("lastposition: ")
                                .append(controller.lastPosition).toString();
                        // An item change during polling has already moved itemPosition, so it is
                        // not advanced again.
                        if (!controller.itemChanged) {
                            if (controller.itemPosition == controller.lastPosition) {
                                controller.itemPosition = 0;
                            } else {
                                controller.itemPosition++;
                            }
                        }
                        controller.itemChanged = false;
                        break;
                    }
                    if (controller.itemPosition == controller.lastPosition) {
                        controller.itemPosition = 0;
                    } else {
                        controller.itemPosition++;
                    }
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            } catch (Exception e2) {
                e2.printStackTrace();
                return;
            }
        }
    }
}
