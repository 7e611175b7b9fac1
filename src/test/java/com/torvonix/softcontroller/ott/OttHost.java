/*
 * Builds and tears down the remote screen, connected through Robolectric's Bluetooth shadows to a
 * StandInBox. It also gives tests helpers that touch views, run the main looper and recognise the
 * key packets the box receives. start() has to run before any instance helper that reads activity,
 * fragment or box, and close() runs after the test. saveFavourite is meant to run before start()
 * so the screen finds the saved channel. The static helpers need no instance and are also called
 * on their own by tests that build MainActivity themselves.
 */
package com.torvonix.softcontroller.ott;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.torvonix.favorites.FavouritesData;
import com.torvonix.favorites.FavouritesLoader;
import com.torvonix.protocol.message.IntValueMessage;
import com.torvonix.softcontroller.MainActivity;
import com.torvonix.softcontroller.db.DbOpenHelper;
import com.torvonix.softcontroller.db.FavouritesDao;
import com.torvonix.softcontroller.lib.bluetooth.BluetoothController;
import com.torvonix.softcontroller.lib.LibLink;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.model.CommandSet;
import com.torvonix.softcontroller.model.Settings2;
import com.torvonix.softcontroller.model.Shortcut;
import com.torvonix.softcontroller.model.SourceType;
import com.torvonix.softcontroller.ui.Favorite;
import com.torvonix.softcontroller.ui.MediaGroup;
import com.torvonix.stub.box.StandInBox;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The remote screen (MainActivity with its OttFragment) joined over Bluetooth to the stand-in box. */
final class OttHost {
    /**
     * One address names the shadow bonded device, the box and the connectDevice target, so all
     * three refer to the same device.
     */
    static final String BOX_ADDRESS = "00:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    StandInBox box;
    MainActivity activity;
    private ActivityController<MainActivity> screen;
    OttFragment fragment;

    /** Starts the remote screen and connects it to the box, as the splash's reconnect does. */
    OttHost start() throws Exception {
        LibLink.settleBluetooth();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.RECORD_AUDIO);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(BOX_ADDRESS);
        shadowOf(device).setName("StandIn Box");
        // Makes the box's device the only bonded device the adapter reports.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        box = new StandInBox("StandIn Box", BOX_ADDRESS);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OttFragment) {
                fragment = (OttFragment) f;
            }
        }
        final SoftController controller = SoftController.getInstance(app);
        // connectDevice has to report true; the socket can appear later, so the wait below polls
        // the controller for it.
        assertTrue(controller.connectDevice(BOX_ADDRESS));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return controller.deviceClient.controller instanceof BluetoothController
                        && ((BluetoothController) controller.deviceClient.controller).getSocket() != null;
            }
        });
        BluetoothSocket socket = ((BluetoothController) controller.deviceClient.controller).getSocket();
        // Robolectric's socket leaves its remote device unset; a real one knows it.
        ReflectionHelpers.setField(socket, "mDevice", device);
        // The box reads what the app writes to the socket's output and feeds its replies into the
        // socket's input.
        box.serveStreams(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        // Connected once the app has announced it (MainActivity and the remote screen react to it).
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Scans every broadcast the application has sent so far, over a copy of the list.
                // It looks for a connection-state change whose state extra equals CONNECTED's
                // code; -1 is the default when that extra is missing.
                for (Intent intent : new java.util.ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
                    if ("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED".equals(intent.getAction())
                            && intent.getIntExtra("INTENT_EXTRA_DEVICE_STATE", -1) == DeviceInfo.ConnectionState.CONNECTED.code) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Lets MainActivity and the fragment react to the connection before start() returns.
        idle(300);
        return this;
    }

    /** A key as the app sends it to the box (an IntValueMessage). */
    static byte[] key(int keyCode) {
        // Produces the exact bytes the box should receive for a key; boxGotKey and
        // favouriteTapSendsItsCode wait for these bytes.
        IntValueMessage key = new IntValueMessage();
        key.count = keyCode;
        return key.toBytes();
    }

    /** A plain command set that sends one key. */
    static CommandSet keySet(int keyCode) {
        // For example, keySet(KeyEvent.KEYCODE_VOLUME_MUTE) gives a VANILLA set whose single end
        // command is named "code", with the mute key code as its decimal string.
        CommandSet set = new CommandSet();
        set.name = SourceType.VANILLA.value;
        CommandSet.Command key = new CommandSet.Command();
        key.name = "code";
        key.value = String.valueOf(keyCode);
        set.addEndCommand(key);
        return set;
    }

    boolean boxGotKey(int keyCode) {
        // Blocks for up to 3000 ms until the box has received the encoded key, and returns whether
        // it did.
        return box.waitForBytes(key(keyCode), 3000);
    }

    /** The layout key ("01".."16") of the default layout's button whose click runs this named action or panel command. */
    String keyOf(String command) {
        MediaGroup layout = (MediaGroup) SoftController.getInstance(app).extraData;
        // Returns the first match in the map's iteration order. A button matches by its icon (the
        // panel tabs) or by its command set's name (actions such as "voice_search").
        for (Map.Entry<String, Favorite> e : layout.items.entrySet()) {
            Settings2 click = e.getValue().info;
            if (command.equals(click.icon) || (click.commandSet != null && command.equals(click.commandSet.name))) {
                return e.getKey();
            }
        }
        // A command with no button fails the test with this message instead of returning null.
        throw new AssertionError("no button for " + command);
    }

    /** The panel tab whose command is "dpad", "numpad", "menu" or "fav". */
    View tab(String command) {
        // Each tab view carries its layout key as its tag, so the key found by keyOf locates it.
        return fragment.getView().findViewWithTag(keyOf(command));
    }

    /** A favourite saved as the chooser saves it, before the remote screen starts. */
    void saveFavourite(Shortcut channel) throws Exception {
        // Resets first so the DAO is created with the application context; the row is stored
        // before the screen is built.
        resetStores();
        FavouritesDao.getInstance(app).addFavourite(channel);
    }

    /** The favourites stores are process-wide singletons holding the context of their first user. */
    static void resetStores() throws Exception {
        // If a class has no field named "instance", getDeclaredField throws NoSuchFieldException
        // and the caller fails.
        for (Class<?> c : new Class<?>[] {FavouritesData.class, FavouritesLoader.class, FavouritesDao.class, DbOpenHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static void touch(View view, int action, float x, float y) {
        // The event's down time and event time are both now. It goes straight to the view without
        // hit testing and is recycled after dispatch. A DOWN sent alone leaves the press open
        // until a matching UP arrives.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void idle(long millis) throws Exception {
        // Always runs at least one pass. Each pass drains the main looper, then sleeps 10 ms of
        // real time so other threads can post work; idle(100) makes about ten passes.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Allows the condition 10 s of real time, and a timeout fails through assertTrue. The main
        // looper runs between checks, so posted work that the condition depends on can proceed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    void close() {
        // Destroys the screen and releases the controller; the box is closed only if start() got
        // far enough to create it.
        screen.pause().stop().destroy();
        SoftController.getInstance(app).release();
        if (box != null) {
            box.close();
        }
    }
}
