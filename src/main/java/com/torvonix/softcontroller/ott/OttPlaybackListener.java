/*
 * Receives cast playback events and copies them into the fragment's display fields. Duration
 * updates are stored directly. Position updates are posted to the UI thread through
 * SeekProgressRunnable, which calls back into applyPosition. A display update resets the media
 * state and then either shows the error message or fills in icon, thumbnail, title and the flip
 * and seek-bar settings for the new media type. Play failures post CastFailRunnable.
 */
package com.torvonix.softcontroller.ott;

import android.text.TextUtils;

import com.torvonix.mediacast.controller.DisplayState;
import com.torvonix.mediacast.controller.MediaCastController;
import com.torvonix.mediacast.controller.PlaybackListener;

final class OttPlaybackListener implements PlaybackListener {
  final OttFragment fragment;

  OttPlaybackListener(OttFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onDurationChanged(int duration) {
    // Keeps both the raw duration and its formatted text, so the label is not reformatted on every
    // redraw.
    this.fragment.duration = duration;
    this.fragment.durationText = MediaCastController.formatTime(duration);
  }

  @Override
  public final void onPositionChanged(int progress) {
    // Positions of 0 and positions equal to the current progress are dropped here, before any
    // UI-thread work is posted.
    if (progress > 0 && this.fragment.progress != progress) {
      this.fragment.getActivity().runOnUiThread(new SeekProgressRunnable(this, progress));
    }
  }

  @Override
  public final void onDisplayUpdate(DisplayState displayState) {
    new StringBuilder("initialize :: ").append(displayState.fileName);
    try {
      // Resetting first keeps fields from the previous item from carrying over into the new one.
      this.fragment.resetMediaState();
      this.fragment.centerText = displayState.errorMessage;
      // A non-empty error message posts the NONE anchor message and skips all the media fields
      // below.
      if (!TextUtils.isEmpty(this.fragment.centerText)) {
        this.fragment.getActivity().runOnUiThread(new SendNoneAnchorRunnable(this));
      } else {
        if (displayState.icon != null) {
          this.fragment.overlayIcon = displayState.icon;
        }
        if (displayState.thumbnail != null) {
          this.fragment.thumbnail = this.fragment.cropThumbnail(displayState);
          this.fragment.roundThumbnail = null;
          this.fragment.showThumbnail = true;
        }
        if (TextUtils.isEmpty(this.fragment.titleText) || !this.fragment.titleText.equals(displayState.fileName)) {
          this.fragment.titleText = displayState.fileName;
          // Names longer than 20 characters are cut to their first 20 and given "...", so a
          // 25-character name shows as 23 characters.
          if (this.fragment.titleText.length() > 20) {
            this.fragment.titleText = displayState.fileName.substring(0, 20);
            this.fragment.titleText = this.fragment.titleText.concat("...");
          }
        }
        // flipMode is 0 for image, 1 for audio or video, and -1 for any other type.
        this.fragment.flipMode = displayState.mediaType.equals("image") ? 0 : !displayState.mediaType.equals("audio") && !displayState.mediaType.equals("video") ? -1 : 1;
        // Only images get the 5000 ms flip time and a hidden seek bar; every other mode, -1
        // included, gets 30000 ms and a visible seek bar.
        if (this.fragment.flipMode == 0) {
          this.fragment.flipTime = 5000;
          this.fragment.seekbarVisible = false;
        } else {
          this.fragment.seekbarVisible = true;
          this.fragment.flipTime = 30000;
        }
        // The seek-bar refresh is posted only when a thumbnail is present after the reset above.
        if (this.fragment.thumbnail != null) {
          this.fragment.getActivity().runOnUiThread(new SeekBarRefreshRunnable(this));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void onPlayFailed() {
    this.fragment.getActivity().runOnUiThread(new CastFailRunnable(this));
  }

  void applyPosition(int position) {
    this.fragment.positionText = MediaCastController.formatTime(position);
    this.fragment.setProgress(position);
    // Clearing both markers ends any pending-seek filtering, so later positions are applied
    // without the range check in SeekProgressRunnable.
    this.fragment.lastSeekPosition = -1;
    this.fragment.pendingSeekPosition = -1;
  }
}
