/*
 * Lines the joystick up horizontally with the owner's anchor button once the view tree has been
 * laid out, and then unregisters itself so it acts on a single layout pass. buildLayout registers
 * it on each left-panel button that it makes the anchor.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

final class AlignJoystickListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    final GenericScreenLayout owner;
    final int position;

    AlignJoystickListener(GenericScreenLayout genericScreenLayout, int pos) {

        owner = genericScreenLayout;
        position = pos;
    }

    @Override
    public void onGlobalLayout() {
        if (owner.joystick != null) {
            int btnXPosition[] = new int[2];
            owner.anchorButton.getLocationOnScreen(btnXPosition);
            // The left margin is the anchor's screen x minus the joystick padding; for example, a
            // button at x=40 with padding 25 gives a margin of 15.
            owner.joystickLeftMargin = -(owner.joystick.getMinimumPadding() - btnXPosition[0]);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) owner.joystick
                    .getLayoutParams();
            layoutParams.leftMargin = owner.joystickLeftMargin;
            layoutParams.gravity = Gravity.BOTTOM;
            owner.joystick.setLayoutParams(layoutParams);

        }

        // Removal also happens when there is no joystick, so the listener never fires a second
        // time.
        owner.anchorButton.getViewTreeObserver()
                .removeGlobalOnLayoutListener(this);
    }
}
