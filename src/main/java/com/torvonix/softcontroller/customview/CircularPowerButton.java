/*
 * Draws a custom button as a filled circle with a power icon centred in it. The fill colour comes
 * from a pressed flag that callers set through setPressed. Geometry, paints and the icon are set
 * up lazily on the first draw and then reused. The circle is pushed against the right edge of the
 * view, not centred.
 */
package com.torvonix.softcontroller.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torvonix.airtel.softgamepad.R;

public class CircularPowerButton extends View {

    private Paint unpressedPaint;
    private Paint pressedPaint;
    private final String label = "SearchButton";
    private int width = 0, height = 0;
    private int centerX, centerY, radius;
    private Bitmap icon = null, spareBitmap = null, overlayBitmap = null;
    private boolean pressed = false;
    private boolean enabled = false;

    public CircularPowerButton(Context context) {
        super(context);

    }

    public CircularPowerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Setup runs only while no size is stored, so the size is captured once. A view measured
        // at 0 by 0 repeats this setup on every draw.
        if (width == 0 && height == 0) {
            width = this.getMeasuredWidth();
            height = this.getMeasuredHeight();

            centerX = width / 2;
            centerY = height / 2;
            // Example: a 200 by 120 view gives radius 60, so the circle centre is at x = 200 - 60
            // = 140 and the circle spans x from 80 to 200.
            radius = (width > height ? height : width) / 2; // radius from the smaller of width and height

            unpressedPaint = new Paint();
            unpressedPaint.setAntiAlias(true);
            unpressedPaint.setColor(getResources().getColor(R.color.button_unpressed_state_color));
            pressedPaint = new Paint();
            pressedPaint.setAntiAlias(true);
            pressedPaint.setColor(getResources().getColor(R.color.button_pressed_state_color));

            icon = BitmapFactory.decodeResource(getResources(), R.drawable.power);

        }
        if (this.isPressed())
            canvas.drawCircle(width - radius, centerY, radius, pressedPaint);
        else
            canvas.drawCircle(width - radius, centerY, radius, unpressedPaint);

        // The x offset uses the same width - radius centre as the circle, minus half the icon
        // width, so the icon stays centred on the right-aligned circle.
        canvas.drawBitmap(icon, width - radius - icon.getWidth() / 2, centerY
                - icon.getHeight() / 2, null);

    }

    @Override
    public boolean isPressed() {
        return pressed;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Only stores the flag that onDraw reads; nothing here redraws the view.
        this.pressed = pressed;
    }

}
