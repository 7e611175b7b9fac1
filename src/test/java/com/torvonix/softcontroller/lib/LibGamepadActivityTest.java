/*
 * Drives the gamepad activity under Robolectric, with the app linked to a StandInBox over the
 * Wi-Fi controller that LibLink sets up. Each test clears the two layout singletons, connects,
 * then builds the activity with a layout number in its intent. The first test touches a button
 * found by its view tag and the play/pause button, then checks that the encoded input messages
 * reach the box. The second test only checks that the screen builds its root view. tearDown
 * destroys the activity before the link releases the controller and closes the box.
 */
package com.torvonix.softcontroller.lib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torvonix.protocol.message.TwoIntResponse;
import com.torvonix.softcontroller.lib.core.GamepadActivity;
import com.torvonix.softcontroller.lib.core.MultiTouchImageButton;
import com.torvonix.softcontroller.lib.core.layout.GenericScreenLayout;
import com.torvonix.softcontroller.lib.core.layout.InputCode;
import com.torvonix.softcontroller.lib.core.layout.LayoutController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The gamepad screen: it shows the bundled layout and its controls send input to the box. */
@RunWith(RobolectricTestRunner.class)
public class LibGamepadActivityTest {
    private final LibLink link = new LibLink();
    private ActivityController<GamepadActivity> screen;

    /**
     * screen is null when a test failed before setup(); otherwise the activity is taken through
     * pause, stop and destroy, the order Android uses.
     */
    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        link.close();
    }

    @Test
    public void controlsSendInputToTheBox() throws Exception {
        // The layout singletons keep the first activity they served; this test's screen is a new one.
        ReflectionHelpers.setStaticField(GenericScreenLayout.class, "instance", null);
        ReflectionHelpers.setStaticField(LayoutController.class, "instance", null);
        link.wifi().connectWifi();
        Intent intent = new Intent(link.app, GamepadActivity.class);
        // Layout number 1 is the one whose views carry the tag looked up below.
        intent.putExtra("INTENT_EXTRA_GAMEPAD_LAYOUT", 1);
        screen = Robolectric.buildActivity(GamepadActivity.class, intent).setup();
        GamepadActivity activity = screen.get();

        // findViewWithTag compares tags with equals, so the whole string must match exactly as the
        // layout sets it on the view.
        View buttonA = activity.getWindow().getDecorView().findViewWithTag("x18p_button_a,x18p_button_a_pressed,11");
        assertNotNull(buttonA);
        // Down then up must produce a press message with value 1, followed by a release with value
        // 0.
        touch(buttonA, MotionEvent.ACTION_DOWN);
        touch(buttonA, MotionEvent.ACTION_UP);
        // Only a down event is sent here, and the box is expected to see the mode button with
        // value 1.
        touch(activity.findViewById(R.id.playpause_img_button), MotionEvent.ACTION_DOWN);

        // Each wait allows 5 s because the messages leave on the controller's own threads, not on
        // the test thread.
        assertTrue(link.box.waitForBytes(input(InputCode.INPUT_GAMEPAD_BUTTON_A, 1), 5000));
        assertTrue(link.box.waitForBytes(input(InputCode.INPUT_GAMEPAD_BUTTON_A, 0), 5000));
        assertTrue(link.box.waitForBytes(input(InputCode.INPUT_GAMEPAD_BUTTON_MODE, 1), 5000));
        // Checks that the layout actually added its controls to the root frame.
        assertTrue(((ViewGroup) activity.findViewById(R.id.flRoot)).getChildCount() > 0);
    }

    @Test
    public void layoutWithoutAnAssetMappingStillStarts() throws Exception {
        ReflectionHelpers.setStaticField(GenericScreenLayout.class, "instance", null);
        ReflectionHelpers.setStaticField(LayoutController.class, "instance", null);
        link.wifi().connectWifi();
        Intent intent = new Intent(link.app, GamepadActivity.class);
        intent.putExtra("INTENT_EXTRA_GAMEPAD_LAYOUT", 3);
        intent.putExtra("INTENT_EXTRA_KEY_GROUPID", 3);
        screen = Robolectric.buildActivity(GamepadActivity.class, intent).setup();
        assertNotNull(screen.get().findViewById(R.id.flRoot));
    }

    /**
     * Calls onTouchEvent directly, skipping the window's dispatch, with the touch at (10, 10)
     * inside the view; recycle returns the event to Android's pool once it has been handled.
     */
    private static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
        ((MultiTouchImageButton) view).onTouchEvent(event);
        event.recycle();
    }

    /**
     * Builds the same message the app sends, so the byte comparison on the box checks the full
     * encoding; for BUTTON_A pressed, major is that input code and minor is 1.
     */
    private static byte[] input(InputCode code, int value) {
        TwoIntResponse input = new TwoIntResponse();
        input.major = code.code;
        input.minor = value;
        return input.toBytes();
    }
}
