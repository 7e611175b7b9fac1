/*
 * Starts with Bluetooth off and a local BoxServer serving one notification record from a temporary
 * folder, then lets NotificationUtils post it and waits for notification 7. The test sends that
 * notification's content intent, checks that exactly one receiver handles it, and builds
 * BluetoothEnableActivity from the activity it starts, checking the analytics hit for the click.
 * Tapping the turn-on button enables the adapter; only after a STATE_ON broadcast does the screen
 * start LoadingScreen and finish.
 */
package com.torvonix.softcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import com.google.android.gms.analytics.Tracker;
import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;
import com.torvonix.stub.server.BoxServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * BluetoothEnableActivity: a tapped server notification opens it, it asks
 * to turn Bluetooth on and goes on once it is on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreBluetoothEnableTest {
    /**
     * A fresh folder per test holds the server's files and is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CoreHost host = new CoreHost();
    /**
     * Stays null unless the server is started, so tearDown stops it only when set.
     */
    private BoxServer server;

    @After
    public void tearDown() throws Exception {
        host.close();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void tappedNotificationOpensItAndItGoesOnToTheSplashOnceBluetoothIsOn() throws Exception {
        host.boxInRange();
        // Turned off after boxInRange, so the Bluetooth permissions stay granted while the radio
        // is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The stand-in server holds one notification record.
        File root = tmp.newFolder("server");
        Files.createDirectories(new File(root, "notifications").toPath());
        // The record's id 7 is the notification id awaited below, and its start and end times
        // bracket the present.
        Files.write(new File(root, "notifications/1.json").toPath(), ("{\"user_notification_id_pk\":7,\"description\":\"offer\","
                + "\"action\":1,\"action_params\":\"\",\"start_time\":\"2020-01-01 00:00:00\",\"end_time\":\"2099-01-01 00:00:00\","
                + "\"out_mod_counter\":\"1\"}").getBytes("UTF-8"));
        server = new BoxServer(root);
        // Listens on a fixed local port with the PKCS#12 keystore under stubs/server.
        server.start(47443, new File("stubs/server/server.p12"), "standin");
        // Connected Wi-Fi is set before NotificationUtils.init, since the notification is awaited
        // right after with no further network change.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NotificationUtils.init(host.app);
        final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Idles the main looper for up to 15 s until the record is posted under id 7.
        CoreHost.waitUntil(() -> shadowOf(notifications).getNotification(7) != null, 15000);

        // The system sends the content intent on a tap; the app's receiver opens the screen.
        PendingIntent tap = shadowOf(notifications).getNotification(7).contentIntent;
        // Exactly one receiver must match the saved intent, so the tap reaches the app's receiver
        // rather than opening a screen directly.
        assertEquals(1, host.app.getPackageManager().queryBroadcastReceivers(shadowOf(tap).getSavedIntent(), 0).size());
        tap.send();
        // Delivers the broadcast so the receiver can start the screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(BluetoothEnableActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric only records the start, so the screen is built from the recorded intent.
        Activity screen = Robolectric.buildActivity(BluetoothEnableActivity.class, opened).setup().get();
        Tracker tracker = AnalyticsTracker.tracker;
        // The newest tracker hit must be the click event; &ec and &ea are the Analytics category
        // and action keys.
        Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
        assertEquals("server notification", hit.get("&ec"));
        assertEquals("Notification clicked", hit.get("&ea"));

        Button button = (Button) screen.findViewById(R.id.cystb_action_button_first);
        assertEquals(screen.getString(R.string.turn_on_bluetooth), button.getText().toString());
        button.performClick();
        // The shadow adapter turns on at once, but the screen moves on only after the state
        // broadcast below.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The radio reports that it is on.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // On STATE_ON the screen starts LoadingScreen and finishes itself.
        assertEquals(LoadingScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
