package com.torvonix.softcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.mediacast.CastRig;
import com.torvonix.mediacast.activity.StorageChooserActivity;
import com.torvonix.mediacast.dlna.DlnaManager;
import com.torvonix.softcontroller.adapter.MenuEntry;
import com.torvonix.softcontroller.listener.DeviceListener;
import com.torvonix.softcontroller.ott.OttFragment;

import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Share on TV from the remote screen's menu: the box names its renderer, which the app finds and opens. */
@RunWith(RobolectricTestRunner.class)
public class CastRemoteMenuTest {
    private final CoreHost host = new CoreHost();
    private CastRig rig;

    @After
    public void tearDown() throws Exception {
        rig.close();
        host.close();
    }

    @Test
    public void theBoxNamesItsRendererAndTheMenuEntryOpensTheStorageChooser() throws Exception {
        rig = new CastRig();
        host.boxInRange().saveBox().serveBoxWhenAppConnects();
        host.box.castAddress = rig.address;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, LoadingScreen.class);
        MainActivity main = (MainActivity) host.followTimerToMainActivity(
                Robolectric.buildActivity(LoadingScreen.class, launcher).setup().get());
        host.waitUntilReady();
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        final DlnaManager manager = DlnaManager.getInstance(host.app);
        rig.await("the renderer the box named", () -> manager.connected);
        Device renderer = manager.session.deviceListManager.getSelectedDevice();
        assertEquals("ShareOnTV", renderer.getFriendlyName());
        assertTrue(renderer.getLocation(), renderer.getLocation().contains(rig.address));

        OttFragment remote = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof OttFragment) remote = (OttFragment) fragment;
        MenuEntry share = null;
        for (MenuEntry entry : ReflectionHelpers.<List<MenuEntry>>getField(remote, "menuItems"))
            if (entry.name.equals(main.getString(R.string.share_on_tv))) share = entry;
        assertNotNull("the remote menu offers Share on TV", share);
        assertFalse(share.disabled);
        ReflectionHelpers.<DeviceListener>getField(remote, "menuClickListener").onDeviceSelected(share);
        rig.await("the storage chooser", () -> {
            for (Intent next; (next = shadowOf(host.app).getNextStartedActivity()) != null; )
                if (next.getComponent() != null
                        && next.getComponent().getClassName().equals(StorageChooserActivity.class.getName())) return true;
            return false;
        });
    }
}
