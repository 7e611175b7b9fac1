/*
 * Waits 20 s in one-second steps, then ends the current search: it stops discovery, unregisters
 * the search receiver, reports status 2 if no TV connected and clears busy. An interrupt cuts the
 * wait short, but the cleanup still runs.
 */
package com.torvonix.mediacast.dlna;

final class SearchTimeoutTask
  implements Runnable
{
  final DlnaManager manager;

  SearchTimeoutTask(DlnaManager paramDlnaManager)
  {
    this.manager = paramDlnaManager;
  }

  @Override
  public final void run()
  {
    try
    {
      int i = 0;
      while (i < 20)
      {
        Thread.sleep(1000L);i++;
      }
    }
    catch (InterruptedException localInterruptedException) {}
    this.manager.session.stopSearch();
    try
    {
      if (this.manager.searchReceiver != null) {
        this.manager.context.unregisterReceiver(this.manager.searchReceiver);
      }
    }
    catch (Exception localException) {}
    if (!this.manager.connected) {
      this.manager.notifyStatus(2);
    }
    this.manager.busy = false;
  }
}
