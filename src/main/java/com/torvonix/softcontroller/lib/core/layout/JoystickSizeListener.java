/*
 * Sizes the joystick from the left panel after layout and loads its normal and pressed images by
 * asset name. buildLayout registers it on the root view tree. It reruns on the first three global
 * layout passes and then removes itself.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torvonix.softcontroller.lib.core.BitmapUtils;
import com.torvonix.softcontroller.lib.core.DynamicAssetManager;

final class JoystickSizeListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    final GenericScreenLayout owner;
    final LinearLayout panel;
    final String assetName;
    int layoutPasses;

    JoystickSizeListener(GenericScreenLayout genericScreenLayout, LinearLayout linearLayout,
                         String mAssetName) {
        owner = genericScreenLayout;
        panel = linearLayout;
        assetName = mAssetName;
        layoutPasses = 0;
    }

    public void onGlobalLayout() {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) owner.joystick
                .getLayoutParams();
        // The sizes are measured once and kept in owner, so later passes and later builds reuse
        // them. For example, a 300×800 panel gives a 300×400 stick.
        if (owner.joystickWidth == 0)
            owner.joystickWidth = panel.getWidth();
        if (owner.joystickHeight == 0)
            owner.joystickHeight = panel.getHeight() / 2;
        layoutParams.width = owner.joystickWidth;
        layoutParams.height = owner.joystickHeight;
        // Both margins are reset to 0, replacing the offsets buildLayout set.
        layoutParams.bottomMargin = 0;
        layoutParams.leftMargin = 0;
        owner.joystick.setLayoutParams(layoutParams);

        // The pressed image uses the same asset name with "_pressed" appended.
        owner.joystick
                .setImages(BitmapUtils.drawableToBitmap(DynamicAssetManager.getAssetDrawable(owner.activity,
                        this.assetName)), BitmapUtils
                        .drawableToBitmap(DynamicAssetManager.getAssetDrawable(owner.activity,
                                this.assetName + "_pressed")));
        owner.joystick.invalidate();

        // Stop listening after a few layout passes
        layoutPasses++;
        // Calls one and two keep listening. The third call brings layoutPasses to 3 and removes
        // the listener.
        if (layoutPasses > 2) {
            owner.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

    }
}
