/*
 * Turns touches on an on-screen touchpad view into pointer moves and left-button events sent
 * through SoftController. onTouch picks handleTouchpadEvent when bit 8 of sender.getBatteryLevel()
 * is set, otherwise handleDirectTouch; both share the last-position, tap and drag fields, so one
 * gesture's state carries across events. Relative moves go through sendScaledMove, which clamps
 * them, splits them into stepSize chunks and scales them, then through sendMouseMove, which
 * tallies drag offsets so endDrag can send the opposite move. A quick tap sends a press, and a
 * background thread sends the release 50 ms later. With animateTouchpad set, a press grows the
 * view to a 16:9 area 75% of the screen wide, and a release shrinks it after expandDelayMs.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Property;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.torvonix.softcontroller.lib.R;
import com.torvonix.softcontroller.lib.core.SoftController;

/**
 * Listens to on-screen touchpad input events
 * Responsible for receiving touches from touchpad
 * Sends coordinates to {SoftController}
 */
public final class TouchpadListener implements View.OnTouchListener {
    /**
     * Expansion runs for 200 ms; the shrink uses half of that, 100 ms.
     */
    public final int animDuration = 200;
    /**
     * sendScaledMove multiplies moves by 1920 divided by the touchpad width; for a width of 810
     * that is about 2.37.
     */
    private final float referenceWidth = 1920f;
    /**
     * In-range moves are sent in chunks of 8 before scaling, with the leftover sent last.
     */
    int stepSize = 8; // Adjust this to control movement granularity
    /**
     * Only the second constructor sets this.
     */
    boolean animateTouchpad=false;
    /**
     * Sum of the moves sent while dragging; endDrag sends its negation and clears it.
     */
    private int accumX = 0;
    private int accumY = 0;
    /**
     * Position of the previous in-bounds event; each handler takes its delta from it, and it is
     * reset to 0 on release.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Touch-down position, compared with the current one to tell a tap from a drag.
     */
    private int downX=0;
    private int downY=0;
    /**
     * Moving more than 10 px from the down point on either axis cancels the pending tap.
     */
    private int tapSlop=10;
    private int prevX=0;
    private int prevY=0;
    /**
     * When true, the next ACTION_MOVE only clears it and sends nothing; it is set after a release,
     * an expansion, and each move made while the view is not fully expanded.
     */
    private boolean firstMove=true;
    private boolean tapPending = false;
    private boolean dragging = false;
    /**
     * Non-null while a delayed release is waiting, which blocks startDelayedClick from starting a
     * second thread.
     */
    private Thread pressThread=null;
    private int expandDelayMs=2000;
    /**
     * Lower bound, before the access-mode multiplier, for a delta to be sent in steps.
     */
    private int minDelta = 10;
    private double maxSpeed = 50.0; // Maximum speed for movement
    /**
     * Indexed by SoftController.getAccessMode(), so the mode must be 0 to 6.
     */
    private double[] speedMultipliers = {0.8, 0.9, 1.0, 1.5, 1.2, 1.8,2.0}; // Multipliers for different access modes
    /**
     * Wait 0 ms, vibrate 50 ms, wait 0 ms; it is played once because vibrate gets -1 as the repeat
     * index.
     */
    private long[] vibratePattern = { 0, 50, 0 };
    /**
     * Refreshed from sender.getBatteryLevel() on each handleTouchpadEvent call; bit 8 without bit
     * 4 selects absolute positions, bit 4 without bit 8 selects relative moves.
     */
    private int capabilities=4;
    /**
     * Real display size from readScreenSize; it stays -1 if the lookup throws.
     */
    private int screenWidth=-1;
    private int screenHeight=-1;
    Vibrator vibrator;
    /**
     * Runs the delayed shrink; each ACTION_DOWN removes every pending callback on it.
     */
    Handler handler = new Handler();
    /**
     * View rectangle in parent coordinates, set on press or expansion and null before that; the
     * contains checks that read it sit inside try blocks.
     */
    private Rect touchpadBounds;
    /**
     * Static [height, width] cache shared by all instances; index 1 equal to 0 means it is not yet
     * computed.
     */
    private static int[] screenSizes = { 0, 0 };
    private SoftController sender;

    public TouchpadListener(Activity activity) {
        sender = SoftController.getInstance(activity);
        readScreenSize(activity);
        // Clears the cached width so the next getTouchpadSize call measures the display again.
        screenSizes[1]=0;
        vibrator = (Vibrator) (activity.getSystemService(activity.VIBRATOR_SERVICE));
    }
    /**
     * The byte's value is ignored; choosing this constructor only turns on the expand and shrink
     * animation.
     */
    public TouchpadListener(Activity activity, byte Animate) {
        animateTouchpad=true;
        sender = SoftController.getInstance(activity);
        readScreenSize(activity);
        screenSizes[1]=0;
        vibrator = (Vibrator) (activity.getSystemService(activity.VIBRATOR_SERVICE));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Check the device capabilities to determine the input type
        boolean isNewMouseTouchpad = (sender.getBatteryLevel() & 8) > 0;//new mouse touch pad capability

        // For example, a value of 12 (bits 8 and 4) goes to handleTouchpadEvent, while 4 goes to
        // handleDirectTouch.
        if (isNewMouseTouchpad) {
            return handleTouchpadEvent(event, view);
        } else if (animateTouchpad) {

            // Both remaining branches call handleDirectTouch; animateTouchpad is read inside it.
            return handleDirectTouch( view, event);
        }else
        {
           return handleDirectTouch(view, event);
        }
    }
    /**
     * Trace with multiplier 1.0 and touchpad width 810: scale is 50 and scaleFactor is about 2.37.
     * A move of dx 30, dy 5 is in range on x, so it sends three steps of (18, 0) and then the
     * remainder (6, 5) scaled to (14, 11). A move of dx 70 is clamped to 50, which fails the
     * strict range test, so it goes out as a single scaled move.
     */
    private void sendScaledMove(Context context, int dx, int dy) {
        double scale = maxSpeed * speedMultipliers[SoftController.getAccessMode()];
        boolean cont_x = false;
        boolean cont_y = false;

        // Speed clamp
        if (Math.abs(dx) > scale) dx = (int)((dx / Math.abs(dx)) * scale);
        // dy / |dy| is integer division and gives exactly plus or minus 1, so a clamped value
        // becomes plus or minus (int) scale.
        if (Math.abs(dy) > scale) dy = (int)((dy / Math.abs(dy)) * scale);

        // Range checking
        cont_x = isSpeedInRange(Math.abs(dx));
        cont_y = isSpeedInRange(Math.abs(dy));

        // Screen scaling
        float scaleFactor = referenceWidth / getTouchpadSize(context)[1];
        // Floored at 1, so moves are never shrunk on touchpads wider than 1920 px.
        scaleFactor = (scaleFactor < 1f) ? 1f : scaleFactor;

        // Stepping starts if either axis is in range, and both axes are then stepped together; the
        // axis with fewer steps sends 0 once its steps run out.
        if (cont_x || cont_y) {
            boolean isXNegative = dx < 0;
            boolean isYNegative = dy < 0;
            // Apply scaling at each step
            int stepsX = stepCount(dx);
            int stepsY = stepCount(dy);
            int maxSteps = Math.max(stepsX, stepsY);
            for (int i = 0; i < maxSteps; i++) {
                int stepDx = (i < stepsX) ? (isXNegative ? -stepSize : stepSize) : 0;
                int stepDy = (i < stepsY) ? (isYNegative ? -stepSize : stepSize) : 0;

                sendMouseMove(
                        (int)(stepDx * scaleFactor),
                        (int)(stepDy * scaleFactor)
                );
            }

            // Remainder
            int remX = dx % stepSize;
            // Java's % keeps the sign of the dividend (-30 % 8 is -6), so the remainder moves the
            // same way as the steps.
            int remY = dy % stepSize;
            if (remX != 0 || remY != 0) {
                sendMouseMove(
                        (int)(remX * scaleFactor),
                        (int)(remY * scaleFactor)
                );
            }

        } else if (dx <= scale && dy <= scale) {
            sendMouseMove((int)(dx * scaleFactor), (int)(dy * scaleFactor));
        }
    }

    /**
     * Division truncates toward zero before abs, so -30 gives 3, matching the remainder taken with
     * %.
     */
    private int stepCount(int delta) {
        return Math.abs(delta / stepSize);
    }

    /**
     * Releases the left button 50 ms after a tap's press, off the calling thread; if a release is
     * already waiting, the call does nothing.
     */
    private void startDelayedClick() {
        if (pressThread == null) {
            pressThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(50);
                        // State 0 also triggers vibrateIfEnabled.
                        sendButton(InputCode.INPUT_TOUCHPAD_BUTTON_LEFT, 0);
                    } catch (InterruptedException e) {
                    }
                    // Runs even after an interrupt, which skips the release, so later taps can
                    // start a new thread.
                    pressThread = null;
                }
            });
            pressThread.start();
        }
    }
    /**
     * Accumulates only while dragging; otherwise it zeroes the tally, so endDrag undoes just the
     * moves made during the current drag.
     */
    private void sendMouseMove(int unscaledDx, int unscaledDy) {
        if (dragging) {
            accumX += unscaledDx;
            accumY += unscaledDy;
        } else {
            accumX = accumY = 0;
        }

        sendEvent(InputCode.INPUT_TOUCHPAD_MOVE, unscaledDx, unscaledDy);
    }

    private void readScreenSize(Activity target) {
        try {
            WindowManager wm = (WindowManager) target.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point minSize = new Point();
            // getRealSize includes the system decoration areas in the reported size.
            display.getRealSize(minSize);

            screenWidth = minSize.x;
            screenHeight = minSize.y;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Only the two touchpad buttons are sent, through sendAxis with their enum code; a release
     * (state 0) vibrates first, and any other code is ignored.
     */
    private void sendButton(final InputCode code, int state) {
        switch (code) {
            case INPUT_TOUCHPAD_BUTTON_LEFT:
            case INPUT_TOUCHPAD_BUTTON_RIGHT:
                if (state == 0 ) {
                    vibrateIfEnabled();
                }
                sender.sendAxis(code.code, state);
                break;
            default:
                break;
        }
    }
    /**
     * Only INPUT_TOUCHPAD_MOVE is handled; its x and y go to sendPointer unchanged.
     */
    private void sendEvent(final InputCode code, int x, int y) {
        switch (code) {
            case INPUT_TOUCHPAD_MOVE:
                sender.sendPointer(x,y);
                break;
        }
    }
    /**
     * Sends the release and then the negated drag offset, which moves the pointer back to where
     * the drag began; resetPosition only decides whether to vibrate.
     */
    private void endDrag(boolean resetPosition) {
        if (dragging) {
            // Cleared first so that sendMouseMove does not add the return move to the tally; the
            // arguments were already read.
            dragging = false;
            if (resetPosition) vibrateIfEnabled();
            sendButton(InputCode.INPUT_TOUCHPAD_BUTTON_LEFT, 0);
            sendMouseMove(-accumX, -accumY);  // Reset the dragging
            accumX = accumY = 0;
        }
    }
    /**
     * Same gesture handling as handleDirectTouch, except that moves depend on the capabilities
     * bits and there is no two-finger drag. For example, 8 sends absolute positions, 4 sends
     * relative moves, and 12 sends neither.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean handleTouchpadEvent(MotionEvent event, View view) {
        try
        {
            // The delta is taken against the previous event before lastX and lastY are updated
            // below.
            int x = (int) (event.getX() - lastX);
            int y = (int) (event.getY() - lastY);
            capabilities = sender.getBatteryLevel(); // Check for new mouse touchpad capability
            // Events outside the view are consumed without moving the pointer; only a release out
            // there resets tracking and may end the drag.
            if ((event.getX() < 0) || (event.getX() > view.getWidth()) || (event.getY() < 0) || (event.getY() > view.getHeight())) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    lastX = 0;
                    lastY = 0;
                    firstMove = true;
                    try {
                        if (((capabilities & 8) != 0) && ((capabilities & 4) == 0)) {
                            sendEvent(InputCode.INPUT_TOUCHPAD_MOVE, -1, -1);
                        }
                        // A release outside the rectangle saved at press ends any drag with
                        // vibration and, when animated, schedules the shrink.
                        if (!touchpadBounds.contains(
                                view.getLeft() + (int) (event.getX()),
                                view.getTop() + (int) (event.getY())
                        )) {
                            if(animateTouchpad)
                            {
                                shrinkAfterDelay(view);
                            }
                            endDrag(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            lastX = (int) event.getX();
            lastY = (int) event.getY();

            // A release cancels the drag without vibration; if the tap was not cancelled by
            // movement, it sends a press followed by the delayed release.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if(animateTouchpad) {
                    shrinkAfterDelay(view);
                }
                lastX = 0;
                lastY = 0;
                firstMove = true;
                endDrag(false);
                if (((capabilities & 8) != 0) && ((capabilities & 4) == 0)) {
                    sendEvent(InputCode.INPUT_TOUCHPAD_MOVE, -1, -1);
                }
                if (tapPending) {
                    // Quick tap
                    tapPending = false;
                    sendButton(InputCode.INPUT_TOUCHPAD_BUTTON_LEFT, 1);
                    startDelayedClick();
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A new press cancels any pending shrink, so the view stays expanded between quick
                // touches.
                handler.removeCallbacksAndMessages(null);
                downX = lastX;
                downY = lastY;
                tapPending = true;
                if(animateTouchpad) {
                    expandOnPress(view);
                } else {
                    // When animated, expandView records the bounds instead; if the view is already
                    // expanded, the earlier rectangle is kept.
                    touchpadBounds= new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {

                // Capability bit 8 without bit 4: send absolute positions scaled to the remote screen
                if (((capabilities & 8) != 0) && ((capabilities & 4) == 0)) {
                    // Positions are scaled by sender factors over the screen size; for example, x
                    // 540 with screenWidth 1080 and a factor of 1920 gives 960.
                    sendEvent(InputCode.INPUT_TOUCHPAD_MOVE, (int) ((event.getX()*sender.getVendorId()) / screenWidth), (int) ((event.getY()*sender.getSignalQuality()) / screenHeight));
                }

                // Handle movement
                if (!firstMove) {
                    // Only move mouse if the position has changed
                    if ((x != 0) || (y != 0)) {
                        // Capability bit 4 without bit 8: send relative mouse movement
                        if (!((capabilities & 8) != 0) && ((capabilities & 4) != 0)) {
                            sendScaledMove(view.getContext(), x, y);
                        }
                    }
                    prevX=x;
                    prevY=y;
                } else {
                    // The first move after a reset only updates lastX and lastY, so no jump from
                    // the reset position of 0 is sent.
                    firstMove = !firstMove;
                }
                if(animateTouchpad)
                {
                    ViewGroup.LayoutParams lParams;
                    lParams= view.getLayoutParams();
                    // Until the height reaches its full value, moves are swallowed and firstMove
                    // stays set, so no delta spanning the resize is sent.
                    if(!(isExpanded(view) && lParams.height==getTouchpadSize(view.getContext())[0]))
                    {
                        firstMove=true;
                        return true;
                    }
                }
                // For example, a touch down at (100, 100) stays a tap at (110, 100) but becomes a
                // drag at (111, 100).
                if (tapPending && ((lastX > downX + tapSlop) || (lastX < downX - tapSlop)
                        || (lastY > downY + tapSlop) || (lastY < downY - tapSlop))) {
                    // Dragging
                    tapPending = false;
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure is logged, and the event is still reported as handled.
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * True when the height already equals the full touchpad height, or when the tag reads
     * "Expanded" (any case). expandView sets that tag before animating, so callers that also
     * compare the height wait for the animation to finish.
     */
    public static boolean isExpanded(View v)
    {
        ViewGroup.LayoutParams lParams;
        lParams= v.getLayoutParams();
        if(v.getTag()!=null) {
            if (v.getTag().toString().equalsIgnoreCase("Expanded") || (lParams.height == getTouchpadSize(v.getContext())[0])) {
                return true;
            }
        }
        else
        {
            if(lParams.height == getTouchpadSize(v.getContext())[0]) {
                return true;
            }
        }
        return false;
    }
    /**
     * Every in-bounds move is sent as a relative move through sendScaledMove, and a second finger
     * starts a drag.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean handleDirectTouch(View view, MotionEvent event) {
        int x = (int) (event.getX() - lastX);
        int y = (int) (event.getY() - lastY);

        if ((event.getX() < 0) || (event.getX() > view.getWidth()) || (event.getY() < 0) || (event.getY() > view.getHeight())) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                lastX = 0;
                lastY = 0;
                firstMove = true;
                try {
                    // touchpadBounds is null until the first press, which the catch below absorbs.
                    if (!touchpadBounds.contains(
                            view.getLeft() + (int) (event.getX()),
                            view.getTop() + (int) (event.getY())
                    )) {
                        if(animateTouchpad)
                        {
                            shrinkAfterDelay(view);
                        }

                        endDrag(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        lastX = (int) event.getX();
        lastY = (int) event.getY();

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if(animateTouchpad) {
                shrinkAfterDelay(view);
            }
            lastX = 0;
            lastY = 0;
            firstMove = true;
            endDrag(false);
            if (tapPending) {
                // Quick tap
                tapPending = false;
                sendButton(InputCode.INPUT_TOUCHPAD_BUTTON_LEFT, 1);
                startDelayedClick();
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacksAndMessages(null);
            downX = lastX;
            downY = lastY;
            tapPending = true;
            if(animateTouchpad) {
                expandOnPress(view);
            } else {
                touchpadBounds= new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Handle movement
            if (!firstMove) {
                // Only move mouse if the position has changed
                if ((x != 0) || (y != 0)) {
                    sendScaledMove(view.getContext(), x, y);
                }
                prevX=x;
                prevY=y;
            } else {
                firstMove = !firstMove;
            }
            if(animateTouchpad)
            {
                ViewGroup.LayoutParams lParams;
                lParams= view.getLayoutParams();
                if(!(isExpanded(view) && lParams.height==getTouchpadSize(view.getContext())[0]))
                {
                    firstMove=true;
                    return true;
                }
            }
            if (tapPending && ((lastX > downX + tapSlop) || (lastX < downX - tapSlop)
                    || (lastY > downY + tapSlop) || (lastY < downY - tapSlop))) {
                // Dragging
                tapPending = false;
            }
        }
        else if (event.getActionMasked() ==   MotionEvent. ACTION_POINTER_DOWN ) {
            // Resetting the tally here makes endDrag's return move undo exactly the moves made
            // while this drag's button was held.
            if (event.getPointerCount() > 1) {
                // Two-finger press holds the left button and starts a drag
                tapPending = false;

                accumX = accumY = 0;
                sendButton(InputCode.INPUT_TOUCHPAD_BUTTON_LEFT, 1);
                dragging = true;
            }
        }

        return true;
    }

    /**
     * Width is 75% of the display width and height is 9/16 of that; for example, 1080 gives [455,
     * 810]. The cached array itself is returned, so writing to it changes every later result.
     */
    public static int[] getTouchpadSize(Context target) {
        if (screenSizes[1] == 0) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) target.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = displaymetrics.widthPixels;
            float w = screenWidth * 75.0f / 100.0f;
            // [height, width] with a 16:9 aspect ratio
            screenSizes = new int[] { (int) ((9.0f * w) / 16.0f), ((int) w) };
        }

        return screenSizes;
    }

    private void vibrateIfEnabled() {
        // && binds tighter than ||: vibrate in debug mode when animated, or in test mode when not
        // animated, and in both cases only if the device is ready.
        if ((SoftController.isDebugMode() && animateTouchpad || SoftController.isTestMode() && !animateTouchpad) && sender.isDeviceReady()) {
            vibrator.vibrate(vibratePattern, -1);
        }
    }

    /**
     * Does nothing if v contains no textonTouchPad view.
     */
    private static void setTouchpadText( View v,String textValue)
    {
        TextView textView = (TextView) v.findViewById(R.id.textonTouchPad);
        if(textView != null)
        textView.setText(textValue);
    }

    /**
     * Both bounds are strict; with multiplier 1.0 speeds 11 to 49 pass, and with 1.5 speeds 16 to
     * 74 pass.
     */
    private boolean isSpeedInRange(int speed) {
        return speed > (minDelta * speedMultipliers[SoftController.getAccessMode()])
                && speed < (maxSpeed * speedMultipliers[SoftController.getAccessMode()]);
    }
    /**
     * Does nothing if the view is already expanded by tag or height. Otherwise it expands the
     * view, skips the next move, and raises the view above its siblings.
     */
    private void expandOnPress(final View v) {

        ViewGroup.LayoutParams lParams;
        lParams= v.getLayoutParams();
        if(isExpanded(v) || lParams.height==getTouchpadSize(v.getContext())[0])
        {
            return;
        }

        expandView(v);
        firstMove = true;
        v.bringToFront();
        v.invalidate();
    }

    /**
     * Both sizes animate over 200 ms from the dimension resources to getTouchpadSize. The bounds
     * are read from the view's current layout right after the animators start. Each expansion on a
     * non-primary device also calls restartDevice.
     */
    private void expandView(final View v) {
        ViewGroup.LayoutParams lParams;
        lParams= v.getLayoutParams();
        if(!(isExpanded(v) && lParams.height==getTouchpadSize(v.getContext())[0])) {
            v.requestLayout();
            v.setTag("Expanded");
            ObjectAnimator widthAnimator = ObjectAnimator.ofInt(v, new WidthProperty(),
                    (int) v.getContext().getResources().getDimension(R.dimen.sc_gp_touchpadLayout_width),
                    getTouchpadSize(v.getContext())[1]);
            ObjectAnimator heightAnimator = ObjectAnimator.ofInt(v, new HeightProperty(),
                    (int) v.getContext().getResources().getDimension(R.dimen.sc_gp_touchpadLayout_height),
                    getTouchpadSize(v.getContext())[0]);
            widthAnimator.setDuration(animDuration);
            heightAnimator.setDuration(animDuration);
            widthAnimator.start();
            heightAnimator.start();
            touchpadBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            setTouchpadText(v, v.getContext().getResources().getString(R.string.text_touchpad_shrink));
            if (!sender.isPrimaryDevice()) {
                sender.restartDevice();
            }
        }
    }

    /**
     * After expandDelayMs, the view shrinks over 100 ms, but only if it is still at full height. A
     * press in the meantime removes this runnable.
     */
    private void shrinkAfterDelay(final View v) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (v.getLayoutParams().height == getTouchpadSize(v.getContext())[0]) {
                    ObjectAnimator widthAnimator = ObjectAnimator.ofInt(v, new WidthProperty(), getTouchpadSize(v.getContext())[1],
                            (int) v.getContext().getResources().getDimension(R.dimen.sc_gp_touchpadLayout_width));
                    ObjectAnimator heightAnimator = ObjectAnimator.ofInt(v, new HeightProperty(), getTouchpadSize(v.getContext())[0],
                            (int) v.getContext().getResources().getDimension(R.dimen.sc_gp_touchpadLayout_height));
                    widthAnimator.setDuration(animDuration/2);
                    heightAnimator.setDuration(animDuration/2);
                    widthAnimator.start();
                    heightAnimator.start();
                    v.setTag("shrinked");
                    v.requestLayout();
                    setTouchpadText(v, v.getContext().getResources().getString(R.string.text_touchpad_grow));
                }
            }
        }, expandDelayMs);
    }

    /**
     * Adapter for ObjectAnimator: get reads the view's laid-out height, and set writes the layout
     * params and reapplies them so the view lays out again.
     */
    static final class HeightProperty extends Property {
        @SuppressWarnings("unchecked")
        public HeightProperty() {
            super(Integer.class, "height");
        }

        @Override
        public Object get(Object object) {
            return ((View) object).getHeight();
        }

        @Override
        public void set(Object object, Object value) {
            ((View) object).getLayoutParams().height = (Integer) value;
            ((View) object).setLayoutParams(((View) object).getLayoutParams());
        }
    }

    /**
     * Width counterpart of HeightProperty, used by the same expand and shrink animations.
     */
    static final class WidthProperty extends Property {
        @SuppressWarnings("unchecked")
        public WidthProperty() {
            super(Integer.class, "width");
        }

        @Override
        public Object get(Object object) {
            return ((View) object).getWidth();
        }

        @Override
        public void set(Object object, Object value) {
            ((View) object).getLayoutParams().width = (Integer) value;
            ((View) object).setLayoutParams(((View) object).getLayoutParams());
        }
    }
}
