package com.torvonix.softcontroller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.torvonix.softcontroller.action.RemoteLoader;
import com.torvonix.softcontroller.lib.bluetooth.BluetoothController;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.stub.box.StandInBox;
import com.torvonix.wifi_setting_transfer.AppWifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host around the app in the Core tests and the start runner: a Bluetooth adapter with the
 * stand-in box in range, the box serving the RFCOMM socket the app opens, the main looper and
 * screenshots.
 */
final class CoreHost {
    static final String BOX_ADDRESS = "00:11:22:33:44:55";
    static final String BOX_NAME = "StandIn Box";

    final Application app = RuntimeEnvironment.getApplication();

    CoreHost() {
        // These singletons keep the first Context they are given; each test has its own application.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(AutoConnectScheduler.class, "instance", null);
        ReflectionHelpers.setStaticField(AppWifiManager.class, "instance", null);
        // The layout loader's listener is the remote screen of an earlier test.
        ReflectionHelpers.setStaticField(RemoteLoader.class, "listener", null);
    }
    StandInBox box;
    private Thread server;
    private volatile ShadowBluetoothSocket link;
    private volatile boolean closed;

    CoreHost boxInRange() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(BOX_ADDRESS);
        shadowOf(device).setName(BOX_NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        box = new StandInBox(BOX_NAME, BOX_ADDRESS);
        // The radio's own broadcasts (adapter on) are delivered before the app starts its link.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** The box an earlier run connected to, as the app saves it. */
    CoreHost saveBox() {
        app.getSharedPreferences("shared_pref", 0).edit().putString("mAddress", BOX_ADDRESS)
                .putString("mDeviceName", BOX_NAME).commit();
        return this;
    }

    SoftController controller() {
        return SoftController.getInstance(app);
    }

    /** Each time the app opens an RFCOMM socket to the box, the box serves the socket's streams. */
    void serveBoxWhenAppConnects() {
        server = new Thread(new Runnable() {
            public void run() {
                try {
                    BluetoothSocket served = null;
                    while (true) {
                        // Only looked at, never made here: SoftController.getInstance is unguarded, and a
                        // second instance made beside the test's own would connect a controller of its own.
                        SoftController controller = ReflectionHelpers.getStaticField(SoftController.class, "instance");
                        if (controller != null && controller.deviceClient != null && controller.deviceClient.controller instanceof BluetoothController) {
                            BluetoothSocket socket = ((BluetoothController) controller.deviceClient.controller).getSocket();
                            if (socket != null && socket != served) {
                                if (socket.getRemoteDevice() == null) {
                                    // Robolectric's secure RFCOMM socket carries no device; a real one names the box.
                                    ReflectionHelpers.setField(socket, "mDevice", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOX_ADDRESS));
                                }
                                link = shadowOf(socket);
                                box.serveStreams(steady(link.getOutputStreamSink()), link.getInputStreamFeeder());
                                served = socket;
                            }
                        }
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    // the host is closed
                }
            }
        }, "CoreHost-serve");
        server.setDaemon(true);
        server.start();
    }

    /**
     * A socket's stream blocks until data comes; Java's pipe instead throws while the thread that
     * last wrote has ended (the app writes from several threads), so reads are retried until data
     * or the end of the stream comes.
     */
    private InputStream steady(final InputStream pipe) {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                while (true) {
                    try {
                        return pipe.read(buffer, offset, length);
                    } catch (IOException e) {
                        if (closed) {
                            throw e;
                        }
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException stop) {
                            throw e;
                        }
                    }
                }
            }
        };
    }

    /** The radio link to the box breaks: the app reads the end of its stream. */
    void dropLink() throws Exception {
        link.getInputStreamFeeder().close();
        // Robolectric hands out one socket per process; a new connect gets a new one.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
    }

    void waitUntilReady() throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return controller().isDeviceReady();
            }
        }, 20000);

    }

    /** Lets the splash's 3 s timer run and starts the activity it opens. */
    Activity followTimerToMainActivity(Activity splash) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opened no activity", next);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Runs the main looper (where broadcasts are delivered) until the condition holds. */
    static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    void close() {
        closed = true;
        if (server != null) {
            server.interrupt();
            try {
                server.join(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
        controller().release();
        if (box != null) {
            box.close();
        }
    }
}
