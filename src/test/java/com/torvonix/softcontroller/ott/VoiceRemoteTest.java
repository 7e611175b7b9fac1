/*
 * Checks the voice path from the remote screen to a local voice service. A fake microphone feeds a
 * sine tone through ShadowAudioRecord, and VoiceService receives both the commands and the PCM
 * bytes. setUp clears four messaging singletons, installs the tone source, starts the service and
 * the host, and waits until StreamManager holds the box's address. Pressing button 16 starts the
 * stream before any service is known. The test then announces the service over NSD and checks that
 * bytes arrive, that the first command is 4, and that a second press stops the flow. A second test
 * checks that a STREAM_VOICE command set does not block the key set queued after it.
 */
package com.torvonix.softcontroller.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.action.ActionProcessor;
import com.torvonix.softcontroller.lib.LibLink;
import com.torvonix.softcontroller.model.CommandSet;
import com.torvonix.softcontroller.model.SourceType;
import com.torvonix.stub.voice.VoiceService;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The remote screen's STREAM_VOICE button streams the microphone to the box's voice service. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRemoteTest {
    /**
     * The service type the app listens for; the test waits for a listener on it before announcing
     * the voice service.
     */
    private static final String TYPE = "_18pvoice._tcp.";
    private final OttHost host = new OttHost();
    private VoiceService voice;

    @Before
    public void setUp() throws Exception {
        // Nulling each static instance field gives this test fresh StreamManager, ControlClient,
        // NsdDiscovery and NetworkMonitor objects.
        for (String name : Arrays.asList("StreamManager", "ControlClient", "NsdDiscovery", "NetworkMonitor")) {
            Field f = Class.forName("com.torvonix.messages." + name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // A test microphone: a 440 Hz tone in 16-bit samples, delivered in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across calls, so the tone continues from one read to the next.
            int t = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each sample fills two bytes, low byte first. The i + 1 bound leaves an odd
                // trailing byte unwritten, and size is returned either way. At 24000 samples per
                // second a 440 Hz cycle spans about 54.5 samples, with a peak of 8000.
                for (int i = offset; i + 1 < offset + size; i += 2, t++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 24000.0));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    // Pauses each read for 10 ms so the stream does not fill as fast as the loop
                    // can spin.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        voice = new VoiceService();
        host.start();
        // The app takes the box's LAN address from the box's network-info packet.
        OttHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return host.box.networkAddress.equals(com.torvonix.messages.StreamManager.init(host.app).deviceIp);
            }
        });
    }

    @After
    public void tearDown() {
        // The stream is torn down first so it stops reading the source and sending before the host
        // and service close.
        host.fragment.getVoiceStream().teardown();
        host.close();
        voice.close();
        // The source is static in ShadowAudioRecord, so it is cleared to keep the tone out of
        // other tests.
        ShadowAudioRecord.clearSource();
    }

    /**
     * A touch down then up at (5, 5) on the view, followed by 100 ms of idling so the click's work
     * can run.
     */
    private void press(View button) throws Exception {
        OttHost.touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        OttHost.touch(button, MotionEvent.ACTION_UP, 5, 5);
        OttHost.idle(100);
    }

    @Test
    public void streamVoiceButtonSendsMicrophonePcmToTheBoxUntilPressedAgain() throws Exception {
        View button = host.fragment.getView().findViewById(R.id.remote_button_16);
        press(button);
        // The stream is active right after the press, before the service has been announced.
        assertTrue(host.fragment.getVoiceStream().isActive());

        // The box announces its voice service; NSD hands its address to the app's listeners.
        final NsdManager nsd = (NsdManager) host.app.getSystemService(Context.NSD_SERVICE);
        OttHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nsd).getDiscoveryListeners(TYPE) != null && !shadowOf(nsd).getDiscoveryListeners(TYPE).isEmpty();
            }
        });
        // The name is the prefix plus the box's address, and the port is the service's control
        // port.
        LibLink.handOverNsdService(nsd, TYPE, "Voice" + host.box.networkAddress, voice.getControlPort());

        OttHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // 8 * 1024 = 8192 bytes, which is 4096 of the 16-bit samples.
                return voice.isStreaming() && voice.getPcmBytes() >= 8 * 1024;
            }
        });
        // The first command the service recorded after the stream started.
        assertEquals(Integer.valueOf(4), voice.getCommands().get(0));

        press(button);
        OttHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !voice.isStreaming();
            }
        });
        assertFalse(host.fragment.getVoiceStream().isActive());
        // The count is taken 200 ms after the stop and compared 300 ms later; equal counts show
        // that no PCM followed the second press.
        OttHost.idle(200);
        long sent = voice.getPcmBytes();
        OttHost.idle(300);
        assertEquals(sent, voice.getPcmBytes());
    }

    @Test
    public void streamVoiceSetDoesNotHoldUpTheNextSet() throws Exception {
        CommandSet voiceSet = new CommandSet();
        voiceSet.name = SourceType.STREAM_VOICE.value;
        // The voice set is processed with a null third argument and the key set right after it;
        // the key can only reach the box if this call returns without holding the next set up.
        ActionProcessor.process(host.app, voiceSet, null);
        ActionProcessor.process(host.app, OttHost.keySet(KeyEvent.KEYCODE_VOLUME_MUTE), null);
        assertTrue(host.boxGotKey(KeyEvent.KEYCODE_VOLUME_MUTE));
    }
}
