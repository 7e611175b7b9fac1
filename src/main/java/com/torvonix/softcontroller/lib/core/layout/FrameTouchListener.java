/*
 * Any touch on the root frame shrinks an expanded touchpad and hides the accelerometer hint.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.view.MotionEvent;
import android.view.View;

final class FrameTouchListener implements android.view.View.OnTouchListener {

    final GenericScreenLayout owner;

    FrameTouchListener(GenericScreenLayout genericScreenLayout) {
        this.owner = genericScreenLayout;
    }

    public final boolean onTouch(View view, MotionEvent motionevent) {
        if (TouchpadListener.isExpanded(owner.touchpadLayout))
            owner.shrinkTouchpad();
        owner.accelerometerView.setVisibility(View.GONE);
        // Returning false leaves the event unconsumed, so the frame's normal touch handling still
        // runs.
        return false;
    }

}
