/*
 * Builds the on-screen gamepad from a JSON layout string and routes touches on it to the
 * controller. buildLayout inflates the base view and parses the string through parseLayout, which
 * also sets touchpadVisibilityCode. It then creates a joystick or an image button for each entry,
 * places the buttons by slot into the left and right panels, and registers one-shot layout
 * listeners that size and align the joystick once layout is known. Stick motion becomes axis codes
 * for inputCallback, button presses go through onButtonTouch, and typed keys go to softController.
 * One instance is shared through getInstance. Its view fields and callbacks are set by
 * buildLayout, so it must run before they are used.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvonix.softcontroller.lib.R;
import com.torvonix.softcontroller.lib.core.BitmapUtils;
import com.torvonix.softcontroller.lib.core.DynamicAssetManager;
import com.torvonix.softcontroller.lib.core.JoystickView;
import com.torvonix.softcontroller.lib.core.MultiTouchImageButton;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.lib.core.TouchHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GenericScreenLayout {

    // Pending actions and cached layout
    public static String pendingAction = "";
    /**
     * This holds the last non-empty layout string seen while the device was ready. buildLayout
     * reuses it when it is given an empty string.
     */
    public static String cachedLayoutString = "";
    public static boolean layoutDirty = false;

    // Joystick dimensions
    int joystickWidth = 0;
    /**
     * Zero means not measured yet. JoystickSizeListener fills both values from the left panel on
     * the first layout and keeps them for later passes and later builds.
     */
    int joystickHeight = 0;
    private final String tag = "GenericScreenLayout";
    /**
     * Gameplay dead zone around the centre value 128.
     */
    protected int deadZone = 6;
    // Singleton instance
    private static GenericScreenLayout instance = null;
    /**
     * The pattern waits 0 ms, vibrates 50 ms, then pauses 0 ms. It is played with repeat -1, so it
     * runs once per call.
     */
    private final long vibratePattern[] = new long[]{
        0, 50, 0
    };
    // Core components
    private TouchHandler touchHandler;
    /**
     * Frame Layout for holding the components.
     */
    public FrameLayout rootLayout;
    // Virtual joystick (thumb stick)
    JoystickView joystick = null;
    MultiTouchImageButton anchorButton = null;
    /**
     * buildLayout sets this from the dimen margin, and the align listeners then overwrite it with
     * a value based on the anchor.
     */
    int joystickLeftMargin = 0;
    private int joystickBottomMargin = 0;
    /**
     * This is the align listener registered most recently. TouchpadTextWatcher removes it from the
     * anchor's observer when the touchpad shows the shrink text.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    //View of touchpad layout for holding the components.
    public View touchpadLayout;
    //TextView acts as a trigger to change the shape/size of touchpad.
    TextView touchpadText;
    //Type of Game Pad
    public int layoutType = 0;
    //Connectivity status icon
    public ImageView connectionIcon;
    //Accelerometer Hint
    public View accelerometerView;
    // Gamepad Input Callback
    public InputCallback inputCallback;
    public Activity activity;
    /**
     * Holds the key of the last inner object parseLayout read. buildLayout takes its first digit
     * to decide whether the touchpad is shown.
     */
    static String touchpadVisibilityCode = "";
    public MultiTouchImageButton playPauseButton;
    public MultiTouchImageButton exitButton;
    public MultiTouchImageButton backButton;
    public MyEditText keyboardEditText;

    /**
     * DownloadNotifyTask reads this; while it is showing, no download toast appears.
     */
    public AlertDialog downloadDialog;
    /**
     * imeDismissListener notifies this after it restores full-screen mode.
     */
    LayoutCallbacks.KeyboardClosedListener exitCallback;

    private Vibrator vibrator;
    public SoftController softController;
    /**
     * Passes keys and characters typed into keyboardEditText straight to softController, which
     * buildLayout sets before attaching this listener.
     */
    private MyEditText.OnKeyGeneratedListener keyGeneratedListener = new MyEditText.OnKeyGeneratedListener() {
        @Override
        public void onKeyGenerated(int key) {
            softController.sendKey(key);
        }

        @Override
        public void onCharGenerated(char c) {
            softController.sendCharKey(c);
        }
    };

    /**
     * Turns left-stick moves into THUMBL codes. A click sends only the combined XY code with the
     * fixed value 0x800080 and skips the axis updates. When an axis jumps from one side of the
     * dead zone to the other in a single step, 128 is sent first and the new value after it. For
     * example, with deadZone 6, oldY 100 and y 150: 100 < 122 and 150 > 134, so 128 and then 150
     * are sent. Otherwise a value is sent only if it changed.
     */
    private JoystickView.ValuesChangedListener leftStickListener = new JoystickView.ValuesChangedListener() {
        @Override
        public void onValuesChanged(float oldX, float oldY, float x, float y, boolean clicked) {
            if (clicked) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBL_XY, 0x800080, false);
                return;
            }
            // translate to expected value in gamepad
            if ((oldY < (128 - deadZone)) && (y > (128 + deadZone)) || (oldY > (128 + deadZone)) && (y < (128 - deadZone))) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBL_Y, 128, false);
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBL_Y, (int) y, false);
            } else if (oldY != y) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBL_Y, (int) y, false);
            }

            // For example, oldX 140 and x 110 do not match this branch (140 is not below 122), but
            // they match the next one, so 128 and then 110 are sent.
            if ((oldX < (128 - deadZone)) && (x > (128 + deadZone))) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBL_X, 128, false);
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBL_X, (int) x, false);
            } else if ((oldX > (128 + deadZone)) && (x < (128 - deadZone))) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBL_X, 128, false);
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBL_X, (int) x, false);
            } else if (oldX != x) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBL_X, (int) x, false);
            }
        }
    };

    /**
     * Works the same way as leftStickListener but sends THUMBR codes. buildLayout attaches it when
     * the stick key's first two characters are 10.
     */
    private JoystickView.ValuesChangedListener rightStickListener = new JoystickView.ValuesChangedListener() {
        @Override
        public void onValuesChanged(float oldX, float oldY, float x, float y, boolean clicked) {
            if (clicked) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBR_XY, 0x800080, false);
                return;
            }
            // translate to expected value in gamepad
            if ((oldY < (128 - deadZone)) && (y > (128 + deadZone)) || (oldY > (128 + deadZone)) && (y < (128 - deadZone))) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBR_Y, 128, false);
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBR_Y, (int) y, false);
            } else if (oldY != y) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBR_Y, (int) y, false);
            }

            if ((oldX < (128 - deadZone)) && (x > (128 + deadZone))) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBR_X, 128, false);
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBR_X, (int) x, false);
            } else if ((oldX > (128 + deadZone)) && (x < (128 - deadZone))) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBR_X, 128, false);
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBR_X, (int) x, false);
            } else if (oldX != x) {
                inputCallback.onInput(InputCode.INPUT_GAMEPAD_THUMBR_X, (int) x, false);
            }
        }
    };

    /**
     * When the soft keyboard closes, this puts the window back into full screen with sticky
     * immersive mode and a hidden navigation bar, and then notifies exitCallback.
     */
    private MyEditText.OnImeDismissListener imeDismissListener = new MyEditText.OnImeDismissListener() {

        @Override
        public void onDismiss() {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            exitCallback.onKeyboardClosed();

        }
    };

    /**
     * The vibrator service is fetched once, from the first Activity given.
     */
    private GenericScreenLayout(Activity activity) {
        this.activity = activity;
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Creates the instance lazily on the first call. Later calls ignore their Activity argument,
     * so activity stays the first one passed.
     */
    public static GenericScreenLayout getInstance(Activity activity) {
        if (instance == null) {
            instance = new GenericScreenLayout(activity);
        }
        return instance;
    }

    /*Parse the gamepad layout string*/
    public static JSONObject parseLayout(String GamePadLayoutString) {

        // Expects a JSON array of objects, each one mapping a key to an inner object. It returns
        // the last inner object read and sets touchpadVisibilityCode to that object's key; for
        // example, [{"K":{...}}] returns the inner object and sets the code to "K". An unparsable
        // string, or an array with no inner objects, returns null. In that case
        // touchpadVisibilityCode keeps its previous value.
        JSONObject parsedContent = null;
        try {
            JSONArray array = new JSONArray(GamePadLayoutString);

            for (int i = 0; i < array.length(); i++) {
                Iterator<String> keys;
                try {
                    keys = array.getJSONObject(i).keys();
                } catch (Exception e) {
                    e.printStackTrace();
                    // An element that is not an object stops the scan. The objects read before it
                    // are kept.
                    break;
                }
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        parsedContent = array.getJSONObject(i).getJSONObject(key);
                        try {
                            touchpadVisibilityCode = key;
                        } catch (Exception e) {
                            touchpadVisibilityCode = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A value that is not an object ends parsing, returning the last inner
                        // object found so far.
                        return parsedContent;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedContent;
    }

    /**
     * Builds an empty placeholder button with the gamepad padding as its margin on every side.
     * buildLayout uses it as the joystick anchor when a panel has no button in its first slots.
     */
    private MultiTouchImageButton createSpacerButton() {
        MultiTouchImageButton Spacer = new MultiTouchImageButton(activity);

        Spacer.setBackground(DynamicAssetManager.getAssetDrawable(activity, "x18p_empty_button"));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(activity.getResources().getDimensionPixelOffset(R.dimen.sc_gp_gen_gamepad_layout_padding),
                activity.getResources().getDimensionPixelOffset(R.dimen.sc_gp_gen_gamepad_layout_padding),
                activity.getResources().getDimensionPixelOffset(R.dimen.sc_gp_gen_gamepad_layout_padding),
                activity.getResources().getDimensionPixelOffset(R.dimen.sc_gp_gen_gamepad_layout_padding));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        Spacer.setLayoutParams(layoutParams);
        return Spacer;
    }

    /**
     * Rebuilds every view on each call, replacing rootLayout, the joystick and the option-button
     * fields, and returns the new root frame. A gamepadType of -1 skips the hint and the download
     * notice. When the device is ready, -1 also gives the option buttons the pressed style.
     */
    public View buildLayout(TouchHandler touchHandler, InputCallback inputCallback, int gamepadType,
                            String gamePadLayoutString, boolean showHint) {

        softController = SoftController.getInstance(activity);
        layoutType = gamepadType;
        JSONObject parsedData = null;
        // This step runs only when the device is ready. An empty string then falls back to the
        // cache, and a non-empty string replaces it. When the device is not ready, the string is
        // used as given and the cache is untouched.
        if (softController.isDeviceReady()) {
            if (gamePadLayoutString.isEmpty()) {
                gamePadLayoutString = cachedLayoutString;
            } else {
                cachedLayoutString = gamePadLayoutString;
            }
        }
        this.inputCallback = inputCallback;
        this.touchHandler = touchHandler;
        boolean needsLeftSpacer = true;
        boolean needsRightSpacer = true;
        boolean hasJoyStickOnRight = false;
        String content = gamePadLayoutString;
        rootLayout = (FrameLayout) activity.getLayoutInflater().inflate(
                R.layout.x18p_gamepad_generic_layout, null);
        ViewGroup layout = rootLayout;
        String gamePadType = String.valueOf(gamepadType);

        this.connectionIcon = (ImageView) layout.findViewById(R.id.connectionStationIcon);
        touchpadLayout = layout.findViewById(R.id.touchpadLayout);
        touchpadLayout.setOnTouchListener(new TouchpadListener(activity));
        accelerometerView = (View) layout.findViewById(R.id.viewAccelerometer);
        rootLayout.setOnTouchListener(new FrameTouchListener(this));
        FrameLayout frameLayout = rootLayout;
        LinearLayout leftPanel = (LinearLayout) layout.findViewById(R.id.leftButtonPanel);
        LinearLayout rightPanel = (LinearLayout) layout.findViewById(R.id.rightButtonPanel);
        // Both panels are emptied before any buttons are added, so only views built from the
        // parsed layout end up in them.
        rightPanel.removeAllViews();
        leftPanel.removeAllViews();

        parsedData = parseLayout(content);
        // The first character of the key decides visibility: 0 hides the touchpad, any other digit
        // shows it, and a non-digit reaches the catch and also shows it. An empty code leaves the
        // visibility from the inflated layout as it is.
        if (!touchpadVisibilityCode.isEmpty()) {
            try {
                if (Integer.parseInt(touchpadVisibilityCode.substring(0, 1)) == 0)
                    touchpadLayout.setVisibility(View.GONE);
                else
                    touchpadLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                touchpadLayout.setVisibility(View.VISIBLE);
            }
        }
        // Buttons are keyed by slot number, so when two entries share a slot only the later button
        // is kept.
        Map<Integer, MultiTouchImageButton> masterMap = new HashMap<>();
        int layoutPos;
        if (parsedData != null) {
            if (parsedData.names() != null) {

                // Each key is read by position: characters 0 and 1 form an id, character 2 is
                // skipped, and the rest is the slot. For example, "10_1" makes a right-stick
                // joystick, "07_1" a left one (second character 7), and "03_4" a button with tag
                // id 3 in slot 4. Only JSONException is caught per entry, so a non-numeric slot or
                // id ends buildLayout with a NumberFormatException.
                for (int i = 0; i < parsedData.names().length(); i++) {
                    try {

                        layoutPos = Integer.parseInt(parsedData.names().getString(i).substring(3));

                        if ((Integer.valueOf(parsedData.names().getString(i).substring(0, 2)) == 10) ||
                                Integer.parseInt(parsedData.names().getString(i).substring(1, 2)) == 7) {
                            // Give Precedence to Stick Data
                            int position = Integer.parseInt(parsedData.names().getString(i).substring(3));
                            // Each stick entry replaces the joystick field, and listeners that
                            // read the field act on the latest stick.
                            joystick = new JoystickView(activity);
                            int marginLeft = activity.getResources().getDimensionPixelOffset(
                                    R.dimen.sc_joystick_left_margin);
                            int marginBottom = activity.getResources().getDimensionPixelOffset(
                                    R.dimen.sc_joystick_bottom_margin);

                            // Slot 2 centres the stick vertically: the bottom margin is half the
                            // screen height minus half the pressed image height. For example, 1080
                            // and 200 give 440.
                            if (position == 2) {
                                Context context = activity;
                                DisplayMetrics metrics = new DisplayMetrics();
                                WindowManager wm = (WindowManager) context
                                        .getSystemService(Context.WINDOW_SERVICE);
                                wm.getDefaultDisplay().getMetrics(metrics);
                                int height = metrics.heightPixels;
                                Drawable drawable = DynamicAssetManager.getAssetDrawable(
                                        activity,
                                        parsedData.getString(parsedData.names()
                                                .getString(i)) + "_pressed");
                                Bitmap joyStickPressedImage = BitmapUtils.drawableToBitmap(drawable);

                                marginBottom = height / 2 - joyStickPressedImage.getHeight() / 2;
                            }
                            String resourceName = parsedData.getString(parsedData.names()
                                    .getString(i));
                            // Sizing and image loading wait for a layout pass, because the left
                            // panel's size is only known then.
                            ViewTreeObserver vto = rootLayout.getViewTreeObserver();
                            vto.addOnGlobalLayoutListener(new JoystickSizeListener(this, leftPanel, resourceName));

                            // Padding is subtracted from the dimen margin; for example, padding 30
                            // with a margin of 20 gives -10.
                            joystickLeftMargin = -(joystick.getMinimumPadding() - marginLeft);
                            joystickBottomMargin = -(joystick.getMinimumPadding() - marginBottom);
                            if (Integer.valueOf(parsedData.names().getString(i).substring(0, 2)) == 10) {
                                joystick.setValuesChangedListener(rightStickListener);
                                hasJoyStickOnRight = true;
                            } else {
                                joystick.setValuesChangedListener(leftStickListener);
                            }
                            joystick.setOnClickListener(null);
                            joystick.setJoystickTouchCallback(new JoystickTouchCallback(this));
                            rootLayout.addView(joystick);
                            // Stick entries get no button and take no panel slot.
                            continue;

                        }
                        MultiTouchImageButton imageViewButton = new MultiTouchImageButton(activity);

                        imageViewButton.setImageDrawable(DynamicAssetManager.getAssetDrawable(activity, parsedData.getString(parsedData.names().getString(i))));
                        imageViewButton.setBackground(null);
                        imageViewButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        // A height of 0 combined with a weight lets the panel split its height by
                        // weight; slots 2 and 5 get a double share.
                        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 0);
                        imageViewButton.setOnMultiTouchlistener(this.touchHandler);
                        // Slots 1–3 go to the left panel and every other slot to the right. A
                        // button in slot 1 or 2 removes the need for a left spacer, and slot 4 or
                        // 5 does the same for the right. Slots 3 and 6 leave the spacer flags
                        // unchanged, and unknown slots keep weight 0.
                        switch (layoutPos) {
                            case 1:
                                btnLayoutParams.weight = 1;
                                needsLeftSpacer = false;
                                break;
                            case 2:
                                btnLayoutParams.weight = 2;
                                needsLeftSpacer = false;
                                break;
                            case 3:
                                btnLayoutParams.weight = 1;
                                break;
                            case 4:
                                btnLayoutParams.weight = 1;
                                needsRightSpacer = false;
                                break;
                            case 5:
                                btnLayoutParams.weight = 2;
                                needsRightSpacer = false;
                                break;
                            case 6:
                                btnLayoutParams.weight = 1;
                                break;

                        }
                        imageViewButton.setLayoutParams(btnLayoutParams);
                        masterMap.put(layoutPos, imageViewButton);
                        // The left-panel button processed last becomes the anchor. Each such
                        // button registers its own one-shot align listener, and layoutListener
                        // keeps the latest one.
                        if ((layoutPos == 1 || layoutPos == 2) || (layoutPos == 3)) {
                            anchorButton = imageViewButton;
                            layoutListener = new AlignJoystickListener(this, layoutPos);
                            imageViewButton.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

                        }
                        // The tag has the form "normal,pressed,id". For example, asset name "a"
                        // with id "03" gives "a,a_pressed,3", because a leading zero is dropped
                        // from the id.
                        String tag = parsedData.getString(parsedData.names().getString(i)) + "," + parsedData.getString(parsedData.names().getString(i)) + "_pressed";
                        String id = parsedData.names().getString(i).substring(0, 2);
                        if (!id.isEmpty()) {
                            if (Integer.parseInt(id.substring(0, 1)) == 0) {
                                id = id.substring(1, 2);
                            }
                            tag = tag + "," + id;
                            imageViewButton.setTag(tag);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // TreeMap orders the buttons by ascending slot, so each panel lists them top to bottom by
        // slot number.
        Map<Integer, MultiTouchImageButton> sortedMap = new TreeMap<Integer, MultiTouchImageButton>(masterMap);

        for (Map.Entry<Integer, MultiTouchImageButton> entry : sortedMap.entrySet()) {
            int key = entry.getKey();
            if ((key == 1 || key == 2) || (key == 3)) {
                leftPanel.addView(entry.getValue());
            } else
                rightPanel.addView(entry.getValue());
        }
        masterMap.clear();

        // The left spacer goes in at index 0 and becomes the anchor, replacing any anchor set by a
        // button.
        if (needsLeftSpacer) {
            anchorButton = createSpacerButton();
            leftPanel.addView(anchorButton, 0);
            layoutListener = new AlignJoystickToButtonListener(this);
            anchorButton.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        // The right spacer is added only for a right stick. If both spacers are added,
        // anchorButton and layoutListener end up pointing at the right one, while the left
        // listener stays registered.
        if (needsRightSpacer && hasJoyStickOnRight) {
            anchorButton = createSpacerButton();
            rightPanel.addView(anchorButton, 0);
            layoutListener = new AlignJoystickToPanelListener(this);
            anchorButton.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        }

        // The hint is shown only for a real gamepad type while the gamepad is active. The timer
        // hides it two seconds later.
        if (Integer.parseInt(gamePadType) != -1 && SoftController.isGamepadActive()) {
            if (showHint) {
                accelerometerView.setVisibility(View.VISIBLE);
                new AccelerometerHintTimer(this).start();
            } else {
                accelerometerView.setVisibility(View.GONE);
            }
        }
        // A pending verifyOnceMore action triggers the download notice if an update is ready.
        // pendingAction is cleared after every build, so it is acted on at most once.
        if (GenericScreenLayout.pendingAction.equalsIgnoreCase("verifyOnceMore")
                && (Integer.parseInt(gamePadType) != -1)) {
            if (DynamicAssetManager.isUpdateReady(activity)) {
                activity.runOnUiThread(new DownloadNotifyTask(this));
            }
        }
        GenericScreenLayout.pendingAction = "";
        keyboardEditText = (MyEditText) layout.findViewById(R.id.keyboard_edittext);
        keyboardEditText.setOnKeyGeneratedListener(keyGeneratedListener);
        keyboardEditText.setOnImeDismissListener(imeDismissListener);

        playPauseButton = (MultiTouchImageButton) layout.findViewById(R.id.playpause_img_button);
        playPauseButton.setOnMultiTouchlistener(this.touchHandler);
        playPauseButton.setTag("x18p_playpause_unpressed,x18p_playpause_pressed,playpauseButton");
        exitButton = (MultiTouchImageButton) layout.findViewById(R.id.exit_img_button);
        exitButton.setOnMultiTouchlistener(this.touchHandler);
        exitButton.setTag("x18p_exit_new_unpressed,x18p_exit_new_pressed,exitButton");
        backButton = (MultiTouchImageButton) layout.findViewById(R.id.back_img_button);
        backButton.setOnMultiTouchlistener(this.touchHandler);
        backButton.setTag("x18p_back_unpressed,x18p_back_pressed,backButton");
        int mGamepadType = Integer.parseInt(gamePadType);
        boolean isGamepadActive = softController.isDeviceReady();
        // Type -1 with the device ready gets the pressed option style only. Every other case sets
        // the unpressed images and the remote button style.
        if (mGamepadType == -1 && isGamepadActive) {
            playPauseButton.setBackgroundResource(R.drawable.x18p_gamepad_options_button_pressed_shape);
            exitButton.setBackgroundResource(R.drawable.x18p_gamepad_options_button_pressed_shape);
            backButton.setBackgroundResource(R.drawable.x18p_gamepad_options_button_pressed_shape);
        } else {
            playPauseButton.setImageResource(R.drawable.x18p_playpause_unpressed);
            playPauseButton.setBackgroundResource(R.drawable.x18p_gamepad_options_remote_button_shape);
            exitButton.setImageResource(R.drawable.x18p_exit_new_unpressed);
            exitButton.setBackgroundResource(R.drawable.x18p_gamepad_options_remote_button_shape);
            backButton.setImageResource(R.drawable.x18p_back_unpressed);
            backButton.setBackgroundResource(R.drawable.x18p_gamepad_options_remote_button_shape);
        }

        touchpadText = (TextView) touchpadLayout.findViewById(R.id.textonTouchPad);
        accelerometerView.setOnClickListener(new HideOnClickListener(this));
        // The watcher reacts when shrinkTouchpad or the touchpad changes this text.
        touchpadText.addTextChangedListener(new TouchpadTextWatcher(this));

        // The connection icon matches the device state at build time.
        if (softController.isDeviceReady())
            setConnected(true);
        else
            setConnected(false);
        return frameLayout;
    }

    /**
     * Vibration happens only when debug mode is on and the device is ready; otherwise this does
     * nothing.
     */
    public void vibrate() {
        if (SoftController.isDebugMode() && softController.isDeviceReady()) {
            vibrator.vibrate(vibratePattern, -1);
        }
    }

    /**
     * imageNames[0] is the normal image and imageNames[1] the pressed one. A down event sends 1
     * with the flag true, an up or cancel sends 0 with false, and other actions such as move do
     * nothing.
     */
    public void onButtonTouch(View view, MotionEvent motionEvent, InputCode code, String[] imageNames) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ((MultiTouchImageButton) view).setImageDrawable(DynamicAssetManager.getAssetDrawable(activity,
                    imageNames[1]));
            vibrate();
            inputCallback.onInput(code, 1, true);

        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            ((MultiTouchImageButton) view).setImageDrawable(DynamicAssetManager.getAssetDrawable(activity,
                    imageNames[0]));
            inputCallback.onInput(code, 0, false);
        }
    }

    /*Routine for changing the connectivity status icon */
    public void setConnected(boolean connectivityStatus) {
        // Swaps the icon drawable only; connectionIcon must already exist from buildLayout.
        if (connectivityStatus)
            this.connectionIcon.setImageResource(R.drawable.x18p_connected_icon);

        else
            this.connectionIcon.setImageResource(R.drawable.x18p_not_connected_icon);
    }

    /*Routine to show keyboard*/
    public void showKeyboard() {
        // Focus and a caret at the end of the text come first, so the soft input attaches to
        // keyboardEditText after the existing text.
        keyboardEditText.requestFocus();
        keyboardEditText.setSelection(keyboardEditText.getText().length());
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(keyboardEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Acts only when the touchpad height equals the expanded height, which is index 0 of
     * getTouchpadSize; index 1 is the width. It animates both values back to the dimen sizes over
     * 100 ms, tags the view Shrinked and sets the grow text. TouchpadTextWatcher reacts only to
     * the shrink text, so this change does not trigger it.
     */
    public void shrinkTouchpad() {
        int[] size = TouchpadListener.getTouchpadSize(touchpadLayout.getContext());
        if (((FrameLayout.LayoutParams) touchpadLayout.getLayoutParams()).height == size[0]) {
            ObjectAnimator widthAnimator = ObjectAnimator.ofInt(touchpadLayout, new TouchpadListener.WidthProperty(),
                    TouchpadListener.getTouchpadSize(activity)[1], (int) activity.getResources().getDimension(R.dimen.sc_gp_touchpadLayout_width));
            ObjectAnimator heightAnimator = ObjectAnimator.ofInt(touchpadLayout, new TouchpadListener.HeightProperty(),
                    TouchpadListener.getTouchpadSize(activity)[0], (int) activity.getResources().getDimension(R.dimen.sc_gp_touchpadLayout_height));
            widthAnimator.setDuration(100);
            heightAnimator.setDuration(100);
            widthAnimator.start();
            heightAnimator.start();
            touchpadLayout.setTag("Shrinked");
            touchpadLayout.requestLayout();
            ((TextView) touchpadLayout.findViewById(R.id.textonTouchPad)).setText(touchpadLayout.getContext().getResources().getString(R.string.text_touchpad_grow));

        }
    }

}
