/*
 * Process-wide holder shared with FavouritesActivity: the activity fills itemsByPosition with each
 * tab's shortcuts and takeItems hands each list out once. setListener stores the playback callback
 * and opens FavouritesActivity, which calls the callback's onPause after saving. sendBroadcast
 * sends local broadcasts carrying a string extra named name.
 */
package com.torvonix.favorites;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvonix.softcontroller.callback.PlaybackCallback;
import com.torvonix.softcontroller.model.Shortcut;

import java.util.HashMap;
import java.util.List;

public final class FavouritesData {
  private static FavouritesData instance;
  public int maxItems;
  public int version;
  private final int capacity = 12;
  HashMap<Integer, List<Shortcut>> itemsByPosition;
  private String prefsName = "FavsData";
  Context context;
  PlaybackCallback listener = null;

  private FavouritesData(Context context) {
    this.context = context;
  }

  /**
   * The first context passed is kept for the life of the process; later calls ignore their
   * argument.
   */
  public static FavouritesData getInstance(Context context) {
    if (instance == null) {
      instance = new FavouritesData(context);
    }
    return instance;
  }

  /**
   * Returns the list for a position and removes it, so a second call for the same position returns
   * null.
   */
  public final List<Shortcut> takeItems(int position) {
    try {
      return this.itemsByPosition.get(position);
    } finally {
      itemsByPosition.remove(Integer.valueOf(position));
    }
  }

  public final void setListener(PlaybackCallback listener) {
    this.listener = listener;
    Intent intent = new Intent(context, FavouritesActivity.class);
    context.startActivity(intent);
  }

  public final void sendBroadcast(String action, String value) {
    try {
      Intent broadcastIntent = new Intent(action);
      broadcastIntent.putExtra("name", value);
      android.support.v4.content.LocalBroadcastManager.getInstance(this.context).sendBroadcast(broadcastIntent);
    } catch (Exception e) {
      Log.e(this.prefsName, "", e);
    }
  }
}
