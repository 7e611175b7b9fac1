/*
 * Holds a process-wide singleton that tracks whether the network is up, which TV renderer is
 * selected and whether a connect attempt is running. It passes those changes to registered
 * StateListeners. One broadcast receiver drives the flow: connectivity changes set enabled; the
 * side-menu click either opens the pairing screen or checks reachability before opening the
 * storage chooser; a DLNA response with TV addresses starts a DeviceSearchTask on a new thread.
 * That task, SearchTimeoutTask and the receivers write busy, connected, searchReceiver and
 * searchThread directly, so these fields are shared between threads. Once a device is connected,
 * castFile, stopPlayback and getTransportState send AVTransport actions to it through the session.
 */
package com.torvonix.mediacast.dlna;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torvonix.common.AppResources;
import com.torvonix.mediacast.CastListener;
import com.torvonix.mediacast.activity.DlnaHomeActivity;
import com.torvonix.mediacast.activity.StorageChooserActivity;
import com.torvonix.mediacast.dlna.control.AvTransportController;
import com.torvonix.mediacast.dlna.manager.DlnaSession;
import com.torvonix.mediacast.dlna.model.FileServer;
import com.torvonix.mediacast.dlna.model.ServerHandle;
import com.torvonix.softcontroller.lib.core.SoftController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public final class DlnaManager
  implements CastListener
{
  /**
   * Created lazily by getInstance and cleared by onNetworkError; the next getInstance then builds
   * and registers a new manager.
   */
  private static DlnaManager instance;
  public DlnaSession session;
  Context context;
  /**
   * Accessed only inside synchronized methods of this manager, so adding, removing and notifying
   * do not overlap.
   */
  private ArrayList<StateListener> listeners = new ArrayList<StateListener>();
  /**
   * Receives discovery status during a search. DeviceSearchTask creates it; a match, the timeout
   * or loss of network unregisters it.
   */
  BroadcastReceiver searchReceiver;
  /**
   * Set from connectivity broadcasts through onConnectionChanged. DeviceSearchTask waits for it,
   * and castFile and stopPlayback require it.
   */
  public boolean enabled = false;
  /**
   * Set true only when a search finds the announced TV with AVTransport. It is cleared when the
   * network drops or a start fails.
   */
  public boolean connected = false;
  String friendlyName = "";
  AvTransportController transportController;
  /**
   * The TV's addresses from the last DLNA response. isReachable tries the primary address first,
   * then the secondary.
   */
  String primaryIp;
  String secondaryIp;
  public SoftController settings;
  Thread connectThread = null;
  /**
   * Timeout thread of the current search. Each new search and onStartFailed interrupt it and
   * replace or clear it.
   */
  Thread searchThread = null;
  /**
   * Set when a connect attempt starts and cleared when it fails, matches or times out. While it is
   * set and a primary address is known, new DLNA responses are ignored.
   */
  public boolean busy = false;
  public boolean ready = false;
  public int lastError = -1;
  /**
   * Handles the three registered actions on the main thread. Any exception is logged and
   * swallowed, so one malformed broadcast does not end the handling of later ones.
   */
  private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
  {
    @Override
    public final void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
    {
      try
      {
        if (paramAnonymousIntent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
        {
          if (DlnaManager.isNetworkAvailable(paramAnonymousContext)) {
            DlnaManager.this.onConnectionChanged(true);
          } else {
            DlnaManager.this.onConnectionChanged(false);
          }
        }
        else if (paramAnonymousIntent.getAction().equals("action-launch-shareontv-activity"))
        {
          // When not connected, it asks the controller to pair and brings the DLNA home screen
          // forward. When connected, it first checks in the background that the TV still answers.
          if (!DlnaManager.this.connected)
          {
            DlnaManager.this.settings.requestPairing();
            Intent localIntent = new Intent(DlnaManager.this.context, DlnaHomeActivity.class);
            localIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            DlnaManager.this.context.startActivity(localIntent);
          }
          else
          {
            new ReachabilityTask().execute(new Void[0]);
          }
        }
        else if (paramAnonymousIntent.getAction().equals("INTENT_ACTION_DLNA_RESPONSE"))
        {
          // A response means the pending pairing request has been answered.
          DlnaManager.this.settings.pairingRequested = false;
          // Drops responses while a search for a known TV is still running, so a second attempt
          // does not start on top of the first.
          if ((DlnaManager.this.busy) && (!TextUtils.isEmpty(DlnaManager.this.primaryIp))) {
            return;
          }
          String primaryIp = paramAnonymousIntent.getStringExtra("ipAddrPrimary");
          String secondaryIp = paramAnonymousIntent.getStringExtra("ipAddrSecondary");
          String friendlyName = paramAnonymousIntent.getStringExtra("friendlyName");

          // With no previous address, the side-menu entry is enabled; updateSideMenu's argument is
          // sent as its isDisabled flag.
          if (TextUtils.isEmpty(DlnaManager.this.primaryIp)) {
            DlnaManager.this.updateSideMenu(false);
          } else if (!DlnaManager.this.primaryIp.equals(primaryIp)) {
            // A different TV answered: drop the current one first
            DlnaManager.this.stopPlayback();
            DlnaManager.this.onStartFailed();
          }

          // The same primary address as before falls through to here and starts a fresh search.
          DlnaManager.this.primaryIp = primaryIp;
          DlnaManager.this.secondaryIp = secondaryIp;
          DlnaManager.this.friendlyName = friendlyName;
          try
          {
            // busy is set before the thread starts, so responses that arrive in the meantime are
            // dropped by the check above.
            DlnaManager.this.busy = true;
            DlnaManager.this.connectThread = new Thread(new DeviceSearchTask(DlnaManager.this, friendlyName, primaryIp));
            DlnaManager.this.connectThread.start();
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  };
  /**
   * Set by DeviceSearchTask to the matched device's AVTransport service, or to null when the
   * device has none.
   */
  Object avService;

  /**
   * Registers the receiver for the three actions and publishes the menu entry as disabled, because
   * no TV address is known yet.
   */
  private DlnaManager(Context paramContext)
  {
    this.context = paramContext;
    this.session = DlnaSession.getInstance(this.context);

    IntentFilter localIntentFilter = new IntentFilter();
    localIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    localIntentFilter.addAction("action-launch-shareontv-activity");
    localIntentFilter.addAction("INTENT_ACTION_DLNA_RESPONSE");

    this.settings = SoftController.getInstance(this.context);
    this.context.registerReceiver(this.connectivityReceiver, localIntentFilter);

    this.transportController = new AvTransportController(this.context);
    updateSideMenu(true);
  }

  private DlnaManager() {}

  /**
   * Synchronized, so concurrent first calls build only one manager. The context from the first
   * call is kept, and later contexts are ignored.
   */
  public static synchronized DlnaManager getInstance(Context paramContext)
  {
    if (instance == null) {
      instance = new DlnaManager(paramContext);
    }
    return instance;
  }

  /**
   * True only when an active network exists and reports itself connected. No active network, or
   * any exception, gives false.
   */
  static boolean isNetworkAvailable(Context paramContext)
  {
    boolean bool = false;
    try
    {
      NetworkInfo localNetworkInfo = ((ConnectivityManager)paramContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      if (localNetworkInfo != null)
      {
        if ((localNetworkInfo.isConnectedOrConnecting()) && (localNetworkInfo.isConnected())) {
          bool = true;
        }
      }
      else {
        bool = false;
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return bool;
  }

  private synchronized void notifyListeners()
  {
    if ((this.listeners != null) && (this.listeners.size() > 0)) {
      for (StateListener localStateListener : this.listeners) {
        localStateListener.onAvailabilityChanged(this.enabled);
      }
    }
  }

  @Override
  public final void onConnectionChanged(boolean paramBoolean)
  {
    // Losing the network clears the selected device and the connected flag and unregisters the
    // search receiver. Any exception from unregistering, such as when the receiver is not
    // currently registered, is ignored.
    this.enabled = paramBoolean;
    if (!this.enabled)
    {
      this.session.selectDevice(null);
      this.connected = false;
      try
      {
        this.context.unregisterReceiver(this.searchReceiver);
      }
      catch (Exception localException) {}
    }
    notifyListeners();
  }

  @Override
  public final void onStartFailed()
  {
    if (this.searchThread != null)
    {
      this.searchThread.interrupt();
      this.searchThread = null;
    }
    this.session.stopSearch();
    this.session.selectDevice(null);
    this.connected = false;
    notifyConnected();

    this.lastError = -1;
  }

  @Override
  public final void onNetworkError()
  {
    if (this.connectivityReceiver != null) {
      this.context.unregisterReceiver(this.connectivityReceiver);
    }
    instance = null;
  }

  @Override
  public final void onStreamingError()
  {
    // The entry is disabled when no TV address is known and enabled otherwise.
    updateSideMenu(TextUtils.isEmpty(this.primaryIp));
  }

  /**
   * Status codes pass to listeners unchanged. DeviceSearchTask sends 1 when it cannot start a
   * search, and 2 is sent when a search ends without a connected TV.
   */
  final synchronized void notifyStatus(int paramInt)
  {
    if ((this.listeners != null) && (this.listeners.size() > 0)) {
      for (StateListener localStateListener : this.listeners) {
        localStateListener.onStatusChanged(paramInt);
      }
    }
  }

  final synchronized void notifyConnected()
  {
    if ((this.listeners != null) && (this.listeners.size() > 0)) {
      for (StateListener localStateListener : this.listeners) {
        localStateListener.onConnectionChanged(this.connected);
      }
    }
  }

  /**
   * Recreates the list if it is null. Adding the same listener twice makes it receive every
   * notification twice.
   */
  public final synchronized void addListener(StateListener paramStateListener)
  {
    if (this.listeners == null) {
      this.listeners = new ArrayList<StateListener>();
    }
    this.listeners.add(paramStateListener);
  }

  public final synchronized void removeListener(StateListener paramStateListener)
  {
    try
    {
      if (this.listeners != null) {
        this.listeners.remove(paramStateListener);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();new StringBuilder("error in unregistering").append(localException.toString()).toString();
    }
  }

  /**
   * Publishes the share-on-TV side-menu entry through a local broadcast. Its click intent carries
   * action-launch-shareontv-activity, one of the actions the main receiver handles.
   */
  public final void updateSideMenu(boolean paramBoolean)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("action-add-side-menu-item");
    localIntent.putExtra("icon-drawable", ((BitmapDrawable)this.context.getResources().getDrawable(AppResources.drawable.side_menu_share)).getBitmap());
    localIntent.putExtra("menu-label", this.context.getString(AppResources.string.share_on_tv));
    localIntent.putExtra("intent-for-menu-click", new Intent("action-launch-shareontv-activity"));
    localIntent.putExtra("should-start-activity", false);
    localIntent.putExtra("isDisabled", paramBoolean);
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
  }

  public final void sendLocalBroadcast(String action, String name)
  {
    try
    {
      Intent localIntent = new Intent(action);
      localIntent.putExtra("name", name);
      LocalBroadcastManager.getInstance(this.context).sendBroadcast(localIntent);
    }
    catch (Exception localException)
    {
      Log.e("DlnaManager", "", localException);
    }
  }

  /**
   * Runs isReachable off the main thread behind a progress dialog that cannot be cancelled. On
   * success it opens the storage chooser; on failure it shows the network message as a toast.
   */
  final class ReachabilityTask
    extends AsyncTask
  {
    ProgressDialog progressDialog;

    ReachabilityTask() {}

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      // Can block for up to 15 s per address, which is why the probe runs here and not on the main
      // thread.
      return Boolean.valueOf(DlnaManager.this.isReachable());
    }

    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      super.onPostExecute(localBoolean);
      // The dialog is dismissed only if it is still showing.
      if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
        this.progressDialog.dismiss();
      }
      if (!localBoolean.booleanValue())
      {
        Toast.makeText(DlnaManager.this.context, DlnaManager.this.context.getString(AppResources.string.network_msg), Toast.LENGTH_SHORT)
          .show();
      }
      else
      {
        Intent localIntent = new Intent(DlnaManager.this.context, StorageChooserActivity.class);
        DlnaManager.this.context.startActivity(localIntent);
      }
    }

    @Override
    protected final void onPreExecute()
    {
      super.onPreExecute();
      if (this.progressDialog == null)
      {
        this.progressDialog = new ProgressDialog(DlnaManager.this.context);
        this.progressDialog.setMessage(DlnaManager.this.context.getString(AppResources.string.reachable_msg));
        this.progressDialog.setCancelable(false);
      }
      this.progressDialog.show();
    }
  }

  /**
   * Callbacks run on whichever thread calls the notify methods, including search worker threads,
   * the timeout thread and broadcast receivers.
   */
  public interface StateListener
  {
    void onConnectionChanged(boolean paramBoolean);

    void onStatusChanged(int paramInt);

    void onAvailabilityChanged(boolean paramBoolean);
  }

  // Serves the file over the local HTTP server and hands its URL to the selected renderer.
  public final boolean castFile(String filePath)
  {
    // Requires the network, a reachable TV and a completed search. The isReachable call blocks the
    // calling thread while it probes.
    if ((this.enabled) && (isReachable()) && (this.connected))
    {
      DlnaSession localDlnaSession = this.session;
      File localFile = new File(filePath);
      localDlnaSession.releaseDmsSource();
      // The server is created on first use with the filesystem root as its base. An existing
      // server is restarted only if it is no longer alive. A failed start makes castFile return
      // false.
      if (localDlnaSession.fileServer == null)
      {
        Log.e("DEVLOG", "server is null, create one and start..");
        localDlnaSession.fileServer = new FileServer(localDlnaSession.getHostAddress(), new File("/"));
        try
        {
          localDlnaSession.fileServer.start();
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
          Log.e("DEVLOG", "exception in sarting server**");
          return false;
        }
      }
      else
      {
        ServerHandle localServerHandle = localDlnaSession.fileServer;
        if (!localServerHandle.isAlive())
        {
          Log.e("DEVLOG", "server uisnt alove, starting again..");
          try
          {
            localDlnaSession.fileServer.start();
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            return false;
          }
        }
        else
        {
          Log.e("DEVLOG", "server is alive already, skipping start");
        }
      }
      String absolutePath = localFile.getAbsolutePath();
      // The file is recorded on the server before its URL is sent to the TV.
      localDlnaSession.fileServer.castFile = new File(absolutePath);
      String mediaUrl = String.format("http://" + localDlnaSession.getHostAddress() + ":%d%s", Integer.valueOf(4231), Uri.encode(absolutePath, "/"));
      // With no selected device, the method falls through and returns false.
      Device localDevice = localDlnaSession.deviceListManager.getSelectedDevice();
      if (localDevice != null) {
        return localDlnaSession.playbackController.play(localDevice, mediaUrl, absolutePath);
      }
    }
    return false;
  }

  /**
   * Posts GetTransportInfo to the selected device on the calling thread and returns
   * CurrentTransportState. It returns null when there is no device, no AVTransport service or
   * action, or the request fails.
   */
  public final String getTransportState()
  {
    Device localDevice = this.session.deviceListManager.getSelectedDevice();
    if (localDevice != null)
    {
      Service localService = localDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
      if (localService != null)
      {
        Action localAction = localService.getAction("GetTransportInfo");
        if (localAction != null)
        {
          localAction.setArgumentValue("InstanceID", AvTransportController.getLocalIpAddress());
          if (localAction.postControlAction())
          {
            return localAction.getArgumentValue("CurrentTransportState");
          }
        }
      }
    }
    return null;
  }

  public final void stopPlayback()
  {
    if ((this.enabled) &&
      (this.connected)) {
      // The device is read on the caller's thread. The release and the Stop request run on a new
      // thread, so the caller does not wait on the network.
      final Device localDevice = this.session.deviceListManager.getSelectedDevice();
      new Thread(new Runnable()
      {
        @Override
        public final void run()
        {
          DlnaManager.this.session.releaseDmsSource();

          if (localDevice != null)
          {
            Service localService = localDevice.getService("urn:schemas-upnp-org:service:AVTransport:1");
            if (localService != null)
            {
              Action localAction = localService.getAction("Stop");
              if (localAction != null)
              {
                localAction.setArgumentValue("InstanceID", AvTransportController.getLocalIpAddress());
                localAction.postControlAction();
              }
            }
          }
        }
      }).start();
    }
  }

  // Falls back to the secondary address when the primary one is missing, cannot be resolved or does not answer.
  public final boolean isReachable()
  {
    new StringBuilder("Function :: isReachable : IpPrimary :: ").append(this.primaryIp).toString();
    // With neither address known there is nothing to probe.
    if ((TextUtils.isEmpty(this.primaryIp)) && (TextUtils.isEmpty(this.secondaryIp)))
    {
      new StringBuilder("isReachable returning false at start: ").append(this.primaryIp).toString();
      return false;
    }
    try
    {
      // Each probe resolves the name and waits up to 15 s. An exception from resolving or probing
      // is logged, and the secondary address is still tried.
      if ((!TextUtils.isEmpty(this.primaryIp)) && (InetAddress.getByName(this.primaryIp).isReachable(15000)))
      {
        new StringBuilder("isReachable returning true: ").append(this.primaryIp).toString();
        return true;
      }
    }
    catch (Exception localException1)
    {
      localException1.printStackTrace();
    }
    try
    {
      if ((!TextUtils.isEmpty(this.secondaryIp)) && (InetAddress.getByName(this.secondaryIp).isReachable(15000))) {
        return true;
      }
    }
    catch (Exception localException2) {}
    new StringBuilder("isReachable returning false at end: ").append(this.primaryIp).toString();
    return false;
  }
}
