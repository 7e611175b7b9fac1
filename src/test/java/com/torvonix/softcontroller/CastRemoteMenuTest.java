/*
 * Launches the app from the splash screen with a saved box whose cast address points at the
 * CastRig renderer, waits for the Bluetooth link, then marks Wi-Fi connected so the DLNA manager
 * finds and selects that renderer. Share on TV is then fired through the remote fragment's private
 * menu list and listener, and the test waits for the storage chooser to start. Two pictures picked
 * in the media listing are handed back to the main activity, whose remote layout then drives next,
 * pause, resume and stop on the renderer. tearDown closes the rig and then the host.
 */
package com.torvonix.softcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.mediacast.CastBrowseTest;
import com.torvonix.mediacast.CastRig;
import com.torvonix.mediacast.activity.MediaListingActivity;
import com.torvonix.mediacast.activity.StorageChooserActivity;
import com.torvonix.mediacast.dlna.DlnaManager;
import com.torvonix.softcontroller.adapter.MenuEntry;
import com.torvonix.softcontroller.listener.DeviceListener;
import com.torvonix.softcontroller.ott.OttFragment;
import com.torvonix.softcontroller.ui.MediaGroup;

import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * Share on TV from the remote screen's menu: the box names its renderer, which the app finds and opens;
 * while a picture is cast, the remote's player layout controls the renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class CastRemoteMenuTest {
    /**
     * Built with each test instance, so its constructor clears the app singletons before every
     * test.
     */
    private final CoreHost host = new CoreHost();
    /**
     * Assigned at the start of the test and closed in tearDown before the host.
     */
    private CastRig rig;

    @After
    public void tearDown() throws Exception {
        rig.close();
        host.close();
    }

    @Test
    public void menuEntryOpensTheRendererTheBoxNamesAndTheRemoteControlsTheCast() throws Exception {
        rig = new CastRig();
        // The adapter must be on with the box bonded, and its address saved, before the splash
        // launches so the app reconnects to it; the serving thread answers the app's RFCOMM socket
        // once it opens.
        host.boxInRange().saveBox().serveBoxWhenAppConnects();
        // The box reports the rig's address as its renderer, which is checked later in the
        // selected device's location URL.
        host.box.castAddress = rig.address;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, LoadingScreen.class);
        // Advances the main looper past the splash's 3 s timer and builds MainActivity from the
        // intent the splash started.
        MainActivity main = (MainActivity) host.followTimerToMainActivity(
                Robolectric.buildActivity(LoadingScreen.class, launcher).setup().get());
        // Idles the main looper for up to 20 s until the controller reports the box ready.
        host.waitUntilReady();
        // Wi-Fi is marked connected only after the box link is ready; the connectivity broadcast
        // then lets receivers see the change, and the manager's connected flag is awaited next.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        final DlnaManager manager = DlnaManager.getInstance(host.app);
        rig.await("the renderer the box named", () -> manager.connected);
        Device renderer = manager.session.deviceListManager.getSelectedDevice();
        assertEquals("ShareOnTV", renderer.getFriendlyName());
        // The location must contain the rig's address, so the selected renderer is the rig's and
        // not some other device.
        assertTrue(renderer.getLocation(), renderer.getLocation().contains(rig.address));

        // The remote screen is taken from the main activity's fragments; if several are
        // OttFragments, the last one wins.
        OttFragment remote = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof OttFragment) remote = (OttFragment) fragment;
        MenuEntry share = null;
        // menuItems and menuClickListener are private to the fragment, so they are read by
        // reflection, and the entry is matched by its localized label.
        for (MenuEntry entry : ReflectionHelpers.<List<MenuEntry>>getField(remote, "menuItems"))
            if (entry.name.equals(main.getString(R.string.share_on_tv))) share = entry;
        assertNotNull("the remote menu offers Share on TV", share);
        assertFalse(share.disabled);
        // Calling the listener with the entry does what a tap on that menu row does.
        ReflectionHelpers.<DeviceListener>getField(remote, "menuClickListener").onDeviceSelected(share);
        // Each pass drains the queue of started activities, so starts before the chooser are
        // consumed and skipped; intents without a component are passed over.
        rig.await("the storage chooser", () -> {
            for (Intent next; (next = shadowOf(host.app).getNextStartedActivity()) != null; )
                if (next.getComponent() != null
                        && next.getComponent().getClassName().equals(StorageChooserActivity.class.getName())) return true;
            return false;
        });

        // Two pictures shared from the listing reach the remote, which casts the first; the renderer
        // starts the box's Share on TV player, and the remote takes that player's layout.
        rig.renderer.box = host.box;
        // The listing reads external storage, so the permission is granted before it is built.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The nanoTime suffix gives a fresh directory, so the listing holds exactly the two
        // pictures made here.
        File[] pictures = CastBrowseTest.makePictures(new File(Environment.getExternalStorageDirectory(), "Menu" + System.nanoTime()));
        MediaListingActivity listing = Robolectric.buildActivity(MediaListingActivity.class, new Intent()
                .putExtra("media_dir", pictures[0].getParent()).putExtra("media_mode", "image")).setup().get();
        GridView files = (GridView) listing.findViewById(R.id.gridview);
        // The listing fills asynchronously; the clicks below need both items present.
        rig.await("the listing", () -> files.getCount() == 2);
        files.performItemClick(null, 0, 0);
        files.performItemClick(null, 1, 1);
        listing.findViewById(R.id.gridbutton).performClick();
        // The listing's outgoing intent goes to the running main activity's onNewIntent instead of
        // a new activity, so the same remote fragment receives the pictures.
        main.onNewIntent(shadowOf(listing).getNextStartedActivity());
        // Final copy of remote for use inside the lambdas below.
        final OttFragment player = remote;
        rig.await("the player's layout", () -> "media_control".equals(
                ReflectionHelpers.<MediaGroup>getField(player, "currentLayout").type));
        // The title shows the first picture's file name, the one cast first.
        rig.await("the title", () -> pictures[0].getName().equals(ReflectionHelpers.getField(player, "titleText")));
        // GetTransportInfo calls show the remote has begun polling playback state, which must be
        // running before the buttons are pressed.
        rig.await("the state poll", () -> rig.renderer.actionNames().contains("GetTransportInfo"));

        press(main, R.id.remote_button_7);
        // The renderer's second fetched URI must end with the second picture's name, showing
        // button 7 moved to the next picture.
        rig.await("the next picture", () -> rig.renderer.fetchedUris.size() >= 2
                && rig.renderer.fetchedUris.get(1).endsWith(pictures[1].getName()));
        press(main, R.id.remote_button_4);
        rig.await("Pause", () -> rig.renderer.actionNames().contains("Pause"));
        // Resume is seen as another StartSOT call, not a Play, so the count before the press is
        // kept; the wait also needs transport state PLAYING.
        final int starts = count("StartSOT");
        press(main, R.id.remote_button_4);
        rig.await("resume", () -> count("StartSOT") > starts && "PLAYING".equals(manager.getTransportState()));
        press(main, R.id.remote_button_5);
        rig.await("Stop", () -> rig.renderer.actionNames().contains("Stop"));
    }

    /**
     * Counts how often an action name appears in the renderer's log; with two StartSOT calls
     * logged it returns 2, and the resume wait then needs 3 or more.
     */
    private int count(String action) {
        int n = 0;
        for (String name : rig.renderer.actionNames())
            if (name.equals(action)) n++;
        return n;
    }

    /** A short tap on a remote button, as a finger gives it. */
    private static void press(Activity activity, int id) throws Exception {
        View button = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp at point 5,5 in the button's own coordinates, giving
            // a zero-length tap.
            MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
            button.dispatchTouchEvent(event);
            event.recycle();
        }
        // Runs the main looper for 100 ms so the click's handlers finish before the next step.
        CoreHost.idle(100);
    }
}
