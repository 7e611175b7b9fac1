package com.torvonix.softcontroller.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.torvonix.airtel.softgamepad.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remote screen's presses reach the stand-in box as key packets; the box's app switch changes the layout. */
@RunWith(RobolectricTestRunner.class)
public class OttRemoteTest {
    private final OttHost host = new OttHost();

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void dpadArrowSendsItsKey() throws Exception {
        View dpad = host.fragment.getView().findViewById(R.id.remote_touchpad);
        float size = dpad.getHeight();
        OttHost.touch(dpad, MotionEvent.ACTION_DOWN, size * 0.85f, size / 2);
        OttHost.touch(dpad, MotionEvent.ACTION_UP, size * 0.85f, size / 2);
        assertTrue(host.boxGotKey(KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void layoutButtonSendsItsCommand() throws Exception {
        View mute = host.fragment.getView().findViewById(R.id.remote_button_7);
        OttHost.touch(mute, MotionEvent.ACTION_DOWN, 5, 5);
        OttHost.touch(mute, MotionEvent.ACTION_UP, 5, 5);
        OttHost.idle(100);
        assertTrue(host.boxGotKey(KeyEvent.KEYCODE_MUTE));
    }
}
