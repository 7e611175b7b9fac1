/*
 * Drives a phone-side soft gamepad and remote for a paired box: it connects through the shared
 * DeviceConnectionManager, sends keys, axes, pointer values, text and app launches as protocol
 * messages, and picks which GamepadActivity layout to show. Layout data arrives through
 * connectionListener from SensorHandler and is stored in instance fields; showLayout then reads
 * those fields, first running refreshLayoutState to fire onConnect or onDisconnect on the
 * registered ConnectionCallback listeners. A single instance is built lazily by getInstance and
 * torn down by release, which also clears the singleton so the next getInstance builds a fresh
 * one. Static settings such as access mode, tuning level, the density bucket and layoutSuppressed
 * are shared by the whole process.
 */
package com.torvonix.softcontroller.lib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.torvonix.packet.EmptyPacket;
import com.torvonix.packet.FlagPacket;
import com.torvonix.packet.StringPairPacket;
import com.torvonix.protocol.message.IntValueMessage;
import com.torvonix.protocol.message.LowHighMessage;
import com.torvonix.protocol.message.OffsetMessage;
import com.torvonix.softcontroller.lib.bluetooth.ConnectTask;
import com.torvonix.softcontroller.lib.bluetooth.DeviceConnectionManager;
import com.torvonix.softcontroller.lib.bluetooth.VendorConfig;
import com.torvonix.softcontroller.lib.core.cast.MediaCastHelper;
import com.torvonix.softcontroller.lib.core.layout.LayoutKey;
import com.torvonix.softcontroller.lib.core.layout.LayoutSpec;
import com.torvonix.softcontroller.messagingservice.config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public final class SoftController {

    /**
     * Defaults to 2 until setAccessMode changes it. It is read back only through getAccessMode.
     */
    private static int accessMode = 2;
    private static String customServerUrl;
    private static String cachedSetting;
    private static boolean gamepadActive;
    private static SoftController instance;
    private static boolean debugMode;
    private static boolean testMode;
    /**
     * Defaults to 5 until setTuningLevel changes it.
     */
    private static int tuningLevel = 5;
    public Object extraData;
    int softcontrollerType;
    int misoftcontrollerAssetGroupId;
    int mappInfoId;
    String mlayoutInfoString;
    String launchedAppName;
    public Context appContext = null;
    public DeviceConnectionManager deviceClient = null;
    private SensorHandler connectionManager = null;
    public LayoutSpec currentLayout = null;
    public int currentLayoutType = 0;
    private int lastLayoutType = 0;
    private HashMap<String, String> appNameAliases = new HashMap<String, String>();
    /**
     * Holds at most three recent key events, newest at index 0 (see recordKey). It stays null
     * until the first recordKey call.
     */
    private List<TimedEvent> keyHistory = null;
    public int sosKey = 0;
    public List<ConnectionCallback> layoutListeners = new ArrayList<ConnectionCallback>();
    public Bitmap screenshot = null;
    /** The channel the box last reported as playing; null until it reports one. */
    public com.torvonix.channel.ChannelInfo currentChannel = null;
    private final int stateIdle = 0;
    private final int stateConnecting = 1;
    private final int stateConnected = 2;
    public boolean pairingRequested = false;
    public boolean gamePlaying = false;
    /**
     * Equals -1 when no layout is waiting, and 15 when a type-15 layout was held back by a layout
     * change; launchGamepadDefault opens layout 15 only when this is 15.
     */
    private int pendingLayout = -1;
    boolean layoutChanged = false;
    boolean misJoystick = false;
    boolean misAccelerometer = false;
    boolean layoutActive = false;
    private boolean inputLocked = false;

    /**
     * Receives layout data from the SensorHandler created in connectDevice. It stores every value
     * before calling showLayout, so showLayout and refreshLayoutState always see the complete set
     * of one update.
     */
    public SensorHandler.LayoutListener connectionListener = new SensorHandler.LayoutListener() {
        @Override
        public final void onLayoutChanged(boolean isJoystick, boolean isAccelerometer, int type, int assetGroupId, int appInfoId, String layoutInfo, String appName) {
            misJoystick = isJoystick;
            misAccelerometer = isAccelerometer;
            softcontrollerType = type;
            misoftcontrollerAssetGroupId = assetGroupId;
            mappInfoId = appInfoId;
            mlayoutInfoString = layoutInfo;
            launchedAppName = appName;
            new StringBuilder("misJoystick : ").append(misJoystick).append(" misAccelerometer : ").append(misAccelerometer)
                    .append(" msoftcontrollerType : ").append(softcontrollerType).append(" msoftcontrollerAssetGroupId : ")
                    .append(misoftcontrollerAssetGroupId).append(" mappInfoId :").append(mappInfoId).append(" mlayoutInfoString : ")
                    .append(mlayoutInfoString).append(" mLaunchedAppName : ").append(launchedAppName);
            new StringBuilder("mCurrentGamepadLayout:").append(type).append("App Name : ").append(appName);
            showLayout(false);
        }
    };

    /**
     * Private, so only getInstance can build one. VendorConfig is loaded before the device manager
     * is fetched, and connect() starts the link at once. layoutReceiver is usable here even though
     * it is declared further down, because Java runs all field initializers before the constructor
     * body.
     */
    private SoftController(Context ctx) {
        this.appContext = ctx;
        VendorConfig.load(ctx);
        this.deviceClient = DeviceConnectionManager.getInstance(this.appContext);
        this.deviceClient.connect();
        this.appNameAliases.put("sh960s-at", "Skyline Media Box");
        IntentFilter ft = new IntentFilter();
        ft.addAction("INTENT_ACTION_LAYOUT_CHANGE_REQUESTED");
        if(this.appContext != null) {
            // Passing a permission means only broadcasters holding it reach layoutReceiver;
            // showLayout's type-3 branch sends this same action from inside the app.
            this.appContext.registerReceiver(this.layoutReceiver, ft, "com.torvonix.airtel.softgamepad.permission.DEVICE_STATE", null);
        }
    }

    private SoftController() {
    }

    /**
     * Updates gamePlaying and layoutActive, and fires onConnect or onDisconnect on the listeners.
     * When the device is not ready, listeners hear onDisconnect only if a layout was active
     * before.
     */
    private void refreshLayoutState() {
        new StringBuilder("SC_TYPE :: ").append(this.softcontrollerType);
        if(!this.isDeviceReady()) {
            if(this.layoutActive) {
                this.notifyLayoutStopped();
            }

            this.layoutActive = false;
            return;
        }

        // A game is assumed when the reported app name has no dot: "racer" sets gamePlaying,
        // "com.example.player" or an empty name clears it.
        if(!TextUtils.isEmpty(this.launchedAppName) && !this.launchedAppName.contains(".")) {
            this.gamePlaying = true;
        } else {
            this.gamePlaying = false;
        }
        new StringBuilder("Gameplay :: ").append(this.gamePlaying);

        if(this.isDeviceReady() && !this.isPrimaryDevice() && this.gamePlaying) {
            // In the gameplay case onConnect fires only on the change from inactive to active; the
            // app-active branch below fires it on every refresh.
            if(!this.layoutActive) {
                this.notifyLayoutListeners();
            }

            this.layoutActive = true;
        } else if(this.isDeviceReady() && !this.isPrimaryDevice() && this.isAppActive()) {
            this.layoutActive = true;
            this.notifyLayoutListeners();
        } else {
            if(this.layoutActive) {
                this.notifyLayoutStopped();
            }

            this.layoutActive = false;
        }

    }

    /**
     * Opens the GamepadActivity layout that matches softcontrollerType. force reopens a layout
     * even when it already matches currentLayoutType. refreshLayoutState runs first, so listener
     * state is updated even while input is locked. Any type not handled by the switch does
     * nothing.
     */
    public void showLayout(boolean force) {
        this.refreshLayoutState();
        if(this.inputLocked) {
            return;
        }

        new StringBuilder("Function :: showAppropriateLayout() SC_TYPE :: ").append(this.softcontrollerType);
        Intent mIntent;
        switch(this.softcontrollerType) {
            case 0:
                mIntent = new Intent(this.appContext, GamepadActivity.class);
                if(this.misAccelerometer) {
                    mIntent.putExtra("intent_accelerometer_prsent", this.misAccelerometer);
                }

                if(this.misoftcontrollerAssetGroupId > 0) {
                    mIntent.putExtra("INTENT_EXTRA_KEY_GROUPID", this.misoftcontrollerAssetGroupId);
                    mIntent.putExtra("app_layout_info", this.mlayoutInfoString);
                }

                // Type 0 picks layout 1 only for a joystick without an accelerometer; every other
                // mix, such as accelerometer plus joystick, gets layout 2.
                if(!this.misAccelerometer && this.misJoystick) {
                    if(this.currentLayoutType == 1 && !force) {
                        return;
                    }

                    mIntent.putExtra("INTENT_EXTRA_GAMEPAD_LAYOUT", 1);
                    this.currentLayoutType = 1;
                } else {
                    if(this.currentLayoutType == 2 && !force) {
                        return;
                    }

                    mIntent.putExtra("INTENT_EXTRA_GAMEPAD_LAYOUT", 2);
                    this.currentLayoutType = 2;
                }

                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                GamepadActivity.onIntentReceived(mIntent, this.appContext);
                layoutSuppressed = false;
                this.pendingLayout = -1;
                break;
            // Type 15 is shown only while the static gamepad flag is set. After a layout change it
            // is held in pendingLayout for launchGamepadDefault, unless force asks for it now.
            case 15:
                if(!gamepadActive) {
                    return;
                }

                this.currentLayoutType = 15;
                if(this.layoutChanged && gamepadActive) {
                    this.pendingLayout = 15;
                    this.layoutChanged = false;
                    if(!force) {
                        return;
                    }
                }

                if(!layoutSuppressed && gamepadActive) {
                    mIntent = new Intent(this.appContext, GamepadActivity.class);
                    if(this.misoftcontrollerAssetGroupId > 0) {
                        mIntent.putExtra("INTENT_EXTRA_KEY_GROUPID", this.misoftcontrollerAssetGroupId);
                        mIntent.putExtra("app_layout_info", this.mlayoutInfoString);
                    }

                    mIntent.putExtra("INTENT_EXTRA_GAMEPAD_LAYOUT", 15);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    GamepadActivity.onIntentReceived(mIntent, this.appContext);
                    this.lastLayoutType = 15;
                }
                break;
            // Types 1, 2 and 5 are passed straight through as the layout number and recorded in
            // currentLayoutType, so a second call with the same type and no force returns early.
            case 1:
            case 2:
            case 5:
                if(this.currentLayoutType == this.softcontrollerType && !force) {
                    return;
                }

                mIntent = new Intent(this.appContext, GamepadActivity.class);
                if(this.misAccelerometer) {
                    mIntent.putExtra("intent_accelerometer_prsent", this.misAccelerometer);
                }

                mIntent.putExtra("INTENT_EXTRA_GAMEPAD_LAYOUT", this.softcontrollerType);
                if(this.misoftcontrollerAssetGroupId > 0) {
                    mIntent.putExtra("INTENT_EXTRA_KEY_GROUPID", this.misoftcontrollerAssetGroupId);
                    mIntent.putExtra("app_layout_info", this.mlayoutInfoString);
                }

                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                GamepadActivity.onIntentReceived(mIntent, this.appContext);
                this.currentLayoutType = this.softcontrollerType;
                layoutSuppressed = false;
                this.pendingLayout = -1;
                break;
            // Type 3 closes the gamepad, broadcasts a layout-change request that layoutReceiver
            // turns into requestRemote, resets the group id and sets layoutSuppressed. A later
            // type-15 call then shows nothing until a type 0, 1, 2 or 5 layout clears the flag
            // again.
            case 3:
                Intent mintent = new Intent("INTENT_ACTION_GAMEPAD_FINISH_REQUESTED");
                this.appContext.sendBroadcast(mintent);
                this.gamePlaying = false;
                Intent mLayoutIntent = new Intent("INTENT_ACTION_LAYOUT_CHANGE_REQUESTED");
                mLayoutIntent.putExtra("INTENT_EXTRA_DEVICE_INFO", this.launchedAppName);
                this.appContext.sendBroadcast(mLayoutIntent);
                GamepadActivity.groupId = 0;
                layoutSuppressed = true;
                if(this.keyHistory != null && !this.keyHistory.isEmpty()) {
                    this.keyHistory.clear();
                }
        }

    }

    /**
     * Unlocking replays the stored layout and then tries to open the media-cast remote for the
     * current device id. Locking only sets the flag, and showLayout checks that flag.
     */
    public void setInputLocked(boolean locked) {
        this.inputLocked = locked;
        if(!locked) {
            // The -1 checks test the layout fields filled by connectionListener; the two string
            // checks keep showLayout from running before any layout update has arrived.
            if(this.softcontrollerType != -1 && this.misoftcontrollerAssetGroupId != -1 && this.mappInfoId != -1 && this.mlayoutInfoString != null && this.launchedAppName != null) {
                this.showLayout(false);
            }

            if(this.requestRemote(this.deviceClient.getDeviceId())) {
            }

        }
    }

    /**
     * Opens the media-cast screen only when a name is given, a listed app or a game is active, the
     * device is not primary, no game is playing and a context exists. It returns whether the
     * activity was started.
     */
    private boolean requestRemote(String appName) {
        new StringBuilder("function :: callForRemote() : isPrimary : ").append(this.isPrimaryDevice())
                .append(" IsGamePlay In Progress :: ").append(!this.gamePlaying);
        if(!TextUtils.isEmpty(appName) && this.isAppActive() && !this.isPrimaryDevice() && !this.gamePlaying && this.appContext != null) {
            MediaCastHelper.prepare();
            String mAction = this.appContext.getPackageName() + ".action.MEDIACAST_ACTION";
            Intent mIntent = new Intent(mAction);
            // NEW_TASK is needed because the activity is started from a non-activity context.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.appContext.startActivity(mIntent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows layout 15 only when the gamepad is active, a type-15 layout is pending and the device
     * is ready; otherwise it passes -1 as the layout.
     */
    public void launchGamepadDefault() {
        Intent mIntent = new Intent(this.appContext, GamepadActivity.class);
        int mDefaultLayout = 15;
        if(!gamepadActive || this.pendingLayout != 15 || !this.isDeviceReady()) {
            mDefaultLayout = -1;
        }

        mIntent.putExtra("INTENT_EXTRA_GAMEPAD_LAYOUT", mDefaultLayout);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        GamepadActivity.onIntentReceived(mIntent, this.appContext);
    }

    public void sendLayoutKey(LayoutKey key) {
        this.sendKey(key.code);
    }

    /**
     * Builds an event for the D-pad center code with the current time and reports whether
     * keyHistory contains it. The result depends on how TimedEvent defines equality, and it is
     * false while no key has been recorded.
     */
    public boolean isDpadCenterPressed() {
        try {
            TimedEvent mEvent = new TimedEvent();
            mEvent.code = LayoutKey.INPUT_REMOTE_DPAD_CENTER.code;
            mEvent.timestamp = System.currentTimeMillis();
            if(this.keyHistory == null || !this.keyHistory.contains(mEvent)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The SOS key code is read from resources once and cached in sosKey. A value of 0 means it has
     * not been read yet, so a resource that is itself 0 is read again on every call.
     */
    public void sendSosKey() {
        if(this.appContext != null && this.sosKey == 0) {
            this.sosKey = this.appContext.getResources().getInteger(com.torvonix.softcontroller.lib.R.integer.sos_key);
        }

        this.sendKey(this.sosKey);
    }

    public void sendBackKey() {
        try {
            this.sendKey(224);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lazily creates the singleton with the first caller's context; later contexts are ignored
     * until release clears the instance.
     */
    public static SoftController getInstance(Context context) {
        if (instance == null) {
            instance = new SoftController(context);
        }
        return instance;
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    private void notifyLayoutListeners() {
        for(ConnectionCallback layoutListener : layoutListeners) {
            layoutListener.onConnect();
        }
    }

    private void notifyLayoutStopped() {
        for(ConnectionCallback layoutListener : layoutListeners) {
            layoutListener.onDisconnect();
        }
    }

    /**
     * Reads the preference only while the cached value is empty, so a stored empty string causes a
     * fresh read on every call.
     */
    public static String getCustomServerUrl(Context context) {
        if (TextUtils.isEmpty(customServerUrl)) {
            customServerUrl = context.getSharedPreferences("settings_pref", Context.MODE_PRIVATE).getString("custom_server_url", "");
        }
        return customServerUrl;
    }

    public static void setAccessMode(int mode) {
        accessMode = mode;
    }

    public static void setGamepadActive(boolean active) {
        gamepadActive = active;
    }

    public static boolean isGamepadActive() {
        return gamepadActive;
    }

    /**
     * Computed once and cached in the static field. Buckets follow the standard density
     * thresholds; for example, 213 dpi falls past 160 and within 240, so it gives "hdpi", and 560
     * dpi gives "xxxhdpi".
     */
    public static String getDensityBucket(Context context) {
        if (!TextUtils.isEmpty(densityBucket)) {
            return densityBucket;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getMetrics(displayMetrics);
        if (displayMetrics.densityDpi <= 120) {
            densityBucket = "ldpi";
        } else if (displayMetrics.densityDpi <= 160) {
            densityBucket = "mdpi";
        } else if (displayMetrics.densityDpi <= 240) {
            densityBucket = "hdpi";
        } else if (displayMetrics.densityDpi <= 320) {
            densityBucket = "xhdpi";
        } else if (displayMetrics.densityDpi <= 480) {
            densityBucket = "xxhdpi";
        } else {
            densityBucket = "xxxhdpi";
        }
        return densityBucket;
    }

    public static void setTuningLevel(int level) {
        tuningLevel = level;
    }

    public static int getTuningLevel() {
        return tuningLevel;
    }

    public static int getAccessMode() {
        return accessMode;
    }

    public static boolean isDeviceSupported() {
        return VendorConfig.isVoiceSearchSupported();
    }

    public int getVendorId() {
        return this.deviceClient.controller.packetCount;
    }

    /**
     * Turns layout-change broadcasts into requestRemote calls using the app name carried in the
     * extra. A broadcast with no action throws inside the try and is only printed.
     */
    private BroadcastReceiver layoutReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                new StringBuilder("Intent :: ").append(intent.getAction());
                if (intent.getAction().equals("INTENT_ACTION_LAYOUT_CHANGE_REQUESTED")) {
                    String appName = intent.getStringExtra("INTENT_EXTRA_DEVICE_INFO");
                    requestRemote(appName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public int getStbVendorId() {
        new StringBuilder("STB vendor Id : ").append(this.deviceClient.controller.vendorNo);
        return this.deviceClient.controller.getVendorNo();
    }

    /**
     * -1 loads the virtual keyboard map, which sendCharKey uses to turn characters into key
     * events.
     */
    private final KeyCharacterMap keyCharMap = KeyCharacterMap.load(-1);
    /**
     * Starts at 100 so that sendFlush clears a reasonable amount even before sendText has recorded
     * a real length.
     */
    private int lastTextLength = 100;

    public int getSignalLevel() {
        return this.deviceClient.controller.protocolVersion;
    }

    public DeviceInfo getDeviceStatus() {
        return this.deviceClient.controller.listener;
    }

    public static String densityBucket = "";
    public static boolean layoutSuppressed;

    /**
     * Turns one character into key codes using the virtual keyboard map, with the meta state
     * packed into the upper 16 bits and the key code masked to the low 8 bits. A character the map
     * cannot produce is dropped, except backspace (char 8), which is sent as key 67.
     */
    public void sendCharKey(char keyChar) {
        KeyEvent[] mEvents = this.keyCharMap.getEvents(new char[]{keyChar});
        if(mEvents == null) {
            if(keyChar == 8) {
                this.sendKey(67);
            }

        } else {
            // Two events are a down/up pair, so only the down event is sent; for 'a' the meta
            // state is 0 and key code 29, giving 29.
            if(mEvents.length == 2) {
                Integer mKey = Integer.valueOf(0);
                this.sendKey(Integer.valueOf(mKey & -65536 | mEvents[0].getMetaState() << 16 & -65536 | mEvents[0].getKeyCode() & 255).intValue());
            } else if(mEvents.length == 4) {
                // The key down events of both characters are sent, meta state in the upper 16 bits
                this.sendKey(mEvents[0].getMetaState() << 16 | mEvents[0].getKeyCode() & 255);
                this.sendKey(mEvents[2].getMetaState() << 16 | mEvents[2].getKeyCode() & 255);
            }

        }
    }

    /**
     * Wraps the code in an IntValueMessage. Any failure is swallowed, so callers never see send
     * errors from here.
     */
    public void sendKey(int keyCode) {
        try {
            IntValueMessage mIntValue = new IntValueMessage();
            mIntValue.count = keyCode;
            this.deviceClient.sendMessage(mIntValue);
        } catch (Exception ignored) {
            ;
        }

    }

    public void sendAxis(int x, int y) {
        OffsetMessage mAxisData = new OffsetMessage();
        mAxisData.offsetX = x;
        mAxisData.offsetY = y;
        this.deviceClient.sendMessage(mAxisData);
    }

    /**
     * The two branches differ only in the second string: an empty or null extra is sent as "",
     * otherwise the extra itself.
     */
    public void launchApplication(String packageName, String extra, int flags) {
        if(TextUtils.isEmpty(extra)) {
            DeviceConnectionManager client = this.deviceClient;
            new StringBuilder("launchApplication : ").append(packageName).append(", ").append(flags);
            StringPairPacket mLaunch = new StringPairPacket();
            mLaunch.firstText = packageName;
            mLaunch.number = flags;
            mLaunch.secondText = "";
            client.sendMessage(mLaunch);
        } else {
            DeviceConnectionManager client = this.deviceClient;
            new StringBuilder("launchApplication : ").append(packageName).append(" , ").append(flags).append(" , ").append(extra);
            StringPairPacket mLaunch = new StringPairPacket();
            mLaunch.firstText = packageName;
            mLaunch.secondText = extra;
            mLaunch.number = flags;
            client.sendMessage(mLaunch);
        }

    }

    /**
     * Saves the address as the last connected device, creates the sensor handler once, and then
     * asks the controller to connect. Clearing the queue, capacity 1000, drops messages left over
     * from an earlier link. It returns false without connecting when the client has no controller.
     */
    public boolean connectDevice(String address) {
        SharedPreferences.Editor mEditor = this.appContext.getSharedPreferences("device_white_list_pref", Context.MODE_APPEND).edit();
        mEditor.putString("LAST_CONNECTED_PREF_KEY", address).commit();
        if(this.connectionManager == null) {
            this.connectionManager = new SensorHandler(this.deviceClient, this.appContext, this.connectionListener);
            SensorHandler.initSensors();
        }

        DeviceConnectionManager client = this.deviceClient;
        boolean connected = false;
        if(client.controller != null) {
            client.connectedAddress = address;
            if(client.messageQueue == null) {
                client.messageQueue = new ArrayBlockingQueue<>(1000);
            }
            client.messageQueue.clear();
            connected = client.controller.connectTo(address);
        }
        return connected;
    }

    /**
     * Case-insensitive substring match against the alias table; for example, "SH960S-AT (living
     * room)" becomes "Skyline Media Box". Names with no match, including null or empty ones, come
     * back unchanged.
     */
    public String mapAppAlias(String name) {
        if(TextUtils.isEmpty(name)) {
            return name;
        } else {
            Iterator mIterator = this.appNameAliases.keySet().iterator();

            while(mIterator.hasNext()) {
                String mAlias = (String)mIterator.next();
                if(name.toLowerCase().contains(mAlias.toLowerCase())) {
                    return this.appNameAliases.get(mAlias);
                }
            }

            return name;
        }
    }

    public void sendPointer(int low, int high) {
        LowHighMessage mLowHigh = new LowHighMessage();
        mLowHigh.low = low;
        mLowHigh.high = high;
        this.deviceClient.sendMessage(mLowHigh);
    }

    /**
     * Tears down in order: sensor handler, controller, the client's state receiver, the shared
     * client instance, then this object's receiver. Everything runs in one try, so an exception
     * stops the remaining steps but is only printed. Clearing instance lets getInstance build a
     * new controller afterwards.
     */
    public void release() {
        try {
            if(this.connectionManager != null) {
                this.connectionManager.release();
                this.connectionManager = null;
            }

            if(this.deviceClient != null) {
                this.deviceClient.stopController();
                DeviceConnectionManager client = this.deviceClient;
                try {
                    client.context.unregisterReceiver(client.stateReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DeviceConnectionManager.clearInstance();
            }

            if(this.appContext != null && this.layoutReceiver != null) {
                this.appContext.unregisterReceiver(this.layoutReceiver);
            }

            this.appContext = null;
            this.deviceClient = null;
            this.currentLayout = null;
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends an EmptyPacket before the 1st, 21st, 41st... character and each character through
     * sendCharKey. A 45-character text therefore sends three packets, at indexes 0, 20 and 40. The
     * length is kept for sendFlush.
     */
    public void sendText(String text) {
        EmptyPacket mLowHigh = new EmptyPacket();
        int mCount = 0;
        char[] chars = text.toCharArray();
        int length = chars.length;

        for(int index = 0; index < length; ++index) {
            char mChar = chars[index];
            if(mCount % 20 == 0) {
                this.deviceClient.sendMessage(mLowHigh);
            }

            this.sendCharKey(mChar);
            ++mCount;
        }

        this.lastTextLength = text.length();
    }

    /**
     * Keeps the three newest keys, newest first: with [c, b, a] stored, recording d removes a and
     * gives [d, c, b].
     */
    public void recordKey(int keyCode) {
        if(this.keyHistory == null) {
            this.keyHistory = new ArrayList<TimedEvent>(3);
        }

        TimedEvent mEvent = new TimedEvent();
        mEvent.code = keyCode;
        mEvent.timestamp = System.currentTimeMillis();
        if(this.keyHistory.size() == 3) {
            this.keyHistory.remove(2);
        }

        this.keyHistory.add(0, mEvent);
    }

    /**
     * Reports the Bluetooth-enabled state of the client, and false when release has cleared it.
     */
    public boolean isDeviceConnected() {
        return this.deviceClient != null?this.deviceClient.isBluetoothEnabled():false;
    }

    public boolean isVersionAtLeast(String version) {
        try {
            if(!TextUtils.isEmpty(version)) {
                String[] mVersion = version.split("\\.");
                new StringBuilder("Major :: ").append(this.deviceClient.getControllerCounter(0)).append(" Minor :: ").append(this.deviceClient.getControllerCounter(1)).append(" Batch :: ").append(this.deviceClient.getControllerCounter(2));
                // The version must have at least three dot-separated numeric parts. Fewer parts or
                // a non-number ends in the catch and returns false, as does an empty or null
                // string. Major, then minor (only when major is equal), then batch (only when both
                // are equal): "2.1.3" against counters 2, 1, 3 passes (3 >= 3), 1.9.4 fails 2.0.0.
                if(this.deviceClient.getControllerCounter(0) != Integer.parseInt(mVersion[0])) {
                    return this.deviceClient.getControllerCounter(0) > Integer.parseInt(mVersion[0]);
                }

                if(this.deviceClient.getControllerCounter(1) != Integer.parseInt(mVersion[1])) {
                    return this.deviceClient.getControllerCounter(1) > Integer.parseInt(mVersion[1]);
                }

                if(this.deviceClient.getControllerCounter(2) >= Integer.parseInt(mVersion[2])) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isDeviceReady() {
        return this.deviceClient != null?this.deviceClient.isReady():false;
    }

    /**
     * Falls back to DISCONNECTED after release has nulled the client.
     */
    public DeviceInfo.ConnectionState getConnectionState() {
        return this.deviceClient != null?this.deviceClient.state:DeviceInfo.ConnectionState.DISCONNECTED;
    }

    /**
     * Each call starts a new worker thread running ConnectTask, provided a controller exists.
     * Failures while starting are ignored.
     */
    public void startReceiving() {
        if(this.deviceClient != null) {
            DeviceConnectionManager client = this.deviceClient;
            try {
                if(client.controller != null) {
                    client.workerThread = new Thread(new ConnectTask(client));
                    client.workerThread.start();
                }
            } catch (Exception e) {
                ;
            }

        }
    }

    /**
     * Acts only while the controller is active: it interrupts and drops the worker thread, then
     * stops the controller.
     */
    public void stopReceiving() {
        if(this.deviceClient != null) {
            DeviceConnectionManager client = this.deviceClient;
            if(client.controllerActive) {
                if(client.workerThread != null) {
                    client.workerThread.interrupt();
                    client.workerThread = null;
                }
                client.controller.stop();
            }
        }

    }

    /**
     * The sensor handler is released before disconnecting and is recreated on the next
     * connectDevice call.
     */
    public void disconnectDevice() {
        if(this.connectionManager != null) {
            this.connectionManager.release();
            this.connectionManager = null;
        }

        this.deviceClient.disconnect(true);
    }

    /**
     * Sends one key, then repeats a second key lastTextLength + 10 times, with an EmptyPacket
     * every 20 repeats. After a 30-character sendText that is 40 repeats and two packets, at
     * counts 0 and 20.
     */
    public void sendFlush() {
        this.sendKey(4259963);
        EmptyPacket mClearMessage = new EmptyPacket();

        for(int mCount = 0; mCount < this.lastTextLength + 10; ++mCount) {
            this.sendKey(4259907);

            try {
                if(mCount % 20 == 0) {
                    this.deviceClient.sendMessage(mClearMessage);
                }
            } catch (Exception ignored) {
                ;
            }
        }

    }

    /**
     * Flag 1 requests pairing and sets pairingRequested; cancelPairing sends flag 2 and leaves
     * pairingRequested unchanged.
     */
    public void requestPairing() {
        this.pairingRequested = true;
        DeviceConnectionManager client = this.deviceClient;
        FlagPacket mLowHigh = new FlagPacket();
        mLowHigh.flag = 1;
        client.sendMessage(mLowHigh);
    }

    public void cancelPairing() {
        DeviceConnectionManager client = this.deviceClient;
        FlagPacket mLowHigh = new FlagPacket();
        mLowHigh.flag = 2;
        client.sendMessage(mLowHigh);
    }

    public boolean isPrimaryDevice() {
        return this.deviceClient != null?this.deviceClient.isConnected():false;
    }

    public void restartDevice() {
        try {
            if(this.deviceClient != null) {
                new StringBuilder("Function :: ").append(this.deviceClient.isConnected());
                this.deviceClient.sendStatusRequest();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True while a game is playing; otherwise true only when the device id is a package listed in
     * AppConfig.
     */
    public boolean isAppActive() {
        if(this.gamePlaying) {
            return true;
        } else {
            new StringBuilder("Current AppName :: ").append(this.deviceClient.getDeviceId());
            return AppConfig.isListedPackage(this.deviceClient.getDeviceId());
        }
    }

    public int getBatteryLevel() {
        return this.deviceClient.controller.lastError;
    }

    /**
     * Turns Bluetooth on through the client's adapter when it is off, and does nothing after
     * release.
     */
    public void enableSensor() {
        if(this.deviceClient != null && !this.deviceClient.isBluetoothEnabled()) {
            this.deviceClient.bluetoothAdapter.enable();
        }

    }

    public int getSignalQuality() {
        return this.deviceClient.controller.pendingOp;
    }
}
