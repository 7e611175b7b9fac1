/*
 * RecyclerView decoration that puts the same fixed inset around every item, whatever its position
 * or the list state.
 */
package com.torvonix.softcontroller.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing = 2;

    @Override
    public final void getItemOffsets(Rect outRect, View itemView, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, itemView, parent, state);

        // The 2-pixel inset is applied on all four sides, so two neighbouring items end up 4
        // pixels apart and the outer items sit 2 pixels in from the list edge.
        outRect.bottom = spacing;
        outRect.right = spacing;
        outRect.left = spacing;
        outRect.top = spacing;
    }
}
