/*
 * Walks the app's start screens: the splash launched as the launcher does, the dialogs that stop
 * it, and the remote screen with its exit dialog. launch() builds the splash from a launcher
 * intent. Each test first sets up the state that picks a path: a saved box in range, a pending
 * update in "sc_pref", or the system don't-keep-activities flag. It then clicks the shown dialog's
 * button and checks the next started intent and that the activity is finishing. Tests run in
 * ascending name order, each with its own CoreHost that tearDown closes.
 */
package com.torvonix.softcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.ott.OttFragment;

import java.time.Duration;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start: splash, its dialogs, the remote screen and its exit dialog. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreStartTest {
    private final CoreHost host = new CoreHost();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Starts LoadingScreen with ACTION_MAIN and the LAUNCHER category, as the launcher does, and
     * returns it resumed.
     */
    private Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, LoadingScreen.class);
        return Robolectric.buildActivity(LoadingScreen.class, launcher).setup().get();
    }

    @Test
    public void launcherReachesTheRemoteScreenConnectedToTheSavedBox() throws Exception {
        // A saved box in range lets the splash reconnect by itself; nothing here calls
        // connectDevice.
        host.boxInRange().saveBox().serveBoxWhenAppConnects();
        Activity splash = launch();

        MainActivity main = (MainActivity) host.followTimerToMainActivity(splash);
        host.waitUntilReady();
        CoreHost.idle(100);

        assertTrue(splash.isFinishing());
        // The loop keeps the last OttFragment found among the attached fragments; null here means
        // the remote screen never showed.
        OttFragment remote = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OttFragment) {
                remote = (OttFragment) fragment;
            }
        }
        assertNotNull(remote);
        assertNotNull(main.controllerListener);
        // The remote's private listener field must hold the very object MainActivity exposes, so
        // remote events reach the activity.
        assertSame(ReflectionHelpers.getField(remote, "remoteEventListener"), main.controllerListener);
    }

    @Test
    public void pendingUpdateStopsTheStartAtTheUpdateDialog() {
        // A stored upgrade version of 2 together with a store URL makes the splash stop at the
        // update dialog instead of moving on.
        host.app.getSharedPreferences("sc_pref", 0).edit().putInt("upgrade_version", 2)
                .putString("playstore_url", "market://details?id=com.torvonix.airtel.softgamepad").commit();
        Activity splash = launch();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.msg_update_dialog), shadowOf(dialog).getMessage().toString());
        // The neutral button is the update action; idling the main looper runs whatever the click
        // posted before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torvonix.airtel.softgamepad", store.getDataString());
        assertTrue(splash.isFinishing());
        // Four seconds outlasts the splash timer, so a null next activity shows that the finished
        // splash did not go on to another screen after opening the store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void dontKeepActivitiesSendsTheUserToDeveloperOptions() {
        // always_finish_activities set to 1 is the platform's don't-keep-activities option, which
        // makes the splash show its warning dialog.
        Settings.System.putInt(host.app.getContentResolver(), "always_finish_activities", 1);
        Activity splash = launch();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button must open the developer options screen and finish the splash.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(splash).getNextStartedActivity().getAction());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void remoteScreenAsksBeforeExitingOnBack() {
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();

        // Back does not exit at once: it raises the confirmation dialog, and only its positive
        // button finishes the activity.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_confirmation_box_content), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        // The rest of the lifecycle is run so the activity is destroyed before tearDown closes the
        // host.
        started.pause().stop().destroy();
    }
}
