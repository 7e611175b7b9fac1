package com.torvonix.mediacast;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torvonix.mediacast.controller.MediaCastController;
import com.torvonix.mediacast.dlna.DlnaManager;
import com.torvonix.mediacast.dlna.manager.DlnaSession;
import com.torvonix.stub.renderer.ShareOnTvRenderer;

import org.cybergarage.net.HostInterface;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * The stand-in renderer on loopback (CyberLink's HostInterface set to it; the test copies of HTTPUSocket
 * and HTTPMUSocket keep SSDP's multicast there), the phone's Wi-Fi address set to it, and fresh Share on
 * TV singletons.
 */
public final class CastRig {
  public final Application app = RuntimeEnvironment.getApplication();
  public final String address;
  public final ShareOnTvRenderer renderer;

  public CastRig() throws Exception {
    address = "127.0.0.1";
    HostInterface.setInterface(address);
    forgetSingletons();
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getByName(address));
    shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
    ServerSocket free = new ServerSocket(0);
    free.close();
    renderer = new ShareOnTvRenderer("uuid:ShareOnTV-" + System.nanoTime(), free.getLocalPort());
    assertTrue(renderer.start());
  }

  /** The cast singletons keep the first context they are given: each test starts and ends without them. */
  public static void forgetSingletons() throws Exception {
    for (Class<?> c : new Class<?>[] {DlnaManager.class, DlnaSession.class, MediaCastController.class}) {
      Field instance = c.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
  }

  /** Wi-Fi up, then the box's answer with the renderer's address, as the remote link delivers it. */
  public DlnaManager connect() throws Exception {
    final DlnaManager manager = DlnaManager.getInstance(app);
    manager.onConnectionChanged(true);
    app.sendBroadcast(new Intent("INTENT_ACTION_DLNA_RESPONSE").setPackage(app.getPackageName())
        .putExtra("friendlyName", "ShareOnTV").putExtra("ipAddrPrimary", address).putExtra("ipAddrSecondary", ""));
    await("the renderer to be selected", () -> manager.connected);
    return manager;
  }

  public void await(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
  }

  public void close() throws Exception {
    MediaCastController.getInstance(app).stopPlayback(false);
    DlnaSession session = DlnaSession.getInstance(app);
    session.stopSearch();
    session.releaseDmsSource();
    renderer.stop();
    DlnaManager.getInstance(app).onNetworkError();
    forgetSingletons();
    HostInterface.setInterface("");
  }
}
