package com.torvonix.softcontroller.ui.ott;

import com.torvonix.favorites.FavouritesData;

final class FavoriteUpdateRunnable implements Runnable {
  final OttFragment fragment;

  FavoriteUpdateRunnable(OttFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void run() {
    // The favorites listener is registered only when favorites are available.
    if (this.fragment.isFavoriteAvailable()) {
      FavouritesData.getInstance(this.fragment.getActivity()).setListener(this.fragment.favoriteListener);
    }
  }
}
