/*
 * Gives every RecyclerView item a fixed 5-pixel gap below it and to its right, and leaves the top
 * and left offsets at zero.
 */
package com.torvonix.screensaver;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {
  private final int spacing;

  public SpacingDecoration() {
    this.spacing = 5;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    outRect.bottom = spacing;
    outRect.right = spacing;
  }
}
