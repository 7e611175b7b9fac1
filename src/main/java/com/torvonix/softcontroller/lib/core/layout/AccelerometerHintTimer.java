/*
 * Hides the owner's accelerometer hint view when a two-second countdown ends; buildLayout starts
 * it right after it makes the hint visible.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.os.CountDownTimer;
import android.view.View;

final class AccelerometerHintTimer extends CountDownTimer {

    final GenericScreenLayout owner;

    AccelerometerHintTimer(GenericScreenLayout genericScreenLayout) {
        // The countdown runs 2000 ms with a tick each 1000 ms, but ticks do nothing, so only the
        // end has an effect.
        super(1000 * 2, 1000);
        this.owner = genericScreenLayout;
    }

    @Override
    public void onFinish() {

        owner.accelerometerView.setVisibility(View.GONE);

    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
