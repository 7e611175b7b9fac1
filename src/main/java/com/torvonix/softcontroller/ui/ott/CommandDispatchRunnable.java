package com.torvonix.softcontroller.ui.ott;

import com.torvonix.softcontroller.model.CommandSet;

final class CommandDispatchRunnable implements Runnable {
  final OttFragment fragment;
  final CommandSet commandSet;

  CommandDispatchRunnable(OttFragment fragment, CommandSet commandSet) {
    this.fragment = fragment;
    this.commandSet = commandSet;
  }

  @Override
  public final void run() {
    // Only the first end command is read, and an empty list throws.
    switch (this.commandSet.endCommands.get(0).name) {
      case "playpause":
        // playpause toggles the player: a paused player is reloaded, otherwise it is paused.
        if (this.fragment.castPlayer.isPaused()) {
          this.fragment.castPlayer.reload();
          return;
        }

        this.fragment.castPlayer.pause();
        return;
      case "stop":
        this.fragment.castPlayer.stopPlayback(true);
        // Stop also clears the seek state. Unknown names fall to default and are ignored.
        this.fragment.resetSeekState();
        return;
      case "next":
        this.fragment.castPlayer.nextItem();
        return;
      case "previous":
        this.fragment.castPlayer.previousItem();
        return;
      default:
        return;
    }
  }
}
