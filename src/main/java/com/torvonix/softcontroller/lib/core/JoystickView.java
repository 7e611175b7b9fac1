/*
 * Draws an on-screen analog stick: a base bitmap fixed at the view's center, and a thumb bitmap
 * that follows the finger inside a circle of one third of the view width. setImages must run after
 * the view is measured, because it takes the center and radius from the measured size. It also
 * installs the touch listener that the public constructor builds. Each touch event moves the
 * thumb, redraws, and passes a position to notifyValues, which scales it to 0 to 255 and hands the
 * listener both the previous and the new pair. JoystickTouchCallback receives raw offsets from
 * center on touch-down and on release.
 */
package com.torvonix.softcontroller.lib.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public final class JoystickView extends View {

    private int paddingY;
    private int paddingX;
    private int minimumPadding;
    /**
     * Full-scale values reported by notifyValues. A position at the far edge of the base box maps
     * to 255.
     */
    private float rangeX;
    private float rangeY;
    private Bitmap thumbBitmap;
    private Bitmap baseBitmap;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Fixed center taken from the measured size in setImages. baseX and baseY are reset to it on
     * every event, so the base never moves.
     */
    private int originX;
    private int originY;
    private int baseX;
    private int baseY;
    private Paint paint;
    private int thumbRadius;
    /**
     * Set to one third of the measured width. The thumb center can move this distance minus half
     * the thumb's size from the center.
     */
    private int radius;
    protected float thumbX;
    protected float thumbY;
    private int mode;
    private JoystickTouchCallback callback;
    private Context context;

    private JoystickView.ValuesChangedListener valuesListener;
    OnTouchListener touchListener;
    /**
     * Set to -1 until the first report, so the first onValuesChanged call sees -1 as its previous
     * pair.
     */
    private float previousX;
    private float previousY;

    public JoystickView(Context context) {
        // Runs the private constructor first so the ranges and previous values hold their defaults
        // before the listener is created.
        this(context, (byte)0);
        this.context = context;
        this.touchListener = new OnTouchListener() {
            public final boolean onTouch(View view, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // ACTION_UP and ACTION_CANCEL release the stick. Every other action tracks the
                // finger.
                if(event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    // On touch-down the callback gets the finger's offset from center. x and y are
                    // then replaced by the center, so the thumb starts centered, not under the
                    // finger. The report here is centered: with a 200-wide base and no padding,
                    // 100 * 255 / 200 = 127.5.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        if(JoystickView.this.callback != null) {
                            JoystickView.this.callback.onMove((int)x - JoystickView.this.originX,
                                    (int)y - JoystickView.this.originY);
                        }

                        JoystickView.this.baseX = JoystickView.this.originX;
                        x = (float)JoystickView.this.baseX;
                        JoystickView.this.baseY = JoystickView.this.originY;
                        y = (float)JoystickView.this.baseY;
                        JoystickView.this.notifyValues((float)(JoystickView.this.baseBitmap.getWidth() / 2 + JoystickView.this.paddingX), (float)(JoystickView.this.baseBitmap.getHeight() / 2 + JoystickView.this.paddingY), true);
                    }

                    JoystickView.this.baseX = JoystickView.this.originX;
                    JoystickView.this.baseY = JoystickView.this.originY;
                    // A box around the base, widened by padding on each side. Finger positions are
                    // clamped to this box before they are reported.
                    int top = JoystickView.this.baseY - JoystickView.this.baseBitmap.getHeight() / 2 - JoystickView.this.paddingY;
                    int bottom = JoystickView.this.baseY + JoystickView.this.baseBitmap.getHeight() / 2 + JoystickView.this.paddingY;
                    int left = JoystickView.this.baseX - JoystickView.this.baseBitmap.getWidth() / 2 - JoystickView.this.paddingX;
                    int right = JoystickView.this.baseX + JoystickView.this.baseBitmap.getWidth() / 2 + JoystickView.this.paddingX;
                    // Inside the reach, the thumb sits under the finger. Example: a 600-wide view
                    // gives radius 200, and an 80-wide thumb gives a reach of 160.
                    if(Math.sqrt(Math.pow(x - JoystickView.this.baseX, 2.0D) +
                            Math.pow(y - JoystickView.this.baseY, 2.0D)) <=
                            (double)(JoystickView.this.radius - JoystickView.this.thumbBitmap.getWidth() / 2)) {
                        JoystickView.this.thumbX = x;
                        JoystickView.this.thumbY = y;
                    } else {
                        // Outside the movement circle: keep the thumb on its edge
                        double angle = Math.atan2(y - JoystickView.this.baseY, x - JoystickView.this.baseX);
                        JoystickView joystick = JoystickView.this;
                        double trig = Math.cos(angle);
                        double reach = (double)(JoystickView.this.radius - JoystickView.this.thumbBitmap.getWidth() / 2);
                        double center = (double)JoystickView.this.baseX;
                        joystick.thumbX = (float)(trig * reach + center);
                        joystick = JoystickView.this;
                        trig = Math.sin(angle);
                        reach = (double)(JoystickView.this.radius - JoystickView.this.thumbBitmap.getHeight() / 2);
                        center = (double)JoystickView.this.baseY;
                        joystick.thumbY = (float)(trig * reach + center);
                    }

                    JoystickView.this.invalidate();
                    // The reported value comes from the finger position clamped to the box, not
                    // from the thumb, so it ranges from 0 to the box size on each axis. For
                    // example, a 200-wide base with no padding and a finger 50 px right of center
                    // gives 150, which notifyValues scales to 191.25.
                    if(x < (float)left) {
                        if(y < (float)top) {
                            JoystickView.this.notifyValues(0.0F, 0.0F, false);
                        } else if(y < (float)bottom) {
                            JoystickView.this.notifyValues(0.0F, y - (float)top, false);
                        } else {
                            JoystickView.this.notifyValues(0.0F, (float)(bottom - top), false);
                        }
                    } else if(x < (float)right) {
                        if(y < (float)top) {
                            JoystickView.this.notifyValues(x - (float)left, 0.0F, false);
                        } else if(y < (float)bottom) {
                            JoystickView.this.notifyValues(x - (float)left, y - (float)top, false);
                        } else {
                            JoystickView.this.notifyValues(x - (float)left, (float)(bottom - top), false);
                        }
                    } else if(y < (float)top) {
                        JoystickView.this.notifyValues((float)(right - left), 0.0F, false);
                    } else if(y < (float)bottom) {
                        JoystickView.this.notifyValues((float)(right - left), y - (float)top, false);
                    } else {
                        JoystickView.this.notifyValues((float)(right - left), (float)(bottom - top), false);
                    }

                    return true;
                } else {
                    // On release or cancel the thumb returns to center and a centered value is
                    // reported. The callback then gets onMove(0, 0) followed by onRelease.
                    JoystickView.this.baseX = JoystickView.this.originX;
                    JoystickView.this.thumbX = (float)JoystickView.this.baseX;
                    JoystickView.this.baseY = JoystickView.this.originY;
                    JoystickView.this.thumbY = (float)JoystickView.this.baseY;
                    JoystickView.this.notifyValues((float)(JoystickView.this.baseBitmap.getWidth() / 2 + JoystickView.this.paddingX), (float)(JoystickView.this.baseBitmap.getHeight() / 2 + JoystickView.this.paddingY), true);
                    if(JoystickView.this.callback != null) {
                        JoystickView.this.callback.onMove(0, 0);
                    }

                    JoystickView.this.invalidate();
                    if(JoystickView.this.callback != null) {
                        JoystickView.this.callback.onRelease();
                    }

                    return true;
                }
            }
        };
    }

    private JoystickView(Context context, byte unused) {
        super(context, null);
        this.minimumPadding = 0;
        this.rangeX = 255.0F;
        this.rangeY = 255.0F;
        this.previousX = -1.0F;
        this.previousY = -1.0F;
        this.context = context;
    }

    /**
     * Without a listener nothing is reported and the previous pair stays unchanged. Otherwise each
     * coordinate is multiplied by its range and divided by the base size plus both paddings, and
     * the scaled pair becomes the previous pair for the next call.
     */
    protected final void notifyValues(float x, float y, boolean centered) {
        if(this.valuesListener != null) {
            float scaledX = x * this.rangeX / (float)(this.baseBitmap.getWidth() + this.paddingX * 2);
            float scaledY = y * this.rangeY / (float)(this.baseBitmap.getHeight() + this.paddingY * 2);
            this.valuesListener.onValuesChanged(this.previousX, this.previousY, scaledX, scaledY, centered);
            this.previousX = scaledX;
            this.previousY = scaledY;
        }
    }

    public final void setImages(Bitmap thumb, Bitmap base) {
        this.thumbBitmap = thumb;
        this.baseBitmap = base;
        this.mode = JoystickView.Mode.FIRST;
        // thumbRadius is half the thumb width plus paddingX, and getMinimumPadding reports it.
        this.thumbRadius = this.thumbBitmap.getWidth() / 2 + this.paddingX;
        this.minimumPadding = this.thumbRadius;
        // Read here, not in onMeasure. Calling setImages before the view is measured yields 0,
        // which puts the center at the top-left corner and makes the radius 0.
        this.measuredWidth = this.getMeasuredWidth();
        this.measuredHeight = this.getMeasuredHeight();
        int center = this.measuredWidth / 2;
        this.originX = center;
        this.baseX = center;
        float centerX = (float)this.originX;
        this.thumbX = centerX;
        this.radius = this.measuredWidth / 3;
        center = this.measuredHeight / 2;
        this.originY = center;
        this.baseY = center;
        this.thumbY = (float)this.originY;
        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
        // Touches are handled only from this point on. onDraw also needs both bitmaps, so
        // setImages must run before the first draw.
        this.setOnTouchListener(this.touchListener);
        this.invalidate();
    }

    public final int getMinimumPadding() {
        return minimumPadding;
    }

    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each bitmap is drawn with its own center on its tracked point: the base on baseX and
        // baseY, the thumb on thumbX and thumbY.
        canvas.drawBitmap(this.baseBitmap, (float)(this.baseX - this.baseBitmap.getWidth() / 2), (float)(this.baseY - this.baseBitmap.getHeight() / 2), this.paint);
        canvas.drawBitmap(this.thumbBitmap, this.thumbX - (float)(this.thumbBitmap.getWidth() / 2), this.thumbY - (float)(this.thumbBitmap.getHeight() / 2), this.paint);
    }

    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setJoystickTouchCallback(JoystickView.JoystickTouchCallback callback) {
        this.callback = callback;
    }

    public final void setValuesChangedListener(JoystickView.ValuesChangedListener listener) {
        this.valuesListener = listener;
    }

    /**
     * Forces a redraw whenever visibility changes, so the thumb is shown at its current position.
     */
    public final void setVisibility(int visibility) {
        super.setVisibility(visibility);
        this.invalidate();
    }

    public interface JoystickTouchCallback {
       void onRelease();

        void onMove(int dx, int dy);
    }

    public interface ValuesChangedListener {
        void onValuesChanged(float previousX, float previousY, float x, float y, boolean centered);
    }

    /**
     * Integer constants for the mode field. setImages stores FIRST.
     */
    static final class Mode {
        public static final int FIRST;
        public static final int SECOND;

        static {
            FIRST = 1;
            SECOND = 2;
        }

        protected Mode() {
        }
    }


}
