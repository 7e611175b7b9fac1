/*
 * Watches the touchpad label. When the label changes to the shrink text, it sets the joystick
 * margins to 0 and removes the latest align listener from the anchor, so a later layout pass will
 * not move the stick back to the anchor.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.FrameLayout;

import com.torvonix.softcontroller.lib.R;

final class TouchpadTextWatcher implements TextWatcher {

    final GenericScreenLayout owner;

    TouchpadTextWatcher(GenericScreenLayout genericScreenLayout) {
        this.owner = genericScreenLayout;
    }

    public void afterTextChanged(Editable editable) {
        try {
            // The comparison ignores case. Any other text, or a missing joystick, leaves
            // everything unchanged.
            if (editable
                    .toString()
                    .equalsIgnoreCase(
                            owner.activity.getResources().getString(
                                    R.string.text_touchpad_shrink))
                    && owner.joystick != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) owner.joystick
                        .getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.bottomMargin = 0;
                owner.joystick.setLayoutParams(layoutParams);

                {
                    // The inner catch only logs a failed listener removal, so the margin reset
                    // above is kept.
                    try {
                        if (owner.anchorButton != null
                                && owner.layoutListener != null) {
                            owner.anchorButton
                                    .getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(
                                            owner.layoutListener);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the final text is examined, so this callback and onTextChanged are empty.
     */
    public void beforeTextChanged(CharSequence charsequence, int i, int j,
                                  int k) {
    }

    public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
    }

}
