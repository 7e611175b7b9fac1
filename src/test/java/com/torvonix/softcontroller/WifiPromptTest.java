package com.torvonix.softcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.lib.bluetooth.BluetoothController;
import com.torvonix.wifi_setting_transfer.Activity.WifiDevicesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** The remote screen offers the Wi-Fi transfer when the box reports that it has no network. */
@RunWith(RobolectricTestRunner.class)
public class WifiPromptTest {
    private final CoreHost host = new CoreHost();

    @Before
    public void setUp() {
        // Robolectric hands out one socket per process, which earlier tests' link threads may still
        // close: this test's connect gets a new one.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        // This link's threads finish their attempt after the release; give them time to end
        // before another test connects.
        long end = System.currentTimeMillis() + 15000;
        while (linkThreadRunning() && System.currentTimeMillis() < end) {
            CoreHost.idle(50);
        }
    }

    private static boolean linkThreadRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(BluetoothController.class.getName() + "$")
                        && !frame.getClassName().endsWith("PacketDispatchThread")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void boxWithoutNetworkPromptsTheTransfer() throws Exception {
        host.boxInRange().saveBox().serveBoxWhenAppConnects();
        host.box.network = "";
        MainApplication.appInForeground = false;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, LoadingScreen.class);
        Activity splash = Robolectric.buildActivity(LoadingScreen.class, launcher).setup().get();
        final MainActivity main = (MainActivity) host.followTimerToMainActivity(splash);
        host.waitUntilReady();
        // The remote screen asks the box for its network (flag request 2) when the link comes up,
        // which may be before it listens; ask once more as it does.
        host.controller().cancelPairing();
        CoreHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.wifi_dialog_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 8000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.wifi_dialog_msg), shadowOf(prompt).getMessage().toString());
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the start opened before the prompt
        }
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WifiDevicesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
