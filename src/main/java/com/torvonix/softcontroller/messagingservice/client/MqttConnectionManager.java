/*
 * Runs as a started foreground Android service that keeps an MQTT broker connection alive through
 * a separate messaging service reached over AIDL. onCreate starts and binds that service,
 * registers for connectivity changes and schedules a timer. Once the binding arrives,
 * connectToBroker sends the stored gamer id, broker address and port, along with a Messenger that
 * wraps messageHandler. Results come back to messageHandler as numbered messages; it updates the
 * brokerUp and brokerConnected flags, broadcasts status and schedules retries with a doubling
 * delay. Losing the network cancels any pending retry and resets the backoff, and regaining it
 * triggers a fresh connect.
 */
package com.torvonix.softcontroller.messagingservice.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torvonix.aidl.IMessagingService;
import com.torvonix.resources.R;
import com.torvonix.softcontroller.lib.core.prefs.SharedPrefs;
import com.torvonix.softcontroller.messagingservice.core.MessagingService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages our MQTT connection.
 */

public class MqttConnectionManager extends Service {

    final String logTag = MqttConnectionManager.class.getName();

    public static MqttConnectionManager instance;
    private static MqttConnectionManager serviceInstance;
    private Context appContext;
    /**
     * Created while the service is constructed on the main thread, so anything posted here,
     * including work from the timer thread, runs on the main looper.
     */
    private Handler mainHandler = new Handler();
    private ConnectionListener brokerListener;
    private Timer keepAliveTimer = null;
    private ConnectivityReceiver connectivityReceiver = null;
    private Intent serviceIntent = null;
    private Messenger messenger = null;
    /**
     * Carries the Messenger under the "MESSENGER" key and is passed on every connect call so
     * replies reach messageHandler; it stays null until the binding completes.
     */
    Bundle bindBundle = null;
    public static boolean serviceBound;
    /**
     * Only the most recently started backoff countdown is referenced; it is cancelled when a
     * connect result arrives or the network drops.
     */
    CountDownTimer reconnectTimer;

    IMessagingService msgService = null;

    IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    public static boolean brokerConnected;
    /**
     * True only after a successful connect reply; the connectivity receiver and the retry
     * countdowns skip connecting while it is set.
     */
    boolean brokerUp = false;
    /**
     * Backoff state shared by the failure, reconnect and disconnect paths: retryCounter counts
     * attempts since the last success or network loss, and retryInterval is the delay in seconds.
     */
    private int retryCounter = 0, retryInterval = 0;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            msgService = IMessagingService.Stub.asInterface(service);
            // Connecting starts here because connectToBroker does nothing while msgService is
            // null.
            if(msgService != null) {
                serviceBound = true;
                messenger = new Messenger(messageHandler);
                bindBundle = new Bundle();
                bindBundle.putParcelable("MESSENGER", messenger);
                connectToBroker();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears everything tied to the lost binding, then starts and binds again so the
            // messaging service is recreated; connecting resumes from onServiceConnected.
            serviceBound = false;
            msgService = null;
            messenger = null;
            bindBundle = null;
            serviceIntent = null;
            startAndBindService();
        }
    };

    /**
     * Starts the messaging service before binding so it keeps running independently of this
     * binding; any failure is only printed.
     */
    private void startAndBindService() {
        try {
            serviceIntent = new Intent(appContext, MessagingService.class);
            appContext.startService(serviceIntent);
            appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so other components cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        serviceInstance = this;
        appContext = getApplicationContext();
        // Binding is asynchronous, so the receiver registered next may call connectToBroker before
        // msgService is set; that call then returns without connecting.
        startAndBindService();
        connectivityReceiver = new ConnectivityReceiver();
        appContext.registerReceiver(connectivityReceiver, connectivityFilter);
        // On a freshly created service the field is null, so the else branch creates the timer.
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
        } else {
            keepAliveTimer = new Timer();
        }
        // First tick after 10 seconds, then one every 60 seconds on the timer's own thread.
        keepAliveTimer.scheduleAtFixedRate(new KeepAliveTask(), 10000, (60 * 1000)); // in milliseconds.
        Intent startIntent = new Intent();
        startIntent.setAction("ACTION_START_SERVICE");
        // Announces startup to any receiver listening for the "ACTION_START_SERVICE" action.
        appContext.sendBroadcast(startIntent);
    }

    @Override
    public void onDestroy() {
        // Tears down what onCreate set up: the timer, then the receiver, then the binding.
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        if (connectivityReceiver != null) {
            appContext.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound, for
            // example if binding failed; catching it lets the rest of the cleanup run.
            appContext.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        serviceBound = false;
        msgService = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O a notification needs a channel, so one is created before the foreground
        // notification is built; older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String id = "Softcontroller";
            String name = "Cannonball";
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(mChannel);
            Notification notification = new Notification.Builder(appContext, id)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Remote control running...")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(false)
                    .build();
            // Both calls use id 100, so notify and startForeground refer to the same notification
            // rather than showing two.
            notificationManager.notify(100, notification);
            startForeground(100, notification);
        }
        else {
            startForeground(100, new Notification.Builder(appContext)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Remote control running...")
                    .setAutoCancel(false)
                    .build());
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    /**
     * Periodically starts a worker thread from the main handler.
     */
    final class KeepAliveTask extends TimerTask {
        /**
         * Runs on the Timer thread; posting hops to the main thread, which then starts a new
         * thread whose body is empty.
         */
        public final void run() {
            mainHandler.post(new Runnable() {
                public final void run() {
                    try {
                        new Thread(new Runnable() {
                            public void run() {
                                // ConnectionListener declares no callbacks, so there is nothing to notify.
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends 1 after a successful connect and 0 after a reconnect-required or disconnect reply, in
     * the "brokerStatus" extra.
     */
    final void broadcastStatus(int status) {
        Intent i = new Intent();
        i.setAction("BROKER_CONNECTION_UPDATE");
        i.putExtra("brokerStatus", status);
        appContext.sendBroadcast(i);
    }

    /**
     * When the network comes up and the broker is not connected, this connects. When the network
     * goes down, it cancels the pending retry and zeroes the backoff, so the next failure retries
     * at once.
     */
    final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (isNetworkAvailable()) {
                    if (!brokerUp) {
                        connectToBroker();
                    }
                } else {
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                    }
                    brokerUp = false;
                    retryCounter = 0;
                    retryInterval = 0;
                }
            }
        }
    }

    /**
     * Treats the network as available only when an active network exists and reports itself
     * connected.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Connects only when the gamer id, broker ip and broker port are all non-empty, the messaging
     * service is bound and a network is connected. Otherwise it returns without scheduling
     * anything.
     */
    public final void connectToBroker() {
        try {
            // getInstance is called before each static read, and its return value is unused.
            SharedPrefs.getInstance(appContext);
            String gamerId = SharedPrefs.getString("gamer_id", "");
            SharedPrefs.getInstance(appContext);
            String brokerIp = SharedPrefs.getString("broker_ip", "");
            SharedPrefs.getInstance(appContext);
            String brokerPort = SharedPrefs.getString("broker_port", "");
            if (!gamerId.equals("")) {
                if (!brokerIp.equals("")) {
                    if (!brokerPort.equals("")) {
                        // Builds {"type":2,"data":<gamerId>} as the payload passed alongside the
                        // "/lwt" topic string.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("type", 2);
                            json.put("data", gamerId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (msgService != null) {
                            final ConnectivityManager connectivityManager = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE));
                            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                            if (activeInfo != null && activeInfo.isConnected()) { // connected to the internet
                                // The client id appends the current counter. For example, gamer id
                                // "g7" gives "g7_1" for the first connection and "g7_2" after one
                                // success, because each successful connect reply increments the
                                // counter.
                                msgService.connectWithWill(gamerId + "_" + ConnectionCounter.getInstance().count, brokerIp, "" + brokerPort, true, 60, 60, "/lwt", json.toString(), 0, true, bindBundle);
                            }
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            // A RemoteException is only printed; no retry is scheduled from here.
            e.printStackTrace();
        }
    }

    /**
     * Handles replies the messaging service sends through the Messenger: what 1 is a connect
     * result, 2 publish, 3 subscribe, 4 an incoming message, 5 unsubscribe, 6 reconnect required
     * and 7 disconnect. It runs on the main thread, as do the connectivity receiver and the
     * countdowns, so they do not race on the shared flags.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                case 1: // connect
                    // Cancelling first keeps an older countdown from starting a duplicate connect
                    // after this result.
                    if(reconnectTimer!=null)    reconnectTimer.cancel();
                    int status = msg.getData().getInt("connect_status", -1);
                    if (status == 1) { // connected
                        // Bumps the counter so the next connection uses a new client id.
                        ConnectionCounter.getInstance().count++;
                        broadcastStatus(1);
                        brokerUp = true;
                        retryCounter = 0;
                        retryInterval = 0;
                        brokerConnected = true;
                    } else if (status == 0) { //failed
                        brokerUp = false;
                        brokerConnected = false;
                        brokerUp = false;
                        // With no network, nothing is scheduled; the connectivity receiver
                        // connects when the network returns.
                        if (isNetworkAvailable()) {
                            if(retryCounter == 0)   {
                                retryCounter++;
                                connectToBroker();
                            } else {
                                if (retryCounter == 1) {
                                    retryInterval = 5;
                                } else if ((retryInterval < 160)) {
                                    retryInterval = retryInterval * 2;
                                }
                                retryCounter++;
                                // Counts down retryInterval seconds; ticks are ignored, and
                                // onFinish connects only if no success arrived in the meantime.
                                reconnectTimer = new CountDownTimer(retryInterval * 1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        cancel();
                                        if (!brokerUp)  connectToBroker();
                                    }
                                }.start();
                            }
                        }
                    }
                    break;
                case 2: // publish
                    // The publish status is read and discarded, as are the subscribe and
                    // unsubscribe statuses.
                    msg.getData().getInt("publish_status", -1);
                    break;
                case 3: // subscribe
                    msg.getData().getInt("subscribe_status", -1);
                    break;
                case 4: // message
                    bundle = msg.getData();
                    String subscribedTopic = bundle.getString("subscribed_topic", null);
                    String payload = bundle.getString("payload", null);

                    SharedPrefs.getInstance(appContext);
                    String customerId = SharedPrefs.getString("customer_id", "");
                    // The expected topic comes from the customer id: "ab-12" gives
                    // "/offers/ab/ab-12", and an id without a hyphen uses the whole id in both
                    // places.
                    String topic = "/offers/" + customerId.split("-")[0] + "/" + customerId;
                    // Accepts any subscribed topic that contains that string, so longer topics
                    // that include it also match.
                    if(subscribedTopic.contains(String.valueOf(topic))) {
                        if (payload != null && (!payload.equals("") || !payload.trim().contains("null"))) {
                            // ConnectionListener declares no callbacks, so the message is not forwarded.
                        }
                    }

                    break;
                case 5: // unsubscribe
                    msg.getData().getInt("unsubscribe_status", -1);
                    break;
                case 6:
                    // Uses the same backoff as a failed connect and also broadcasts status 0.
                    // Having no break, it then runs the case 7 check on the same bundle, which
                    // acts only if the bundle also holds disconnect_status 1.
                    if (msg.getData().getInt("connect_status", -1) == 2) {// reconnect required
                        brokerConnected = false;
                        brokerUp = false;
                        if (isNetworkAvailable()) {
                            if(retryCounter == 0)   {
                                retryCounter++;
                                connectToBroker();
                            } else {
                                if (retryCounter == 1) {
                                    retryInterval = 5;
                                } else if ((retryInterval < 160)) {
                                    retryInterval = retryInterval * 2;
                                }
                                retryCounter++;
                                reconnectTimer = new CountDownTimer(retryInterval * 1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        cancel();
                                        if (!brokerUp)  connectToBroker();
                                    }
                                }.start();
                            }
                        }
                        broadcastStatus(0);
                    }
                    // falls through to the disconnect check
                case 7: // disconnect
                    // A disconnect_status of 1 repeats the same retry steps and broadcasts 0; any
                    // other value leaves the state unchanged.
                    if (msg.getData().getInt("disconnect_status", -1) == 1) {// disconnected. Reconnect required.
                        brokerConnected = false;
                        brokerUp = false;
                        if (isNetworkAvailable()) {
                            if(retryCounter == 0)   {
                                retryCounter++;
                                connectToBroker();
                            } else {
                                if (retryCounter == 1) {
                                    retryInterval = 5;
                                } else if ((retryInterval < 160)) {
                                    retryInterval = retryInterval * 2;
                                }
                                retryCounter++;
                                reconnectTimer = new CountDownTimer(retryInterval * 1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        cancel();
                                        if (!brokerUp)  connectToBroker();
                                    }
                                }.start();
                            }
                        }
                        broadcastStatus(0);
                    }
                    break;
                default:
                    // Unknown codes go to the default Handler behaviour.
                    super.handleMessage(msg);
            }
        }
    };

}
