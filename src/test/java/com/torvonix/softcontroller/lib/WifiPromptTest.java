package com.torvonix.softcontroller.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.MainActivity;
import com.torvonix.softcontroller.MainApplication;
import com.torvonix.wifi_setting_transfer.Activity.WifiDevicesActivity;
import com.torvonix.wifi_setting_transfer.AppWifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The remote screen offers the Wi-Fi transfer when the box reports that it has no network. */
@RunWith(RobolectricTestRunner.class)
public class WifiPromptTest {
    private final LibLink link = new LibLink();

    @After
    public void tearDown() throws Exception {
        link.close();
    }

    @Test
    public void boxWithoutNetworkPromptsTheTransfer() throws Exception {
        link.bluetooth().connectBluetooth();
        link.box.network = "";
        MainApplication.appInForeground = false;
        // The manager keeps the first Context it is given; the remote screen of this test gives it.
        ReflectionHelpers.setStaticField(AppWifiManager.class, "instance", null);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The remote screen asks the box for its network (flag request 2), as it does when the link comes up.
        link.softController.cancelPairing();
        LibLink.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.wifi_dialog_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 8000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.wifi_dialog_msg), shadowOf(prompt).getMessage().toString());
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the remote screen opened before the prompt
        }
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WifiDevicesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
