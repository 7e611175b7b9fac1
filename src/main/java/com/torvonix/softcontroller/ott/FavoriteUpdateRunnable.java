/*
 * Runnable that, when the fragment says favourites can be browsed, registers the fragment's
 * item-click callback on the shared FavouritesData instance.
 */
package com.torvonix.softcontroller.ott;

import com.torvonix.favorites.FavouritesData;

final class FavoriteUpdateRunnable implements Runnable {
  final OttFragment fragment;

  FavoriteUpdateRunnable(OttFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void run() {
    if (this.fragment.canBrowseFavorites()) {
      FavouritesData.getInstance(this.fragment.getActivity()).setListener(this.fragment.itemClickCallback);
    }
  }
}
