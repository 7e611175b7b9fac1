/*
 * Declares one callback that takes a view and its motion event and returns a boolean.
 */
package com.torvonix.softcontroller.lib.core;

import android.view.MotionEvent;
import android.view.View;

/**
 * Same signature as View.OnTouchListener.onTouch.
 */
public interface TouchHandler {
    abstract boolean onMultiTouch(View v, MotionEvent event);
}
