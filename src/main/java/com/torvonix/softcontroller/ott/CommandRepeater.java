/*
 * Key repeater run on a background thread while a control is held. It fires once at once, waits a
 * fixed 1000 ms, then repeats every repeatInterval ms until another thread sets the fragment's
 * commandReleased flag. Each firing sends repeatKeyCode to the gamepad manager if it is set (not
 * -1); otherwise it runs the settings' command set through the fragment's UI-thread helper.
 */
package com.torvonix.softcontroller.ott;

import com.torvonix.softcontroller.model.Settings2;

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
      // Clearing the flag first keeps an earlier release from ending this run at once.
      this.fragment.commandReleased = false;
      if (this.fragment.repeatKeyCode != -1) {
        this.fragment.gamepadManager.sendKey(this.fragment.repeatKeyCode);
      } else {
        this.fragment.runActionOnUiThread(this.settings.commandSet);
      }
      Thread.sleep(this.firstDelay);
      do {
        // The flag is checked before each repeat, so a release during the 1000 ms wait stops the
        // run after that single first firing.
        if (this.fragment.commandReleased) {
          return;
        }

        if (this.fragment.repeatKeyCode != -1) {
          this.fragment.gamepadManager.sendKey(this.fragment.repeatKeyCode);
        } else {
          this.fragment.runActionOnUiThread(this.settings.commandSet);
        }
        // With an interval of 0 or less there is no pause, and the loop repeats as fast as it can
        // until released.
        if (this.fragment.repeatInterval > 0) {
          Thread.sleep(this.fragment.repeatInterval);
        }
      } while (!this.fragment.commandReleased);

      return;
    } catch (Exception ex) {
      return;
    }
  }
}
