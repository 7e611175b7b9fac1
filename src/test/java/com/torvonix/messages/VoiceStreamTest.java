package com.torvonix.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Voice streaming's error path (the stream itself: VoiceRemoteTest). */
@RunWith(RobolectricTestRunner.class)
public class VoiceStreamTest {
    @Before
    public void setUp() throws Exception {
        for (Class<?> c : Arrays.asList(StreamManager.class, ControlClient.class, NsdDiscovery.class, NetworkMonitor.class)) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void withoutTheBoxAddressStartReportsTheNetworkError() {
        Application app = RuntimeEnvironment.getApplication();
        StreamManager manager = StreamManager.init(app);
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

        assertFalse(manager.startStreaming());
        assertFalse(manager.isActive());
        assertEquals(app.getString(ResourceIds.StringIds.err_network_title), alert[0]);
        assertEquals(app.getString(ResourceIds.StringIds.err_network), alert[1]);
    }
}
