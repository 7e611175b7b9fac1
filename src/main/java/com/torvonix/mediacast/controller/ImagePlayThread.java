/*
 * Worker for images. It casts the current picture, waits until the renderer reports PLAYING, and
 * keeps the picture up for ten seconds. It then moves to the next index, going back to 0 after
 * lastPosition. While paused is set, it only rechecks once a second. Only the first image's cast
 * result is checked, and a failure there reports onPlayFailed and ends the thread. nextItem,
 * previousItem and reload set itemChanged and notify the controller's lock, which cuts a wait
 * short. Any exception, including the interrupt from stopPlayback, ends the thread without a
 * report.
 */
package com.torvonix.mediacast.controller;

import com.torvonix.mediacast.dlna.DlnaManager;

final class ImagePlayThread implements Runnable {
    final MediaCastController controller;

    ImagePlayThread(MediaCastController mediaCastController) {
        this.controller = mediaCastController;
    }

    @Override
    public final void run() {
        try {
            while (true) {
                new StringBuilder("isMediaPaused : ").append(this.controller.paused).toString();
                // Pause is checked only at the start of each round, so a pause set during the
                // ten-second wait takes effect after the current image.
                if (this.controller.paused) {
                    synchronized (this.controller.lock) {
                        this.controller.lock.wait(1000);
                    }
                    continue;
                }
                this.controller.currentFileName = this.controller.mediaFiles[this.controller.itemPosition]
                        .getAbsolutePath().substring(
                                this.controller.mediaFiles[this.controller.itemPosition]
                                        .getAbsolutePath().lastIndexOf("/") + 1);
                new StringBuilder("casting new media position: ").append(
                        this.controller.itemPosition).toString();
                boolean imgCastSuccess = DlnaManager.getInstance(this.controller.context).castFile(
                        this.controller.mediaFiles[this.controller.itemPosition]
                                .getAbsolutePath());

                // A newly chosen item is shown here. Clearing the flag lets the ten-second wait
                // below run for it.
                if (this.controller.itemChanged) {
                    this.controller.updateDisplay(this.controller.itemPosition,
                            this.controller.currentFileName);
                    this.controller.itemChanged = false;
                } else if (this.controller.firstImage) {
                    if (!imgCastSuccess) {
                        this.controller.listener.onPlayFailed();
                        return;
                    }
                    this.controller.updateDisplay(this.controller.itemPosition,
                            this.controller.currentFileName);
                    this.controller.firstImage = false;
                }
                // each image stays on the renderer for 10 seconds once it is playing
                while (true) {
                    // Polls the renderer every 250 ms with no time limit until it reports PLAYING.
                    String state = DlnaManager.getInstance(this.controller.context).getTransportState();
                    if (state != null && state.equals("PLAYING")) {
                        // If an item change arrived after the cast, the redraw is left to the next
                        // round, which casts the chosen item.
                        if (!this.controller.itemChanged) {
                            this.controller.updateDisplay(this.controller.itemPosition,
                                    this.controller.currentFileName);
                        }
                        synchronized (this.controller.lock) {
                            // The wait is cut short by next, previous or reload. itemChanged then
                            // stays set, so the next round refreshes the display for the chosen
                            // item. A change made before this point skips the wait.
                            if (!this.controller.itemChanged) this.controller.lock.wait(10000);
                        }
                        // After nextItem or previousItem the index has already moved, and after
                        // reload it stays, so the current image is cast again.
                        if (!this.controller.itemChanged) {
                            if (this.controller.itemPosition == this.controller.lastPosition) {
                                this.controller.itemPosition = 0;
                            } else {
                                this.controller.itemPosition++;
                            }
                        }
                        break;
                    }
                    synchronized (this.controller.lock) {
                        this.controller.lock.wait(250);
                    }
                }
            }
        } catch (Exception e4) {
            return;
        }
    }
}
