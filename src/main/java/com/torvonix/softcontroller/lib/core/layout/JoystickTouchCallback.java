/*
 * Moves the joystick view with the finger and restores it when released. A move while the touchpad
 * is expanded shrinks the touchpad instead of moving the stick.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.widget.FrameLayout;

import com.torvonix.softcontroller.lib.core.JoystickView;

final class JoystickTouchCallback implements JoystickView.JoystickTouchCallback {

    final GenericScreenLayout owner;

    JoystickTouchCallback(GenericScreenLayout genericScreenLayout) {
        this.owner = genericScreenLayout;
    }


    @Override
    public void onRelease() {

        FrameLayout.LayoutParams layoutParams;
        // On release the touchpad returns to the front, and zero margins put the stick back at its
        // base position.
        owner.touchpadLayout.bringToFront();

        owner.touchpadLayout.invalidate();
        layoutParams = (FrameLayout.LayoutParams) owner.joystick
                .getLayoutParams();

        layoutParams.leftMargin = 0;
        layoutParams.bottomMargin = 0;
        owner.joystick.setLayoutParams(layoutParams);
    }

    @Override
    public void onMove(int x, int y) {

        owner.joystick.bringToFront();
        owner.joystick.invalidate();
        // While the touchpad is expanded, a move only shrinks it; the stick is neither moved nor
        // vibrated.
        if (TouchpadListener.isExpanded(owner.touchpadLayout))
            owner.shrinkTouchpad();
        else {
            owner.vibrate();

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) owner.joystick
                    .getLayoutParams();

            // Negating y means a larger y gives a smaller bottom margin.
            layoutParams.bottomMargin = -y;
            layoutParams.leftMargin = x;
            owner.joystick.setLayoutParams(layoutParams);
        }
    }
}
