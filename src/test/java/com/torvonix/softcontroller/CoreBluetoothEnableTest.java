package com.torvonix.softcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Button;

import com.torvonix.airtel.softgamepad.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** BluetoothEnableActivity (issue 5, job 2): asks to turn Bluetooth on and goes on once it is on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreBluetoothEnableTest {
    private final CoreHost host = new CoreHost();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void turnsBluetoothOnAndGoesOnToTheSplash() {
        host.boxInRange();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity screen = Robolectric.buildActivity(BluetoothEnableActivity.class).setup().get();
        Button button = (Button) screen.findViewById(R.id.cystb_action_button_first);
        assertEquals(screen.getString(R.string.turn_on_bluetooth), button.getText().toString());

        button.performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The radio reports that it is on.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(LoadingScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
