/*
 * Clicking the accelerometer hint hides it at once, without waiting for the timer.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.view.View;

final class HideOnClickListener implements android.view.View.OnClickListener {
    final GenericScreenLayout owner;

    HideOnClickListener(GenericScreenLayout genericScreenLayout) {
        this.owner = genericScreenLayout;
    }

    @Override
    public void onClick(View v) {
        owner.accelerometerView.setVisibility(View.GONE);
    }

}
