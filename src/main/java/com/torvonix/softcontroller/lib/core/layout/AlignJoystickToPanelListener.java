/*
 * Performs the same one-shot alignment of the joystick to the anchor as the other align listeners.
 * buildLayout registers it only when the joystick uses the right-stick code and the right panel
 * has no button in slots 4 or 5, so a spacer there becomes the anchor.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

final class AlignJoystickToPanelListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    final GenericScreenLayout owner;

    AlignJoystickToPanelListener(GenericScreenLayout genericScreenLayout) {

        owner = genericScreenLayout;
    }

    @Override
    public void onGlobalLayout() {

        if (owner.joystick != null) {
            int btnXPosition[] = new int[2];
            owner.anchorButton.getLocationOnScreen(btnXPosition);

            // The padding is subtracted from the anchor's x. For example, x=900 with padding 30
            // gives a left margin of 870.
            owner.joystickLeftMargin = -(owner.joystick
                    .getMinimumPadding()
                    - btnXPosition[0]);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) owner.joystick
                    .getLayoutParams();
            layoutParams.leftMargin = owner.joystickLeftMargin;
            layoutParams.gravity = Gravity.BOTTOM;
            owner.joystick.setLayoutParams(layoutParams);
        }

        // Removing itself keeps later layout passes from moving the stick back after it has been
        // dragged.
        owner.anchorButton.getViewTreeObserver()
                .removeGlobalOnLayoutListener(this);
    }

}
