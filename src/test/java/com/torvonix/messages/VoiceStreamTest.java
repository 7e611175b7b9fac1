/*
 * Exercises `StreamManager`'s voice start, stop and failure paths against a `VoiceService` run in
 * the test. Robolectric's `NsdManager` shadow exposes the discovery listener the app registers for
 * the voice type. `LibLink.handOverNsdService` then announces the service to that listener with
 * the voice service's control port. Setup nulls four singletons so each test builds its manager on
 * the current application. Teardown always tears the manager down and closes any voice service a
 * test created.
 */
package com.torvonix.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.os.AsyncTask;

import com.torvonix.softcontroller.lib.LibLink;
import com.torvonix.stub.voice.VoiceService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Voice streaming with the stand-in voice service: start, stop and errors (the remote screen's button: VoiceRemoteTest). */
@RunWith(RobolectricTestRunner.class)
public class VoiceStreamTest {
    /**
     * The service type the app searches for; discovery listeners are looked up in the shadow under
     * this key.
     */
    private static final String TYPE = "_18pvoice._tcp.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
    /**
     * Stays null in tests that start no voice service, which is why `tearDown` checks it.
     */
    private VoiceService voice;

    @Before
    public void setUp() throws Exception {
        // Each class must declare a static field named `instance`, or `getDeclaredField` throws
        // and every test fails in setup.
        for (Class<?> c : Arrays.asList(StreamManager.class, ControlClient.class, NsdDiscovery.class, NetworkMonitor.class)) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        // Runs even when a test never started streaming, so a stream left running by one test does
        // not leak into the next.
        StreamManager.init(app).teardown();
        if (voice != null) {
            voice.close();
        }
    }

    /** The manager with the box's address set, as MainActivity sets it from the box's network info. */
    private StreamManager managerForTheBox() {
        StreamManager manager = StreamManager.init(app);
        // Without this address `startStreaming` returns false; see the first test.
        manager.deviceIp = "127.0.0.1";
        return manager;
    }

    /** The app's discovery listener for the voice service once it differs from the given one. */
    private NsdManager.DiscoveryListener discoveryAfter(final NsdManager.DiscoveryListener earlier) throws Exception {
        // Waits up to 10 s until a listener exists and is not `earlier`; passing null accepts the
        // first listener registered.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners(TYPE);
                return listeners != null && !listeners.isEmpty() && listeners.get(0) != earlier;
            }
        });
        return shadowOf(nsd).getDiscoveryListeners(TYPE).get(0);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        LibLink.waitUntil(condition, 10000);
    }

    @Test
    public void withoutTheBoxAddressStartReportsTheNetworkError() {
        Application app = RuntimeEnvironment.getApplication();
        StreamManager manager = StreamManager.init(app);
        // Slot 0 receives the title and slot 1 the message, written from inside the anonymous
        // callback.
        final String[] alert = new String[2];
        manager.controlCallback = new ControlCallback() {
            public void onConnected() { }
            public void onProgress(String message) { }
            public void onUnreachable(String title, String message) { }
            public void onProgressDone() { }
            public void onStatusUpdate(String title, String message) {
                alert[0] = title;
                alert[1] = message;
            }
            public void onStartFailed() { }
            public void onStreamStopped() { }
        };

        // No `deviceIp` is set, so start fails at once and reports through `onStatusUpdate` with
        // the network error title and text.
        assertFalse(manager.startStreaming());
        assertFalse(manager.isActive());
        assertEquals(app.getString(ResourceIds.StringIds.err_network_title), alert[0]);
        assertEquals(app.getString(ResourceIds.StringIds.err_network), alert[1]);
    }

    @Test
    public void startStopAndStartAgainBeforeTheServiceResolvesStillStreams() throws Exception {
        voice = new VoiceService();
        StreamManager manager = managerForTheBox();
        assertTrue(manager.startStreaming());
        // The first listener is kept so the second wait can demand a different one, proving the
        // restart registered a new discovery.
        NsdManager.DiscoveryListener first = discoveryAfter(null);
        manager.runStopTask();
        assertTrue(manager.startStreaming());

        // The second start searches afresh; the box then announces its voice service.
        discoveryAfter(first);
        // The announced name carries the loopback address; the port is the voice service's control
        // port.
        LibLink.handOverNsdService(nsd, TYPE, "Voice127.0.0.1", voice.getControlPort());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return voice.isStreaming();
            }
        });
        assertTrue(manager.isActive());
    }

    @Test
    public void aVoiceServiceThatNeverResolvesReportsTheStartFailureAfterAMinute() throws Exception {
        // No `VoiceService` is created, so nothing ever answers the search.
        StreamManager manager = managerForTheBox();
        final boolean[] failed = new boolean[1];
        manager.controlCallback = new ControlCallback() {
            public void onConnected() { }
            public void onProgress(String message) { }
            public void onUnreachable(String title, String message) { }
            public void onProgressDone() { }
            public void onStatusUpdate(String title, String message) { }
            public void onStartFailed() {
                failed[0] = true;
            }
            public void onStreamStopped() { }
        };
        assertTrue(manager.startStreaming());
        discoveryAfter(null);

        // The box never announces its voice service while the minutes pass.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll moves the main looper's clock on 60 s, so a one-minute timeout fires
                // after a few polls, well inside the 10 s real limit.
                ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
                return failed[0];
            }
        });
        // After the start failure the manager no longer counts as active.
        assertFalse(manager.isActive());
    }

    @Test
    public void teardownBeforeAQueuedStartRunsLeavesTheStartTaskQuiet() throws Exception {
        voice = new VoiceService();
        StreamManager manager = managerForTheBox();
        assertTrue(manager.startStreaming());
        discoveryAfter(null);
        LibLink.handOverNsdService(nsd, TYPE, "Voice127.0.0.1", voice.getControlPort());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return voice.isStreaming();
            }
        });
        manager.runStopTask();

        // The start queues behind a task still running; the session ends before it runs.
        final CountDownLatch busy = new CountDownLatch(1);
        // `SERIAL_EXECUTOR` runs one task at a time; this task blocks on the latch, so the start
        // queued next cannot run until `countDown`.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        assertTrue(manager.startStreaming());
        // The teardown happens while the start task is still queued behind the blocked task.
        manager.teardown();
        busy.countDown();
        // The start task must then finish within 5 s without throwing; an exception or timeout
        // from `get` fails the test.
        manager.startTask.get(5, TimeUnit.SECONDS);
    }
}
