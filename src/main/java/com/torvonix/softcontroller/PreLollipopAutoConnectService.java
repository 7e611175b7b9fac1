/*
 * Runs as a long-lived service that listens for device connection, discovery, Wi-Fi and
 * controller-readiness broadcasts, and uses them to reconnect the soft controller to a remote
 * device on its own. One receiver handles every action. It is registered in onCreate and removed
 * in onDestroy. It reads and writes the last, previous and saved devices through AppSettings, asks
 * SoftController to connect, and leaves delayed retries to AutoConnectScheduler. Two retry
 * counters and a candidate list parsed from the stored previous-connection list survive between
 * broadcasts, so each disconnect carries on from where the last one stopped. A successful
 * connection clears that state and posts the status notification.
 */
package com.torvonix.softcontroller;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.screenwidget.NotificationHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class PreLollipopAutoConnectService extends Service{

    /**
     * Limit on immediate reconnects while the app is in the background. With the value 2, the
     * first and second qualifying disconnects connect at once, and the third falls through to a
     * scheduled retry. The foreground path uses deviceStore.getMaxConnRetries() instead.
     */
    private static int maxAttempts = 2;

    private SoftController deviceManager;
    /**
     * Used only to ask whether the app is in the background, which decides which retry limit and
     * counter a disconnect uses.
     */
    AppForegroundTracker autoConnectSettings;
    private AppSettings deviceStore;
    private NotificationManager notificationManager = null;

    AutoConnectScheduler connector;
    NotificationHelper notificationHelper;

    final String remoteLabel = "Service remote";
    final String serviceIdLabel = "service id";

    private String logTag = "preAutoConnect";

    /**
     * Known devices parsed from the stored previous-connection list, used to pick a device other
     * than the previous one for the next try. The list is filled only when empty, emptied on
     * CONNECTED, and lasts only as long as this service instance.
     */
    private ArrayList<DeviceInfo> candidateDevices = new ArrayList<>();

    /**
     * Immediate background retries since the last success or reset, compared with maxAttempts.
     */
    long attemptCount = 0;
    /**
     * Immediate foreground retries, compared with getMaxConnRetries(). It is reset on connection,
     * on Wi-Fi recovery, on controller ready, and after a scheduled fallback.
     */
    long fallbackAttemptCount = 0;

    @Override
    public IBinder onBind(Intent intent){
        // Returning null makes the service unbindable, so it is driven only by start requests and
        // by the broadcasts it registers for.
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        deviceManager = SoftController.getInstance(this);
        autoConnectSettings = AppForegroundTracker.getInstance(this.getApplication());
        deviceStore = AppSettings.getInstance(this.getApplicationContext());

        // Platform connectivity changes plus the app's own state, discovery and readiness actions,
        // all routed to stateReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
        filter.addAction("INTENT_ACTION_DEVICE_FOUND");
        filter.addAction("INTENT_ACTION_DCM_NOT_READY");
        filter.addAction("INTENT_ACTION_DCM_READY");

        // Registered here and unregistered in onDestroy. Keep the two paired, or the receiver
        // leaks or the unregister throws.
        // Only senders holding the app's signature permission (the app and the system) reach it.
        this.registerReceiver(stateReceiver, filter, "com.torvonix.airtel.softgamepad.permission.DEVICE_STATE", null);

        // Fetching these after registration causes no race: a receiver registered without a
        // handler runs on the main thread, so no broadcast is delivered before onCreate returns.
        connector = AutoConnectScheduler.getInstance(this);
        notificationHelper = NotificationHelper.attach(getApplicationContext());
    }

    @Override
    public void onDestroy(){
        if(stateReceiver != null){
            this.unregisterReceiver(stateReceiver);
        }

        // Pending scheduled reconnects are cancelled so none fires after the service is gone.
        connector.cancel();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        // When the task is swiped away, the service tears down everything it drives: scheduled
        // retries, the controller connection and the notification. It then stops itself. Any error
        // along the way is only printed.
        try{
            connector.cancel();
            deviceManager.release();
            NotificationHelper.cancelNotification();

            stopSelf();
            super.onTaskRemoved(rootIntent);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent. The intent is ignored, so that restart needs no special handling.
        return START_STICKY;
    }

    /**
     * Single dispatch point for all registered actions. Because it runs on the main thread, the
     * counters and candidate list are only ever touched from that one thread.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            try{
                String intentAction = intent.getAction();

                if(intentAction.equals("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED")){
                    String deviceName = "";
                    // A missing state extra is treated as DISCONNECTED.
                    Integer connectionState = intent.getIntExtra("INTENT_EXTRA_DEVICE_STATE",
                            DeviceInfo.ConnectionState.DISCONNECTED.code);
                    String deviceAddress = intent.getStringExtra("INTENT_EXTRA_DEVICE_ADDRESS");
                    int reason = 0;

                    DeviceInfo Device = intent.getExtras().getParcelable("INTENT_EXTRA_DEVICE_INFO");

                    // The device used for messages, and saved on success, is chosen in this order:
                    // the parcel in the intent, then the controller's current status, then a
                    // candidate whose address equals the broadcast's address.
                    if (Device != null) {
                        deviceStore.setLastDevice(Device);
                    } else if (deviceManager.getDeviceStatus() != null) {
                        deviceStore.setLastDevice(deviceManager.getDeviceStatus());
                    } else {
                        // Candidates are parsed from storage only when the list is empty, so an
                        // existing list, whose names DEVICE_FOUND may have updated, is kept as is.
                        if (candidateDevices.isEmpty()){

                            if(candidateDevices != null){
                                candidateDevices.clear();
                            }
                            String devices = deviceStore.getPrevConnList();

                            if(!devices.isEmpty()){

                                // Entries are separated by space, quote, comma, quote, space, and
                                // each entry splits into address then name around space, quote,
                                // colon, quote, space. For example, the stored text A ":" TV "," B
                                // ":" Box yields (A, TV) and (B, Box).
                                String[] Devices = devices.split(" \",\" ");
                                for(String d : Devices){
                                    //0 -> device address
                                    //1 -> device name
                                    String[] dAttr = d.split(" \":\" ");

                                    DeviceInfo device = new DeviceInfo();
                                    device.address = dAttr[0];
                                    device.name = dAttr[1];

                                    candidateDevices.add(device);


                                }
                            }
                        }

                        // If no candidate matches deviceAddress, the last device keeps whatever
                        // value was stored before.
                        Iterator i = candidateDevices.iterator();
                        while(i.hasNext()) {
                            DeviceInfo mydevice = (DeviceInfo) i.next();
                            if(mydevice.address.equals(deviceAddress)){
                                deviceStore.setLastDevice(mydevice);
                                break;
                            }

                        }
                    }

                    // Display name is the stored name when non-empty, otherwise the address,
                    // otherwise Set-Top-Box. A null name goes straight to Set-Top-Box. With no
                    // last device the name stays empty, which later suppresses the failure toast.
                    if(deviceStore.getLastDevice() != null){
                        if(deviceStore.getLastDevice().name != null){
                            if(!TextUtils.isEmpty(deviceStore.getLastDevice().name)){
                                deviceName = deviceStore.getLastDevice().name;
                            }
                            else{
                                deviceName = deviceStore.getLastDevice().address;
                            }

                            if(deviceName.isEmpty()){
                                deviceName = "Set-Top-Box";
                            }
                        } else {
                            deviceName = "Set-Top-Box";
                        }
                    }


                    switch(DeviceInfo.ConnectionState.fromValue(connectionState)){
                        case CONNECTED:
                        {
                            try{
                                // Success stops any pending scheduled retry and forgets the
                                // candidates, so the next failure parses them from storage again.
                                connector.cancel();
                                if(!candidateDevices.isEmpty()){
                                    candidateDevices.clear();
                                }

                                DeviceInfo iDeviceInfo = deviceStore.getLastDevice();
                                if(iDeviceInfo != null){
                                    // The connected device becomes both the saved device and the
                                    // previous connected device, which every retry path later
                                    // reads back through getPrevConnectedDevice.
                                    deviceStore.saveDevice(iDeviceInfo);

                                    deviceStore.savePrevConnectedDevice(iDeviceInfo);
                                    deviceStore.addPrevConnectedDevice(iDeviceInfo);
                                }

                                // showNotification is called only when no builder exists yet. The
                                // builder is then built and posted under id 1, which replaces any
                                // earlier notification with that id.
                                if(notificationHelper.builder == null){
                                    notificationHelper.showNotification();
                                }
                                NotificationHelper.notificationManager.notify(1, notificationHelper.builder.build());
                                // Both counters restart, so the next disconnect gets the full
                                // number of immediate retries.
                                attemptCount = 0;
                                fallbackAttemptCount = 0;


                            }
                            catch(Exception e){
                                // If anything above throws, retries are still stopped and the
                                // counters reset, so a notification failure does not leave the
                                // service in a retrying state.
                                e.printStackTrace();

                                connector.cancel();

                                attemptCount = 0;
                                fallbackAttemptCount = 0;
                            }

                            break;
                        }
                        case CONNECTING:
                        {
                            // While a connection is in progress the status notification is hidden;
                            // CONNECTED posts it again.
                            NotificationHelper.cancelNotification();
                            break;
                        }
                        case DISCONNECTED:
                        {
                            // Without the extra, the reason is -1, which falls to default and
                            // skips every retry.
                            reason = intent.getIntExtra("INTENT_EXTRA_DEVICE_DISCONNECT_REASON", -1);
                            NotificationHelper.cancelNotification();

                            switch(reason){
                                case 0:
                                {
                                    // Reason 0 retries only when the auto-disconnect flag is set;
                                    // otherwise the handler returns at once, which also skips the
                                    // cancelAll below. Reason 1 clears that flag, which also stops
                                    // the Wi-Fi path from reconnecting.
                                    boolean autoDisconnectMode = deviceStore.isAutoDisconnect();

                                    if(!autoDisconnectMode){
                                        return;
                                    }

                                    deviceStore.setAutoDisconnect(true);

                                    // Retries run only when isDeviceConnected reports true;
                                    // otherwise nothing more happens for this disconnect.
                                    if(deviceManager.isDeviceConnected()){

                                        // Without the tracker, background and foreground cannot be
                                        // told apart, so this leaves the reason switch with no
                                        // retry.
                                        if(autoConnectSettings == null){
                                            break;
                                        }

                                        if(autoConnectSettings.isInBackground()){
                                            // Background path. Below the limit the counter rises
                                            // (0 to 1, then 1 to 2) and one immediate connect is
                                            // made. At the limit the work moves to the scheduled
                                            // fallback in the else branch.
                                            if(attemptCount < maxAttempts){
                                                attemptCount++;

                                                DeviceInfo prevDevice = deviceStore.getPrevConnectedDevice();

                                                // Target: the previous connected device when there
                                                // are no candidates, otherwise the first candidate
                                                // whose address differs from it. If every candidate
                                                // shares that address, the last device chosen at the
                                                // top of the handler stays.
                                                if(candidateDevices.isEmpty()){
                                                    deviceStore.setLastDevice(prevDevice);
                                                }
                                                else{
                                                    for(DeviceInfo mDevice : candidateDevices){
                                                        if(!mDevice.address.equals(prevDevice.address)){
                                                            deviceStore.setLastDevice(mDevice);
                                                            break;
                                                        }

                                                    }
                                                }
                                                try{
                                                    //connect immediately
                                                    if(deviceStore.getLastDevice() != null){
                                                        // The connect is made by address straight away. A
                                                        // failure is only printed, and the attempt still
                                                        // counts toward the limit.
                                                        deviceManager.connectDevice(deviceStore.getLastDevice().address);
                                                    }
                                                }
                                                catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }else{
                                                // Limit reached: the candidate list is rebuilt from
                                                // storage, replacing any entries, and the device
                                                // that just disconnected is dropped, so the
                                                // scheduled attempt prefers another known device.
                                                if(candidateDevices != null){
                                                    candidateDevices.clear();
                                                }
                                                String devices = deviceStore.getPrevConnList();

                                                if(!devices.isEmpty()){

                                                    String[] Devices = devices.split(" \",\" ");
                                                    for(String d : Devices){
                                                        //0 -> device address
                                                        //1 -> device name
                                                        String[] dAttr = d.split(" \":\" ");

                                                        DeviceInfo device = new DeviceInfo();
                                                        device.address = dAttr[0];
                                                        device.name = dAttr[1];

                                                        candidateDevices.add(device);
                                                    }
                                                }

                                                DeviceInfo temp = null;
                                                if(!candidateDevices.isEmpty()){
                                                    for(DeviceInfo mDevice : candidateDevices){
                                                        if( mDevice.address.equals(deviceAddress)){
                                                            temp = mDevice;
                                                            break;
                                                        }
                                                    }
                                                }

                                                if(temp != null){
                                                    // Removal is by the object found above, so only that
                                                    // one entry goes even if the address appears more
                                                    // than once.
                                                    candidateDevices.remove(temp);
                                                }
                                                DeviceInfo prevDevice = deviceStore.getPrevConnectedDevice();

                                                if(candidateDevices.isEmpty()){
                                                    deviceStore.setLastDevice(prevDevice);
                                                }
                                                else{
                                                    for(DeviceInfo mDevice : candidateDevices){
                                                        if(!mDevice.address.equals(prevDevice.address)){
                                                            deviceStore.setLastDevice(mDevice);
                                                            break;
                                                        }

                                                    }
                                                }

                                                // Resetting here means the next disconnect after the
                                                // scheduled attempt starts a fresh round of
                                                // immediate retries.
                                                attemptCount = 0;

                                                // Further attempts are left to AutoConnectScheduler
                                                // instead of being made from this handler.
                                                connector.scheduleNextConnect();
                                            }
                                        }
                                        else{// IS in FOREGROUND
                                            // Foreground path, the same as the background one
                                            // except for the limit, which comes from stored
                                            // settings. When that limit is used up, the failure is
                                            // also broadcast and shown to the user. With a setting
                                            // of 3, three disconnects each connect at once and the
                                            // fourth schedules a retry.
                                            if(fallbackAttemptCount < deviceStore.getMaxConnRetries()){
                                                fallbackAttemptCount++;

                                                DeviceInfo prevDevice = deviceStore.getPrevConnectedDevice();

                                                if(candidateDevices.isEmpty()){
                                                    deviceStore.setLastDevice(prevDevice);
                                                }
                                                else{
                                                    for(DeviceInfo mDevice : candidateDevices){
                                                        if(!mDevice.address.equals(prevDevice.address)){
                                                            deviceStore.setLastDevice(mDevice);
                                                            break;
                                                        }

                                                    }
                                                }

                                                try{
                                                    //connect immediately
                                                    if(deviceStore.getLastDevice() != null){
                                                        deviceManager.connectDevice(deviceStore.getLastDevice().address);
                                                    }
                                                }
                                                catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }else{
                                                if(candidateDevices != null){
                                                    candidateDevices.clear();
                                                }
                                                String devices = deviceStore.getPrevConnList();

                                                if(!devices.isEmpty()){

                                                    String[] Devices = devices.split(" \",\" ");
                                                    for(String d : Devices){
                                                        //0 -> device address
                                                        //1 -> device name
                                                        String[] dAttr = d.split(" \":\" ");

                                                        DeviceInfo device = new DeviceInfo();
                                                        device.address = dAttr[0];
                                                        device.name = dAttr[1];

                                                        candidateDevices.add(device);
                                                    }
                                                }

                                                DeviceInfo temp = null;
                                                if(!candidateDevices.isEmpty()){
                                                    for(DeviceInfo mDevice : candidateDevices){
                                                        if( mDevice.address.equals(deviceAddress)){
                                                            temp = mDevice;
                                                            break;
                                                        }
                                                    }
                                                }

                                                if(temp != null){
                                                    candidateDevices.remove(temp);
                                                }
                                                DeviceInfo prevDevice = deviceStore.getPrevConnectedDevice();

                                                if(candidateDevices.isEmpty()){
                                                    deviceStore.setLastDevice(prevDevice);
                                                }
                                                else{
                                                    for(DeviceInfo mDevice : candidateDevices){
                                                        if(!mDevice.address.equals(prevDevice.address)){
                                                            deviceStore.setLastDevice(mDevice);
                                                            break;
                                                        }

                                                    }
                                                }
                                                fallbackAttemptCount = 0;

                                                connector.scheduleNextConnect();

                                                // After scheduling, the failure is announced to the
                                                // rest of the app through AppSettings before the
                                                // toast.
                                                deviceStore.broadcastDisconnect();

                                                // An empty name means no device could be resolved
                                                // above, so no toast is shown.
                                                if(!deviceName.isEmpty()){
                                                    String message = "Unable to connect to " + deviceName;
                                                    Toast.makeText(PreLollipopAutoConnectService.this, message, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 1:
                                {
                                    deviceStore.setAutoDisconnect(false);
                                    break;
                                }
                                default:
                                    break;
                            }

                            // Runs for every DISCONNECTED reason except the early return on a
                            // cleared flag.
                            if(notificationManager != null){
                                notificationManager.cancelAll();
                            }

                            break;
                        }
                        default:
                            break;
                    }
                }else if(intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();

                    boolean autoDisconnectMode = deviceStore.isAutoDisconnect();

                    // A cleared auto-disconnect flag, set by a reason-1 disconnect, turns off
                    // reconnecting on network changes.
                    if(!autoDisconnectMode){
                        return;
                    }

                    // Acts only when the active network is Wi-Fi and connected, the controller
                    // reports DISCONNECTED, and isDeviceConnected is true; every other network
                    // change is ignored.
                    if(netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI){
                        DeviceInfo.ConnectionState oldState = deviceManager.getConnectionState();
                        boolean isDisconnected = oldState == DeviceInfo.ConnectionState.DISCONNECTED;

                        if(isDisconnected && netInfo.isConnected() && deviceManager.isDeviceConnected()){
                            DeviceInfo prevDevice = deviceStore.getPrevConnectedDevice();

                            // An empty previous address leaves nothing to reconnect to.
                            if(!deviceStore.getPrevConnectedDevice().address.isEmpty()){

                                // Network recovery starts over: the counters reset and scheduled
                                // tries are cancelled before a single immediate attempt to the
                                // usual target.
                                attemptCount = 0;
                                fallbackAttemptCount = 0;

                                connector.cancel();
                                deviceStore.setAutoDisconnect(true);

                                if(candidateDevices.isEmpty()){
                                    deviceStore.setLastDevice(prevDevice);
                                }
                                else{
                                    for(DeviceInfo mDevice : candidateDevices){
                                        if(!mDevice.address.equals(prevDevice.address)){
                                            deviceStore.setLastDevice(mDevice);
                                            break;
                                        }

                                    }
                                }

                                try{
                                    //connect immediately
                                    if(deviceStore.getLastDevice() != null){
                                        deviceManager.connectDevice(deviceStore.getLastDevice().address);
                                    }
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }


                            }
                        }
                    }
                }else if(intentAction.equals("INTENT_ACTION_DCM_NOT_READY")){
                    //Cancel all remaining attempts.
                    connector.cancel();
                }else if(intentAction.equals("INTENT_ACTION_DCM_READY")){
                    // Controller readiness takes the same fresh-start path as Wi-Fi recovery, and
                    // it also sets the auto-disconnect flag whatever its stored value was.
                    DeviceInfo prevDevice = deviceStore.getPrevConnectedDevice();

                    if(!deviceStore.getPrevConnectedDevice().address.isEmpty()){
                        deviceStore.setAutoDisconnect(true);

                        attemptCount = 0;
                        fallbackAttemptCount = 0;

                        //Cancel all remaining attempts.
                        connector.cancel();

                        if(candidateDevices.isEmpty()){
                            deviceStore.setLastDevice(prevDevice);
                        }
                        else{
                            for(DeviceInfo mDevice : candidateDevices){
                                if(!mDevice.address.equals(prevDevice.address)){
                                    deviceStore.setLastDevice(mDevice);
                                    break;
                                }

                            }
                        }

                        try{
                            //connect immediately
                            if(deviceStore.getLastDevice() != null){
                                deviceManager.connectDevice(deviceStore.getLastDevice().address);
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }else if (intentAction.equals("INTENT_ACTION_DEVICE_FOUND")) {
                    // Discovery results only refresh the names of devices already in the candidate
                    // list, and are ignored while the list is empty. Matching goes through
                    // DeviceInfo.equals via contains and indexOf.
                    if (!candidateDevices.isEmpty()) {
                        DeviceInfo device = intent.getExtras().getParcelable("INTENT_EXTRA_DEVICE_INFO");

                        if (device == null) {
                            return;
                        }

                        if (candidateDevices.contains(device)) {
                            DeviceInfo mydevice = candidateDevices.get(candidateDevices.indexOf(device));
                            // The new name is kept on the stored candidate, so a later choice of
                            // that candidate as last device shows the discovered name.
                            mydevice.name = device.name;
                        }
                    }
                }
            }
            catch (Exception e){
                // Any exception from one broadcast is printed and dropped. It ends only that
                // broadcast's handling, and the receiver stays registered.
                e.printStackTrace();
            }
        }
    };
}
