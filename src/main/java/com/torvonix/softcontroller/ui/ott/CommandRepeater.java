package com.torvonix.softcontroller.ui.ott;

import com.torvonix.softcontroller.model.Settings2;

/**
 * Sends once, pauses a fixed 1000, then resends every repeatDelay until commandStopped is set.
 */
final class CommandRepeater implements Runnable {
  final OttFragment fragment;
  final int firstDelay;
  final Settings2 settings;

  CommandRepeater(OttFragment fragment, Settings2 settings) {
    this.fragment = fragment;
    this.settings = settings;
    this.firstDelay = 1000;
  }

  @Override
  public final void run() {
    try {
      this.fragment.commandStopped = false;
      // Any initialDelay other than -1 is sent as the key; -1 selects the command set.
      if (this.fragment.initialDelay != -1) {
        this.fragment.gamepadManager.sendKey(this.fragment.initialDelay);
      } else {
        this.fragment.runCommandSet(this.settings.commandSet);
      }
      Thread.sleep(this.firstDelay);
      do {
        if (this.fragment.commandStopped) {
          return;
        }

        if (this.fragment.initialDelay != -1) {
          this.fragment.gamepadManager.sendKey(this.fragment.initialDelay);
        } else {
          this.fragment.runCommandSet(this.settings.commandSet);
        }
        // A repeatDelay of zero or less repeats with no pause.
        if (this.fragment.repeatDelay > 0) {
          Thread.sleep(this.fragment.repeatDelay);
        }
      } while (!this.fragment.commandStopped);

      return;
    } catch (Exception ex) {
      return;
    }
  }
}
