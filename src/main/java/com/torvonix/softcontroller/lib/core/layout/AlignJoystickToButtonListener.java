/*
 * Performs the same one-shot alignment of the joystick to the anchor's screen x as
 * AlignJoystickListener. buildLayout registers it when the left panel has no button in slots 1 or
 * 2 and a spacer button becomes the anchor.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

final class AlignJoystickToButtonListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    final GenericScreenLayout owner;

    AlignJoystickToButtonListener(GenericScreenLayout genericScreenLayout) {

        owner = genericScreenLayout;
    }

    @Override
    public void onGlobalLayout() {
        if (owner.joystick != null) {
            int btnXPosition[] = new int[2];
            owner.anchorButton.getLocationOnScreen(btnXPosition);
            // The margin is the anchor x minus the padding, so an anchor at x=60 with padding 20
            // gives 40.
            owner.joystickLeftMargin = -(owner.joystick.getMinimumPadding() - btnXPosition[0]);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) owner.joystick
                    .getLayoutParams();
            layoutParams.leftMargin = owner.joystickLeftMargin;
            layoutParams.gravity = Gravity.BOTTOM;
            owner.joystick.setLayoutParams(layoutParams);

        }

        // The listener is dropped after one pass, whether or not a joystick exists.
        owner.anchorButton.getViewTreeObserver()
                .removeGlobalOnLayoutListener(this);
    }

}
