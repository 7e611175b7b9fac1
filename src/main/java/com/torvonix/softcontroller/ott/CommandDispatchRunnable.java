/*
 * Runnable that turns a command set into a call on the fragment's cast controller, picking the
 * action from the name of the set's first end command.
 */
package com.torvonix.softcontroller.ott;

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
    // Only element 0 of endCommands is read, so the list must hold at least one entry; names other
    // than the four below do nothing.
    switch (this.commandSet.endCommands.get(0).name) {
      case "playpause":
        // playpause toggles: a paused cast is resumed through reload(), anything else is paused.
        if (this.fragment.castController.isPaused()) {
          this.fragment.castController.reload();
          return;
        }

        this.fragment.castController.pause();
        return;
      case "stop":
        this.fragment.castController.stopPlayback(true);
        // After stopping, the fragment's cached media state is cleared as well, so the stopped
        // item no longer shows.
        this.fragment.resetMediaState();
        return;
      case "next":
        this.fragment.castController.nextItem();
        return;
      case "previous":
        this.fragment.castController.previousItem();
        return;
      default:
        return;
    }
  }
}
