/*
 * A single shared coordinator that finds the box's data service and hands its address to
 * DataChannel. start() re-registers a connectivity receiver and configures NsdClient. On a worker
 * thread it checks the service name, the network and host reachability, starts DNS-SD discovery,
 * and then blocks in DataChannel.awaitReady. Discovery answers through NsdCallback:
 * onServiceResolved copies host and port into DataChannel and sets ready, which releases that
 * wait, while onStatusChanged records failure and stop flags. setCallback and setListener also
 * push the listeners into DataChannel, whose code calls them without null checks. The constructor
 * broadcasts a side-menu entry for the gallery.
 */
package com.torvonix.screensaver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.screensaver.callback.ScreensaverListener;
import com.torvonix.screensaver.callback.ServiceCallback;
import com.torvonix.softcontroller.lib.core.SoftController;

public final class ScreensaverManager implements NsdCallback {
  private static ScreensaverManager instance = null;
  private final String tag = "DD:ScreensaverManager";
  /**
   * Static, and set only on the first getInstance call. Contexts passed to later calls are
   * ignored.
   */
  private static Context appContext;
  /**
   * Host name or address of the box. start() needs it to be non-empty before any discovery
   * happens.
   */
  public String serviceName = null;
  public String vendorId;
  private Context context;
  private SoftController coreManager;
  private ScreensaverListener callback;

  private ServiceCallback listener;
  private NsdClient nsdClient = null;
  private NetworkMonitor connectivityMonitor = null;
  private Thread worker = null;
  /**
   * Set by onStatusChanged on "FAILED" or "LOST", and cleared by start and by a successful
   * resolution.
   */
  boolean connectionFailed = false;
  boolean connectionStopped = false;

  private ScreensaverManager(Context context) {
    this.context = context;
    this.coreManager = SoftController.getInstance(context);
    // InstructionDialog looks up its guide by vendorId. Until the remote screen sets the box's id,
    // it is the app's own vendor (the box must match it), from the manifest meta-data.
    try {
      // If the meta-data entry is missing, the exception is caught and logged, and vendorId stays
      // null.
      vendorId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get("vendorId").toString().trim();
    } catch (Exception e) {
      Log.e(tag, "", e);
    }

    // add menu item for Screen Saver
    addMenuItem();
  }

  public static ScreensaverManager getInstance(Context context) {
    if (instance == null) {
      instance = new ScreensaverManager(context);
      appContext = context;
    }
    return instance;
  }

  // start Data Channel Connection with STB
  public static void connectDataChannel() {
    // Runs independently of start(); DataChannel.startConnectThread connects with whatever host
    // and port are already stored.
    DataChannel.getInstance().startConnectThread();
  }

  /**
   * Set this and setListener before start() or any transfer. The worker thread and DataChannel
   * call both of them without null checks.
   */
  public void setCallback(ScreensaverListener callback) {
    this.callback = callback;
    DataChannel.getInstance().callback = callback;
  }

  public void setListener(ServiceCallback listener) {
    this.listener = listener;
    DataChannel.getInstance().listener = listener;
  }

  // start discovering the STB service
  public final void start() {
    // Reset on each run so flags from a previous discovery do not leak into this one.
    connectionFailed = false;
    connectionStopped = false;

    // Interrupting the old worker makes its awaitReady sleep throw, and awaitReady then returns
    // false.
    if (worker != null) {
      worker.interrupt();
      worker = null;
    }

    // The receiver is unregistered before it is registered again, so repeated start() calls keep
    // only one registration. An IllegalArgumentException for a receiver that was not registered is
    // caught.
    if (connectivityMonitor != null && connectivityMonitor.context != null) {
      try {
        connectivityMonitor.context.getApplicationContext().unregisterReceiver(connectivityMonitor.connectivityReceiver);
      } catch (IllegalArgumentException e) {
        Log.e(tag, "", e);
      }
    }

    connectivityMonitor = NetworkMonitor.getInstance();
    NetworkMonitor monitor = connectivityMonitor;
    monitor.context = appContext;
    // Relies on appContext set by getInstance; start() on a manager with no context would throw
    // here.
    monitor.connectivityManager = (ConnectivityManager) monitor.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    monitor.context.getApplicationContext().registerReceiver(monitor.connectivityReceiver, filter);

    nsdClient = NsdClient.getInstance(this);
    nsdClient.callback = listener;
    nsdClient.context = appContext;
    // Copied into a final local so a later change to serviceName does not affect the running
    // worker.
    final String serviceName = this.serviceName;

    worker = new Thread(new Runnable() {
      public void run() {
        try {
          // discover the STB service and wait until its data channel is ready
          if (!TextUtils.isEmpty(serviceName) && connectivityMonitor.isNetworkAvailable() && NetworkMonitor.isHostReachable(serviceName)) {
            listener.onStarted();
            // Cleared so this run waits for a fresh resolution, and so an earlier cancel does not
            // end it at once.
            DataChannel.getInstance().ready = false;
            DataChannel.getInstance().stopped = false;

            NsdClient client = nsdClient;
            client.stopDiscovery();
            // Restarts the search timeout: any pending timeout is removed, and a new one is posted
            // after NsdClient.searchTimeout.
            client.handler.removeCallbacks(client.timeoutRunnable);
            client.handler.postDelayed(client.timeoutRunnable, NsdClient.searchTimeout);
            client.nsdManager = (NsdManager) client.context.getSystemService(Context.NSD_SERVICE);
            client.hostAddress = serviceName;
            // The expected service instance name is a fixed prefix plus the host address.
            client.serviceName = "x18pdd" + client.hostAddress;
            new StringBuilder("NSDMgr.start called: ").append(client.serviceName);
            try {
              client.discoveryListener = new NsdDiscoveryListener(client);
            } catch (Exception e) {
              e.printStackTrace();
            }
            client.nsdManager.discoverServices("_x18pdaydream._tcp.", NsdManager.PROTOCOL_DNS_SD, client.discoveryListener);

            // Blocks this worker until onServiceResolved sets ready, or until stopped is set.
            DataChannel.getInstance().awaitReady();
          }
          // no Service Name found
          else if (TextUtils.isEmpty(serviceName)) {
            ExceptionLogger.logException(null);
            listener.onError(null, 6);
          }
          // network is not available
          else if (!connectivityMonitor.isNetworkAvailable()) {
            ExceptionLogger.logException(null);
            listener.onError(null, 6);
          }
          // STB host is not reachable
          else if (!NetworkMonitor.isHostReachable(serviceName)) {
            ExceptionLogger.logException(null);
            listener.onError(null, 5);
          }

        } catch (Exception e) {
          ExceptionLogger.logException(e);
          listener.onError(e, 7);
        }
      }
    });

    worker.start();
  }

  @Override
  public void onServiceResolved(NsdServiceInfo serviceInfo) {
    // The host and port come from the resolved service; a null host is reported rather than
    // stored.
    String resolvedHost = serviceInfo.getHost().getHostAddress();
    int resolvedPort = serviceInfo.getPort();
    new StringBuilder(" HostAddr: ").append(resolvedHost);
    new StringBuilder(" port: ").append(resolvedPort);
    DataChannel dataChannel = DataChannel.getInstance();
    if (resolvedHost != null) {
      dataChannel.host = resolvedHost;
      dataChannel.port = resolvedPort;
      dataChannel.ready = true;
    } else {
      dataChannel.ready = false;
      // An unresolved host is reported through onNetworkError(). Discovery is stopped in either case.
      dataChannel.callback.onNetworkError();
    }
    // Discovery is stopped and the failure flag cleared once the service resolves, whether or not
    // its host was usable.
    connectionFailed = false;
    nsdClient.stopDiscovery();
  }

  @Override
  public void onStatusChanged(String status) {
    // Status strings are compared exactly. Any other value, such as one in a different case,
    // changes nothing.
    if (status.equals("FAILED") || status.equals("LOST")) {
      connectionFailed = true;
    }

    if (status.equals("STOPPED"))
      connectionStopped = true;
  }

  /**
   * Sends a local, in-process broadcast with the message in the "name" extra. Failures are only
   * logged.
   */
  public void sendBroadcast(String action, String message) {
    try {
      Intent intent = new Intent(action);
      intent.putExtra("name", message);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    } catch (Exception e) {
      Log.e(tag, "", e);
    }
  }

  /**
   * Asks a local receiver to add a side-menu entry that starts GalleryActivity. Nothing is sent
   * while the device is not ready, and any exception is dropped silently.
   */
  public void addMenuItem() {
    try {
      if (!coreManager.isDeviceReady()) return;
      Intent iBroadcast = new Intent();
      iBroadcast.setAction("action-add-side-menu-item");
      iBroadcast.putExtra("icon-drawable", ((BitmapDrawable) context.getResources().getDrawable(AppResources.drawable.ic_screensaver_menu)).getBitmap());
      iBroadcast.putExtra("menu-label", context.getString(AppResources.string.screen_saver));
      iBroadcast.putExtra("intent-for-menu-click", new Intent(context, GalleryActivity.class));
      iBroadcast.putExtra("should-start-activity", true);
      LocalBroadcastManager.getInstance(context).sendBroadcast(iBroadcast);
    } catch (Exception e) {
    }
  }
}
