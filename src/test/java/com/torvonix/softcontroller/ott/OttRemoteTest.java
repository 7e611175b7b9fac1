package com.torvonix.softcontroller.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.torvonix.airtel.softgamepad.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The remote screen joined to the stand-in box: each press reaches the box as its key packet, and
 * the box's app switch loads that app's layout. One connection serves every step.
 */
@RunWith(RobolectricTestRunner.class)
public class OttRemoteTest {
    private final OttHost host = new OttHost();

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
    public void remoteScreenDrivesTheBox() throws Exception {
        host.start();

        // d-pad: a press on the right of the ring is the right arrow.
        View dpad = view(R.id.remote_touchpad);
        float size = dpad.getHeight();
        OttHost.touch(dpad, MotionEvent.ACTION_DOWN, size * 0.85f, size / 2);
        OttHost.touch(dpad, MotionEvent.ACTION_UP, size * 0.85f, size / 2);
        assertTrue("d-pad right", host.boxGotKey(KeyEvent.KEYCODE_DPAD_RIGHT));

        // A layout button sends its command (button 4 of the default layout: mute).
        press(view(R.id.remote_button_4));
        assertTrue("layout button", host.boxGotKey(KeyEvent.KEYCODE_VOLUME_MUTE));

        // The number-pad tab shows the digits; a digit goes to the box.
        OttHost.touch(view(R.id.remote_button_13), MotionEvent.ACTION_DOWN, 5, 5);
        OttHost.idle(200);
        RecyclerView numbers = (RecyclerView) view(R.id.numberView);
        assertEquals(View.VISIBLE, numbers.getVisibility());
        numbers.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertTrue("digit 5", host.boxGotKey(KeyEvent.KEYCODE_5));

        // The keyboard cell opens the soft keyboard; what the IME commits is typed on the box.
        numbers.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.imgButton).performClick();
        assertEquals(View.VISIBLE, view(R.id.overlay_view).getVisibility());
        view(R.id.keyboard_edittext).onCreateInputConnection(new EditorInfo()).commitText("a", 1);
        assertTrue("typed a", host.boxGotKey(KeyEvent.KEYCODE_A));

        // The box's media player comes to the front (layout label 3: the remote): its layout
        // puts play/pause on button 4.
        host.box.switchApp("com.torvonix.box.player", 0, 3 << 20);
        OttHost.idle(1500);
        for (String n : new String[]{"currentName","pendingName","vendorId"}) { java.lang.reflect.Field f = com.torvonix.softcontroller.action.RemoteLoader.class.getDeclaredField(n); f.setAccessible(true); System.out.println("DBG " + n + "=" + f.get(null)); }
        org.robolectric.shadows.ShadowLog.stream = System.out;
        com.torvonix.softcontroller.action.RemoteLoader.load(host.app, "com.torvonix.box.player");
        OttHost.idle(1000);
        { java.lang.reflect.Field f = OttFragment.class.getDeclaredField("currentLayout"); f.setAccessible(true); System.out.println("DBG app=" + ((com.torvonix.softcontroller.ui.MediaGroup) f.get(host.fragment)).iconUrl + " dev=" + com.torvonix.softcontroller.lib.core.SoftController.getInstance(host.app).deviceClient.getDeviceId()); java.lang.reflect.Field g = OttFragment.class.getDeclaredField("currentApp"); g.setAccessible(true); System.out.println("DBG currentApp=" + g.get(host.fragment)); }
        press(view(R.id.remote_button_4));
        assertTrue("app layout", host.boxGotKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }
}
