package com.torvonix.softcontroller.ott;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private View view(int id) {
        return host.fragment.getView().findViewById(id);
    }

    private void press(View button) throws Exception {
        OttHost.touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        OttHost.touch(button, MotionEvent.ACTION_UP, 5, 5);
        OttHost.idle(100);
    }

    @Test
    public void dpadArrowSendsItsKey() throws Exception {
        View dpad = view(R.id.remote_touchpad);
        float size = dpad.getHeight();
        OttHost.touch(dpad, MotionEvent.ACTION_DOWN, size * 0.85f, size / 2);
        OttHost.touch(dpad, MotionEvent.ACTION_UP, size * 0.85f, size / 2);
        assertTrue(host.boxGotKey(KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void layoutButtonSendsItsCommand() throws Exception {
        press(view(R.id.remote_button_4));
        assertTrue(host.boxGotKey(KeyEvent.KEYCODE_VOLUME_MUTE));
    }

    @Test
    public void numberPadDigitSendsItsKey() throws Exception {
        OttHost.touch(view(R.id.remote_button_13), MotionEvent.ACTION_DOWN, 5, 5);
        OttHost.idle(200);
        RecyclerView numbers = (RecyclerView) view(R.id.numberView);
        assertTrue(numbers.getVisibility() == View.VISIBLE);
        numbers.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertTrue(host.boxGotKey(KeyEvent.KEYCODE_5));
    }

    @Test
    public void typedTextArrivesAsKeys() throws Exception {
        OttHost.touch(view(R.id.remote_button_13), MotionEvent.ACTION_DOWN, 5, 5);
        OttHost.idle(200);
        RecyclerView numbers = (RecyclerView) view(R.id.numberView);
        // The keyboard cell opens the soft keyboard; what the IME commits goes to the box.
        numbers.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.imgButton).performClick();
        View keyboard = view(R.id.keyboard_edittext);
        assertTrue(view(R.id.overlay_view).getVisibility() == View.VISIBLE);
        keyboard.onCreateInputConnection(new EditorInfo()).commitText("a", 1);
        assertTrue(host.boxGotKey(KeyEvent.KEYCODE_A));
    }

    @Test
    public void appSwitchOnTheBoxLoadsThatAppsLayout() throws Exception {
        // The box's media player comes to the front (layout label 3: the remote).
        host.box.switchApp("com.torvonix.box.player", 0, 3 << 20);
        OttHost.idle(1500);
        press(view(R.id.remote_button_4));
        assertTrue(host.boxGotKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }
}
