/*
 * An image button that hands each touch event to an optional TouchHandler, and behaves as a plain
 * ImageButton when none is set.
 */
package com.torvonix.softcontroller.lib.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class MultiTouchImageButton extends ImageButton {
    private TouchHandler multiTouchListener;

    // View 와 마찬가지로 생성자를 만들어준다.
    public MultiTouchImageButton(Context context) {
        super(context);
    }

    public MultiTouchImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiTouchImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // 아래된 onTouchEvent 메소드만 Override 시켜줬다.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When a handler is set, its return value decides whether the event is consumed, and the
        // superclass press and click handling is skipped.
        if (multiTouchListener != null) {
            return multiTouchListener.onMultiTouch(this, event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Passing null restores the default ImageButton touch handling.
     */
    public void setOnMultiTouchlistener(TouchHandler multiTouchListener) {
        this.multiTouchListener = multiTouchListener;
    }
}
