/*
 * Drives the app's screen-saver menu entry against emulated NSD, in two steps. When no photo
 * service is found, the search runs out into an instruction dialog. When the box's receiver is
 * announced, the app goes on to start the gallery activity. setUp clears four screensaver
 * singletons, starts the host and waits until the screensaver manager holds the box's address.
 * tapMenu clicks an entry and returns only once a discovery listener for TYPE exists, and the test
 * hands its service to that listener.
 */
package com.torvonix.softcontroller.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.screensaver.GalleryActivity;
import com.torvonix.screensaver.InstructionDialog;
import com.torvonix.screensaver.NsdClient;
import com.torvonix.softcontroller.lib.LibLink;
import com.torvonix.stub.screensaver.ScreensaverReceiver;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The remote screen's "Screen Saver" menu entry looks for the box's photo service before the gallery opens. */
@RunWith(RobolectricTestRunner.class)
public class SaverRemoteTest {
    /**
     * The NSD service type the entry discovers: tapMenu waits for a listener on it and the test
     * announces the receiver under it.
     */
    private static final String TYPE = "_x18pdaydream._tcp.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final OttHost host = new OttHost();
    private NsdManager nsd;

    @Before
    public void setUp() throws Exception {
        // Setting each class's static instance field to null makes this test build fresh
        // singletons, so a search or result left by an earlier test does not carry over.
        for (String name : Arrays.asList("ScreensaverManager", "NsdClient", "DataChannel", "NetworkMonitor")) {
            Field f = Class.forName("com.torvonix.screensaver." + name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        host.start();
        // The app takes the box's LAN address from the box's network-info packet.
        OttHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return host.box.networkAddress.equals(com.torvonix.screensaver.ScreensaverManager.getInstance(host.app).serviceName);
            }
        });
        // Kept so tapMenu and the hand-over both use the same shadowed manager the app registered
        // its listeners on.
        nsd = (NsdManager) host.app.getSystemService(Context.NSD_SERVICE);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Taps the side-menu entry with this label, as its cell in the menu grid does. */
    private void tapMenu(String label) throws Exception {
        RecyclerView menu = host.fragment.getView().findViewById(R.id.menu_recycler);
        RecyclerView.Adapter adapter = menu.getAdapter();
        // Each position gets a fresh holder bound with its data, so the label can be read without
        // laying out or scrolling the grid.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder cell = adapter.createViewHolder(menu, adapter.getItemViewType(i));
            adapter.bindViewHolder(cell, i);
            if (label.equals(((TextView) cell.itemView.findViewById(R.id.menu_item_text)).getText().toString())) {
                cell.itemView.performClick();
                // The click starts discovery asynchronously; waiting for a registered listener
                // means a later handOverNsdService has someone to deliver to.
                OttHost.waitUntil(new Callable<Boolean>() {
                    public Boolean call() {
                        return shadowOf(nsd).getDiscoveryListeners(TYPE) != null && !shadowOf(nsd).getDiscoveryListeners(TYPE).isEmpty();
                    }
                });
                return;
            }
        }
        // Reached only when no bound cell shows the label.
        throw new AssertionError("no menu entry " + label);
    }

    private static int searchTimeout() throws Exception {
        // The timeout is read by reflection from NsdClient's private static field, so the test
        // follows whatever value the class uses.
        Field f = NsdClient.class.getDeclaredField("searchTimeout");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void screenSaverEntryTimesOutWithoutTheServiceThenFindsItAndOpensTheGallery() throws Exception {
        // No photo service on the box: the search times out into the instruction dialog.
        tapMenu(host.app.getString(R.string.screensaver));
        // Advancing the main looper by exactly that many milliseconds fires the pending timeout
        // without waiting in real time.
        ShadowLooper.idleMainLooper(searchTimeout(), TimeUnit.MILLISECONDS);
        OttHost.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InstructionDialog);
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(R.string.instruction_1),
                ((TextView) dialog.findViewById(R.id.txtInstaruction)).getText().toString());
        // Dismissed so that the second tap starts with no dialog open.
        dialog.findViewById(R.id.btnOk).performClick();

        // The box runs its photo service: the entry finds it, checks it, then opens the gallery.
        ScreensaverReceiver box = new ScreensaverReceiver(tmp.newFolder("box"));
        try {
            tapMenu(host.app.getString(R.string.screensaver));
            // The announced name is the prefix plus the address setUp waited for, and the port is
            // the receiver's, so the app connects to this receiver.
            LibLink.handOverNsdService(nsd, TYPE, "x18pdd" + host.box.networkAddress, box.getPort());

            OttHost.waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    // getNextStartedActivity removes each intent it returns, so polling steps past
                    // earlier started activities until the gallery's intent appears.
                    Intent started = shadowOf(host.activity).getNextStartedActivity();
                    return started != null && started.getComponent() != null
                            && GalleryActivity.class.getName().equals(started.getComponent().getClassName());
                }
            });
        } finally {
            // Closed in finally so the receiver's port is freed even when the wait fails.
            box.close();
        }
    }
}
