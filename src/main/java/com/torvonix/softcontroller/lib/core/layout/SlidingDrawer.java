/*
 * Extends the framework drawer so callers can read whether it is open and follow its position on
 * every draw. The open and close listener setters wrap the given listener, so the opened flag is
 * updated even when null is passed. dispatchDraw reports the content's top divided by the drawer
 * height, after the children have been drawn.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The framework's SlidingDrawer with a public open state and a listener that follows the drawer
 * as it moves: progress is the content's offset over the drawer's height (about 0 when open, 1
 * when closed).
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

    public interface OnAnimationProgressChangeListener {
        void onAnimationProgressChanged(float progress);
    }

    /**
     * Starts false and changes only inside the wrapped callbacks, so it stays false unless
     * setOnDrawerOpenListener has been called.
     */
    public boolean opened = false;
    private OnAnimationProgressChangeListener progressListener;

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnDrawerOpenListener(final OnDrawerOpenListener listener) {
        super.setOnDrawerOpenListener(new OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                // Set before the caller's listener runs, so that listener already reads opened as
                // true.
                opened = true;
                if (listener != null) {
                    listener.onDrawerOpened();
                }
            }
        });
    }

    @Override
    public void setOnDrawerCloseListener(final OnDrawerCloseListener listener) {
        super.setOnDrawerCloseListener(new OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                // Cleared before the caller's listener runs, matching the order used on open.
                opened = false;
                if (listener != null) {
                    listener.onDrawerClosed();
                }
            }
        });
    }

    public void setAnimationProgressChangeListener(OnAnimationProgressChangeListener listener) {
        this.progressListener = listener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View content = getContent();
        // Hidden content is skipped, and the height check keeps the division below from ever being
        // by zero.
        if (progressListener != null && content != null && content.getVisibility() == View.VISIBLE && getHeight() > 0) {
            // For example, content top 300 in a drawer 600 tall gives 0.5; a top of 0 gives 0.
            progressListener.onAnimationProgressChanged((float) content.getTop() / getHeight());
        }
    }
}
