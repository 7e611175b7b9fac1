package com.torvonix.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.torvonix.stub.voice.VoiceService;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/** Voice streaming: the microphone's PCM reaches the box's voice service between start and stop. */
@RunWith(RobolectricTestRunner.class)
public class VoiceStreamTest {
    private VoiceService box;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : Arrays.asList(StreamManager.class, ControlClient.class, NsdDiscovery.class, NetworkMonitor.class)) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        box = new VoiceService();
        // A test microphone: a 440 Hz tone in 16-bit samples, delivered in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, t++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 24000.0));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                sleep(10);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        if (StreamManager.getInstance() != null) {
            StreamManager.getInstance().teardown();
        }
        ShadowAudioRecord.clearSource();
        box.close();
    }

    @Test
    public void streamVoiceSendsMicrophonePcmToTheBoxUntilStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StreamManager manager = StreamManager.init(app);
        manager.deviceIp = "127.0.0.1";
        manager.controlCallback = new ControlCallback() {
            public void onConnected() { events.add("connected"); }
            public void onError(String message) { events.add("progress:" + message); }
            public void onParameterChanged(String name, String value) { events.add("warning"); }
            public void onDisconnected() { events.add("progressDone"); }
            public void onStatusUpdate(String status, String detail) { events.add("error"); }
            public void onStreamStarted() { events.add("startFailed"); }
            public void onStreamStopped() { events.add("stopped"); }
        };

        assertTrue(manager.startStreaming());
        assertTrue(manager.isActive());

        // The box announces its voice service; NSD hands its address to the app's listeners.
        final NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nsd).getDiscoveryListeners("_18pvoice._tcp.") != null;
            }
        });
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Voice127.0.0.1");
        found.setServiceType("_18pvoice._tcp.");
        shadowOf(nsd).getDiscoveryListeners("_18pvoice._tcp.").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Voice127.0.0.1");
        resolved.setServiceType("_18pvoice._tcp.");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(box.getControlPort());
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);

        await(new Callable<Boolean>() {
            public Boolean call() {
                return box.getPcmBytes() >= 8 * 1024;
            }
        });
        // query (answered with the UDP port) first, then ready and start
        await(new Callable<Boolean>() {
            public Boolean call() {
                return box.getCommands().size() == 3;
            }
        });
        assertEquals(Integer.valueOf(4), box.getCommands().get(0));
        assertTrue(box.getCommands().containsAll(Arrays.asList(5, 1)));
        assertTrue(box.isStreaming());
        ShadowLooper.idleMainLooper();
        assertTrue(events.contains("progress:" + app.getString(ResourceIds.StringIds.msg_progress)));

        manager.runStopTask();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !box.isStreaming();
            }
        });
        assertFalse(manager.isActive());
        assertEquals(Integer.valueOf(2), box.getCommands().get(box.getCommands().size() - 1));
        sleep(200);
        long sent = box.getPcmBytes();
        sleep(300);
        assertEquals(sent, box.getPcmBytes());
    }

    @Test
    public void withoutTheBoxAddressStartReportsTheNetworkError() {
        Application app = RuntimeEnvironment.getApplication();
        StreamManager manager = StreamManager.init(app);
        final String[] alert = new String[2];
        manager.controlCallback = new ControlCallback() {
            public void onConnected() { }
            public void onError(String message) { }
            public void onParameterChanged(String name, String value) { }
            public void onDisconnected() { }
            public void onStatusUpdate(String title, String message) {
                alert[0] = title;
                alert[1] = message;
            }
            public void onStreamStarted() { }
            public void onStreamStopped() { }
        };

        assertFalse(manager.startStreaming());
        assertFalse(manager.isActive());
        assertEquals(app.getString(ResourceIds.StringIds.err_network_title), alert[0]);
        assertEquals(app.getString(ResourceIds.StringIds.err_network), alert[1]);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
