/*
 * Runs the remote screen against a connected StandInBox through OttHost. It checks that the d-pad,
 * layout buttons, number pad, keyboard, favourites, voice search and app switches on the box each
 * reach the box as the expected key packets. Every test starts from a World News favourite (code
 * 101) saved before the screen starts, and closes the host afterwards. Most checks block in
 * boxGotKey until the encoded key arrives; others count packets in the box's received list or read
 * fragment state by reflection. One test holds ActionProcessor's worker through log output, and
 * another follows a game switch into GamepadActivity and its analytics hit.
 */
package com.torvonix.softcontroller.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.action.ActionProcessor;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;
import com.torvonix.softcontroller.lib.core.GamepadActivity;
import com.torvonix.softcontroller.lib.core.MultiTouchImageButton;
import com.torvonix.softcontroller.lib.core.layout.GenericScreenLayout;
import com.torvonix.softcontroller.lib.core.layout.LayoutController;
import com.torvonix.softcontroller.model.CommandSet;
import com.torvonix.softcontroller.model.Shortcut;
import com.torvonix.softcontroller.model.SourceType;
import com.torvonix.softcontroller.ui.MediaGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/** The remote screen joined to the stand-in box: each press reaches the box as its packets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = OttSpeechApp.class)
public class OttRemoteTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own host.
     */
    private final OttHost host = new OttHost();

    @Before
    public void setUp() throws Exception {
        // Saved before start() so the favourites panel shows it at position 0, which
        // favouriteTapSendsItsCode taps.
        host.saveFavourite(new Shortcut(1, "World News", "http://127.0.0.1/n1.png", 101, null, "code", 1, true, -1, null, 1));
        host.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private View view(int id) {
        return host.fragment.getView().findViewById(id);
    }

    /**
     * A full tap, a down and an up at (5, 5) in the view's coordinates, followed by 100 ms of
     * looper time for the press to be handled.
     */
    private void press(View button) throws Exception {
        OttHost.touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        OttHost.touch(button, MotionEvent.ACTION_UP, 5, 5);
        OttHost.idle(100);
    }

    @Test
    public void connectionIconShowsTheLink() {
        ImageView icon = (ImageView) view(R.id.remote_connect);
        // After start(), the connection icon has to be the drawable created from
        // remote_connected_light.
        assertEquals(R.drawable.remote_connected_light, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dpadArrowSendsItsKey() throws Exception {
        View dpad = view(R.id.remote_touchpad);
        // Both coordinates are scaled from the height. With a height of 400, the first touch lands
        // at (340, 200), right of centre, and the second at (200, 200), the centre.
        float size = dpad.getHeight();
        OttHost.touch(dpad, MotionEvent.ACTION_DOWN, size * 0.85f, size / 2);
        OttHost.touch(dpad, MotionEvent.ACTION_UP, size * 0.85f, size / 2);
        assertTrue(host.boxGotKey(KeyEvent.KEYCODE_DPAD_RIGHT));
        OttHost.touch(dpad, MotionEvent.ACTION_DOWN, size / 2, size / 2);
        OttHost.touch(dpad, MotionEvent.ACTION_UP, size / 2, size / 2);
        assertTrue("centre", host.boxGotKey(KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test
    public void buttonsSendTheirKeys() throws Exception {
        press(view(R.id.poweroff_remote_button));
        assertTrue("power", host.boxGotKey(KeyEvent.KEYCODE_POWER));
        // Button 4 of the default layout: mute.
        press(view(R.id.remote_button_4));
        assertTrue("layout button", host.boxGotKey(KeyEvent.KEYCODE_VOLUME_MUTE));

        // A long press sends the button's long-press command (button 1: back, held: home).
        View back = view(R.id.remote_button_1);
        OttHost.touch(back, MotionEvent.ACTION_DOWN, 5, 5);
        // The 300 ms real-time hold between down and up makes this a long press, so the expected
        // key is the long-press command's.
        Thread.sleep(300);
        OttHost.touch(back, MotionEvent.ACTION_UP, 5, 5);
        assertTrue("long press", host.boxGotKey(KeyEvent.KEYCODE_HOME));

        // A continuous button repeats its command while held (button 5: volume up).
        View volumeUp = view(R.id.remote_button_5);
        OttHost.touch(volumeUp, MotionEvent.ACTION_DOWN, 5, 5);
        // Keeps the button held while the main looper runs for 600 ms, which gives it time to
        // repeat.
        OttHost.idle(600);
        OttHost.touch(volumeUp, MotionEvent.ACTION_UP, 5, 5);
        // Polls for up to 3 s. The count restarts from zero on each pass because received() lists
        // every packet so far, and two or more matches show a repeat.
        long end = System.currentTimeMillis() + 3000;
        int sent = 0;
        while (sent < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            sent = 0;
            for (byte[] packet : host.box.received()) {
                // Compares each packet with bytes 4 to 8 of the encoded key; copyOfRange's end
                // index of 9 is exclusive.
                if (Arrays.equals(packet, Arrays.copyOfRange(OttHost.key(KeyEvent.KEYCODE_VOLUME_UP), 4, 9))) {
                    sent++;
                }
            }
        }
        assertTrue("repeated " + sent, sent >= 2);
    }

    @Test
    public void numberPadSendsDigitsAndTypedText() throws Exception {
        OttHost.touch(host.tab("numpad"), MotionEvent.ACTION_DOWN, 5, 5);
        OttHost.idle(200);
        RecyclerView numbers = (RecyclerView) view(R.id.numberView);
        assertEquals(View.VISIBLE, numbers.getVisibility());
        // Position 4 is the fifth cell, which is expected to send digit 5.
        numbers.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertTrue("digit 5", host.boxGotKey(KeyEvent.KEYCODE_5));

        // The keyboard cell opens the soft keyboard; what the IME commits is typed on the box.
        numbers.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.imgButton).performClick();
        // The visible overlay shows that the keyboard cell opened the keyboard.
        assertEquals(View.VISIBLE, view(R.id.overlay_view).getVisibility());
        // Takes an input connection straight from keyboard_edittext, so text is fed in the way an
        // IME would feed it.
        InputConnection keyboard = view(R.id.keyboard_edittext).onCreateInputConnection(new EditorInfo());
        // Composing "b" and then committing it has to produce one B packet, not two, as counted
        // below.
        keyboard.setComposingText("b", 1);
        keyboard.commitText("b", 1);
        keyboard.commitText("a", 1);
        assertTrue("typed a", host.boxGotKey(KeyEvent.KEYCODE_A));
        // Counted after the wait for A, over every packet the box has received up to that point.
        int typedB = 0;
        for (byte[] packet : host.box.received()) {
            if (Arrays.equals(packet, Arrays.copyOfRange(OttHost.key(KeyEvent.KEYCODE_B), 4, 9))) {
                typedB++;
            }
        }
        assertEquals("composed then committed b", 1, typedB);
    }

    @Test
    public void appSwitchOnTheBoxLoadsThatAppsLayout() throws Exception {
        // The media player's bundled layout (assets/app_layouts) puts play/pause on button 4.
        // The box's media player comes to the front (layout label 3: the remote).
        host.box.switchApp("com.torvonix.box.player", 0, 3 << 20);
        // Allows 1.5 s of looper time for the player's layout to load before button 4 is pressed.
        OttHost.idle(1500);
        press(view(R.id.remote_button_4));
        assertTrue(host.boxGotKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    @Test
    public void eachPanelTabLightsItselfAlone() throws Exception {
        // Reads the fragment's private currentLayout, whose items hold each tab's backdrop bitmap.
        MediaGroup layout = ReflectionHelpers.getField(host.fragment, "currentLayout");
        String[] panels = {"numpad", "menu", "fav", "dpad"};
        // Opens each panel in turn and then checks all four tabs, sixteen checks in all. Only the
        // tapped tab should show a bitmap identical to its backdrop.
        for (String panel : panels) {
            OttHost.touch(host.tab(panel), MotionEvent.ACTION_DOWN, 5, 5);
            OttHost.touch(host.tab(panel), MotionEvent.ACTION_UP, 5, 5);
            OttHost.idle(200);
            for (String tab : panels) {
                ImageButton button = (ImageButton) host.tab(tab);
                // Each tab's drawable has to be a BitmapDrawable, or the cast throws.
                Bitmap shown = ((BitmapDrawable) button.getDrawable()).getBitmap();
                // A lit tab shows its pressed icon (cached as the button's backdrop).
                assertEquals(panel + " panel, tab " + tab, tab.equals(panel), shown == layout.items.get(button.getTag()).backdrop);
            }
        }
    }

    @Test
    public void favouriteTapSendsItsCode() throws Exception {
        OttHost.touch(host.tab("fav"), MotionEvent.ACTION_DOWN, 5, 5);
        OttHost.idle(100);
        RecyclerView favourites = (RecyclerView) view(R.id.favoriteView);
        // Position 0 is the World News favourite saved in setUp, whose code is 101.
        favourites.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The favourite's command waits 500 ms, then sends the channel's code.
        assertTrue(host.box.waitForBytes(OttHost.key(101), 3000));
    }

    @Test
    public void voiceSearchTypesThePhraseOnTheBox() throws Exception {
        // Voice search is found by its command set's name, since it has no fixed view id here.
        press(host.fragment.getView().findViewWithTag(host.keyOf("voice_search")));
        // The press created a recognizer; the shadow of the latest one fires its callbacks by
        // hand.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals("Listening...", ((TextView) view(R.id.speechInfoText)).getText().toString());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("hi")));
        recognizer.triggerOnResults(results);
        assertTrue("h", host.boxGotKey(KeyEvent.KEYCODE_H));
        assertTrue("i", host.boxGotKey(KeyEvent.KEYCODE_I));
    }

    @Test
    public void voiceSearchErrorShowsItsMessage() throws Exception {
        press(host.fragment.getView().findViewWithTag(host.keyOf("voice_search")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("Didn't catch that.Try speaking again.", ((TextView) view(R.id.speechInfoText)).getText().toString());
        // ERROR_NO_MATCH shows its message, and the overlay stays visible at first.
        assertEquals(View.VISIBLE, view(R.id.speechOverlay).getVisibility());
        // Moves the main looper's clock forward 5 s, which runs the delayed hide without any real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, view(R.id.speechOverlay).getVisibility());
    }

    @Test
    public void setSubmittedAsTheRunningSetFinishesStillRuns() throws Exception {
        // finishing opens when the worker logs its "IN 5" line, and submitted opens once the
        // second set has been handed over.
        final CountDownLatch finishing = new CountDownLatch(1);
        final CountDownLatch submitted = new CountDownLatch(1);
        PrintStream saved = ShadowLog.stream;
        // Holds the worker where it has found no waiting set, until the next set has been submitted.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                // Only the first matching line blocks, because finishing is then at zero. The wait
                // is capped at 1 s, so a submission that never comes holds the logging thread for
                // at most that long.
                if (line.contains("ActionProcessor : IN 5") && finishing.getCount() > 0) {
                    finishing.countDown();
                    try {
                        submitted.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, which is cleared when await is interrupted.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        try {
            CommandSet empty = new CommandSet();
            empty.name = SourceType.VANILLA.value;
            // An empty VANILLA set sends nothing; it only drives the worker to the point where it
            // looks for a waiting set.
            ActionProcessor.process(host.app, empty, null);
            assertTrue(finishing.await(5, TimeUnit.SECONDS));
            // Submitted while the worker is held at that point. The test passes only if the mute
            // set still runs and its key reaches the box.
            ActionProcessor.process(host.app, OttHost.keySet(KeyEvent.KEYCODE_VOLUME_MUTE), null);
            submitted.countDown();
            assertTrue(host.boxGotKey(KeyEvent.KEYCODE_VOLUME_MUTE));
        } finally {
            // Puts back Robolectric's log stream so later output is no longer intercepted.
            ShadowLog.stream = saved;
        }
    }

    @Test
    public void gameOnTheBoxOpensTheGamepadWhoseOptionButtonsAreTracked() throws Exception {
        // The layout singletons keep the first activity they served; this test's gamepad is a new one.
        ReflectionHelpers.setStaticField(GenericScreenLayout.class, "instance", null);
        ReflectionHelpers.setStaticField(LayoutController.class, "instance", null);
        // A game comes to the front on the box (mode 1: a gamepad; layout label 0).
        host.box.switchApp("racer", 0, 1 << 28);
        final Intent[] open = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so polling passes over other
        // started activities until one targets GamepadActivity.
        OttHost.waitUntil(() -> (open[0] = shadowOf(host.app).getNextStartedActivity()) != null
                && new ComponentName(host.app, GamepadActivity.class).equals(open[0].getComponent()));
        // Built from the recorded intent, because Robolectric records the start instead of
        // launching the activity.
        ActivityController<GamepadActivity> gamepad = Robolectric.buildActivity(GamepadActivity.class, open[0]).setup();
        try {
            MultiTouchImageButton playPause = (MultiTouchImageButton) gamepad.get().findViewById(R.id.playpause_img_button);
            // Sends a down and then an up straight to the button's onTouchEvent, bypassing view
            // dispatch; both events are at (10, 10).
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
                playPause.onTouchEvent(event);
                event.recycle();
            }
            OttHost.idle(100);
            // Takes the last hit the tracker recorded, which the play/pause press has to have
            // produced.
            Map<String, String> hit = AnalyticsTracker.tracker.hits.get(AnalyticsTracker.tracker.hits.size() - 1);
            assertEquals("button info", hit.get("&ec"));
            assertEquals("gamepad|playpause", hit.get("&ea"));
            assertEquals("StandIn Box", hit.get("&cd10"));
        } finally {
            // Destroys the gamepad even when an assertion fails; host.close() in tearDown does not
            // cover this activity.
            gamepad.pause().stop().destroy();
        }
    }
}
