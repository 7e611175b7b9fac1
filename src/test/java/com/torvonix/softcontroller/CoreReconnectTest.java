package com.torvonix.softcontroller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** Auto-reconnect: the service the splash starts retries a link the box dropped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreReconnectTest {
    private final CoreHost host = new CoreHost();
    private ServiceController<AutoConnectService> service;

    @After
    public void tearDown() throws Exception {
        service.destroy();
        host.close();
    }

    @Test
    public void droppedLinkIsRetried() throws Exception {
        host.boxInRange().serveBoxWhenAppConnects();
        service = Robolectric.buildService(AutoConnectService.class).create().startCommand(0, 1);
        // Connected as the connect screen does it, which turns the reconnect on.
        AppSettings.getInstance(host.app).setAutoDisconnect(true);
        host.controller().connectDevice(CoreHost.BOX_ADDRESS);
        // The service keeps the box it saw connect.
        CoreHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return CoreHost.BOX_ADDRESS.equals(AppSettings.getInstance(host.app).getSavedDevice().address);
            }
        }, 20000);
        final int handshakes = count(24);

        host.dropLink();
        CoreHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !host.controller().isDeviceReady();
            }
        }, 5000);

        host.waitUntilReady();
        assertTrue(count(24) > handshakes);
    }

    @Test
    public void timerJobIsDoneWhenItsStepReturns() throws Exception {
        host.boxInRange();
        service = Robolectric.buildService(AutoConnectService.class).create();
        // Disconnected, so the step runs; get() waited for it, and nothing calls jobFinished later.
        assertFalse(service.get().onStartJob(null));
    }

    private int count(int type) {
        int n = 0;
        for (byte[] packet : host.box.received()) {
            if (packet[0] == (byte) type) {
                n++;
            }
        }
        return n;
    }
}
