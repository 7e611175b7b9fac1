/*
 * Central store for the app's settings and connection state, reached through one lazily created
 * instance that keeps the Context from its first getInstance call. Process-wide values such as the
 * connected flag, last device, sensitivities and vibration switches live in static fields that
 * SettingsActivity writes directly. Durable values go to two private SharedPreferences files:
 * "shared_pref" holds the saved, previous and listed devices plus the interval, retry and
 * auto-disconnect values, and "settings_pref" holds the custom server URL, the auto-reconnect flag
 * and its interval. It also builds the cached launcher menu model and broadcasts the disconnect
 * action that receivers match through getDisconnectAction.
 */
package com.torvonix.softcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.layout.LayoutSpec;

public final class AppSettings {

	private final String appDataTag = "AppData";
	/**
	 * Set only through setConnected and never persisted, so it starts false in each new process.
	 */
	private static boolean connected;
	/**
	 * Built once by getMenuModel and then shared by every caller for the life of the process.
	 */
	private static LayoutSpec menuModel;
	/**
	 * In-memory only and null until setLastDevice runs; unlike getSavedDevice, it survives nothing
	 * beyond the process.
	 */
	private static DeviceInfo lastConnectedDevice;
	private final String customServerUrlKey = "custom_server_url";
	/**
	 * Caches the stored server URL once it is non-empty; see getCustomServerUrl.
	 */
	private static String customServerUrl;
	/**
	 * Public so SettingsActivity can open "settings_pref" through the same Context this instance
	 * holds.
	 */
	public Context context;
	private static AppSettings instance = null;
	/**
	 * These statics are written by SettingsActivity listeners and read by other code without going
	 * through preferences; they hold Java defaults until the settings screen sets them.
	 */
	public static boolean vibrateOnRemote;
	public static boolean vibrateOnGamepad;
	/**
	 * Holds the stored slider step plus one, so a stored step of 2 gives 3 here.
	 */
	public static int touchpadSensitivity;
	public static int accelSensitivity;
	public static boolean voiceNoDelay;
	
	private final String settingsPrefName = "settings_pref";
	private final String favoritePrefName = "favorite_pref";
	
	private final String disconnectAction = "disonnect_ui";
	
	private AppSettings(Context context){
		this.context=context;
	}
	
	/**
	 * Not synchronized, and the Context argument is used only on the first call; later calls
	 * return the existing instance whatever they pass. Callers here pass the application context,
	 * which stays valid as long as the instance does.
	 */
	public static AppSettings getInstance(Context context){
		if(instance==null)
			instance = new AppSettings(context);
		return instance;
	}

	public static DeviceInfo getLastDevice() {
		return lastConnectedDevice;
	}
	
	/**
	 * Never returns null: when nothing has been saved, both fields come back as empty strings.
	 */
	public DeviceInfo getSavedDevice() {
		DeviceInfo savedDevice = new DeviceInfo();
		SharedPreferences pref = context.getSharedPreferences("shared_pref",
				Activity.MODE_PRIVATE);
	    String mAddress = pref.getString("mAddress", "");
	    String mDeviceName = pref.getString("mDeviceName", "");
	    savedDevice.address= mAddress;
	    savedDevice.name = mDeviceName;
		return savedDevice;
	}

	public static void setLastDevice(DeviceInfo device) {
		lastConnectedDevice = device;
	}
	
	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background, so a
	 * following getSavedDevice already sees the new values.
	 */
	public void saveDevice(DeviceInfo deviceInfo) {
		SharedPreferences prefs = context.getSharedPreferences("shared_pref",
				Activity.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("mAddress", deviceInfo.address);
		editor.putString("mDeviceName", deviceInfo.name);
		editor.apply();
	}

	/**
	 * Resources and intents are created on the first call, with this instance's Context, and
	 * reused afterwards. Entries are added in the order Remote, Keyboard, connect, Settings and
	 * Support, and that order is the order the model holds them.
	 */
	public LayoutSpec getMenuModel() {
		if (menuModel == null) {
			menuModel = new LayoutSpec();
			menuModel
					.add(new LayoutSpec.LaunchInfo("Remote",
							context.getResources().getDrawable(
									R.drawable.detailed_remote_icon),
							LayoutSpec.Kind.REMOTE, null, false, true));

			menuModel
					.add(new LayoutSpec.LaunchInfo("Keyboard",
							context.getResources().getDrawable(
									R.drawable.keyboard),
							LayoutSpec.Kind.KEYBOARD, null, false, false));


			// The "manual_launch" extra lets DeviceDiscoveryActivity tell a menu launch apart from
			// other ways it is started.
			Intent connectIntent = new Intent(context,
					DeviceDiscoveryActivity.class);
			connectIntent
					.putExtra("manual_launch", true);
			menuModel
					.add(new LayoutSpec.LaunchInfo(
							context.getString(R.string.connect_your_stb),
							context.getResources().getDrawable(
									R.drawable.stb_connection_icon),
							LayoutSpec.Kind.ACTIVITY, connectIntent, true, false));

			Intent settingsIntent = new Intent(context,
					SettingsActivity.class);
			menuModel
					.add(new LayoutSpec.LaunchInfo(
							"Settings",
							context.getResources().getDrawable(
									R.drawable.settings_icon),
							LayoutSpec.Kind.ACTIVITY, settingsIntent, true, false));

			Intent supportIntent = new Intent(context,
					SupportsActivity.class);
			menuModel
					.add(new LayoutSpec.LaunchInfo(
							"Support",
							context.getResources().getDrawable(
									R.drawable.support_icon),
							LayoutSpec.Kind.ACTIVITY, supportIntent, true, false));

			// The link-icon and connection click events share this one intent object, which
			// carries the same extra as the menu entry.
			Intent manualConnectIntent = new Intent(context,
					DeviceDiscoveryActivity.class);
			manualConnectIntent.putExtra("manual_launch", true);
			menuModel.linkClicks.add(new LayoutSpec.ClickEvent("link-icon-click", LayoutSpec.Kind.ACTIVITY, manualConnectIntent));
			menuModel.connectionClicks.add(new LayoutSpec.ClickEvent("connection-click", LayoutSpec.Kind.ACTIVITY, manualConnectIntent));

		}
		return menuModel;
	}

	public static void setConnected(boolean connectionStatus) {
		connected = connectionStatus;
	}

	public static boolean isConnected() {
		return connected;
	}
	
	/**
	 * Static so it works without an instance. An empty stored value is not cached, so each call
	 * re-reads the file until a non-empty URL is found; once one is cached, later changes to the
	 * file are not seen here.
	 */
	public static String getCustomServerUrl(Context context){
		if(TextUtils.isEmpty(customServerUrl)){
			SharedPreferences pref = context.getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
			customServerUrl = pref.getString("custom_server_url", "");
		}
		return customServerUrl;
	}
	
	 /**
	  * Uses its own keys, so it never overwrites the device stored by saveDevice.
	  */
	 public void savePrevConnectedDevice(DeviceInfo deviceInfo) {
			SharedPreferences prefs = context.getSharedPreferences("shared_pref",
					Activity.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putString("mAddressPrevConnect", deviceInfo.address);
			editor.putString("mDeviceNamePrevConnect", deviceInfo.name);
			editor.apply();
		}
		
		public DeviceInfo getPrevConnectedDevice() {
			DeviceInfo savedDevice = new DeviceInfo();
			SharedPreferences pref = context.getSharedPreferences("shared_pref",
					Activity.MODE_PRIVATE);
		    String mAddressPrevConnect = pref.getString("mAddressPrevConnect", "");
		    String mDeviceNamePrevConnect = pref.getString("mDeviceNamePrevConnect", "");
		    savedDevice.address= mAddressPrevConnect;
		    savedDevice.name = mDeviceNamePrevConnect;
			return savedDevice;
		}
		
		/**
		 * Appends one entry to a single growing string in the form address, then ":" wrapped in
		 * spaces and quotes, then name, then "," wrapped the same way. For address A and name N
		 * the list gains A ":" N ",".
		 */
		public void addPrevConnectedDevice(DeviceInfo deviceInfo) {
			SharedPreferences prefs = context.getSharedPreferences("shared_pref",
					Activity.MODE_PRIVATE);
			Editor editor = prefs.edit();
			
			String singstbInfo = deviceInfo.address+" \":\" "+deviceInfo.name;
			// The duplicate test is plain substring containment over the whole list string, so an
			// address already present anywhere in it blocks the append.
			if(!getPrevConnList().contains(deviceInfo.address)){
				editor.putString("prevConnList", getPrevConnList()+singstbInfo+" \",\" ");
				// commit writes synchronously on the calling thread, unlike the apply used by the
				// other setters.
				editor.commit();
			}
		}
		
		public String getPrevConnList() {
			SharedPreferences pref = context.getSharedPreferences("shared_pref",
					Activity.MODE_PRIVATE);
		    String prevConnList = pref.getString("prevConnList", "");
			return prevConnList;
		}
		
		/**
		 * Reads "settings_pref" and treats a missing value as enabled.
		 */
		public boolean isAutoReconnect(){
			SharedPreferences pref = context.getSharedPreferences(settingsPrefName, Context.MODE_PRIVATE);
			return pref.getBoolean("isAutoReconnect", true);
		}
		
		/**
		 * Returns 5 when the key is absent; SettingsActivity stores the interval seek bar's raw
		 * progress under this key.
		 */
		public long getAutoConnectInterval(){
			SharedPreferences pref = context.getSharedPreferences(settingsPrefName, Context.MODE_PRIVATE);
			return pref.getLong("autoConnectInterval", 5);
		}
		
		/**
		 * Writes to "shared_pref", a different file from the one getAutoConnectInterval reads.
		 */
		public void saveIntervalTime(long intervalTime){
			SharedPreferences prefs = context.getSharedPreferences("shared_pref",
					Activity.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putLong("intervalTime", intervalTime);
			editor.apply();
		}
		public void saveIntervalCount(long intervalCount){
			SharedPreferences prefs = context.getSharedPreferences("shared_pref",
					Activity.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putLong("intervalCount", intervalCount);
			editor.apply();
		}
		
		/**
		 * The key string must stay identical to the one isAutoDisconnect reads.
		 */
		public void setAutoDisconnect(boolean isAutoDisconnect){
			SharedPreferences prefs = context.getSharedPreferences("shared_pref",
					Activity.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putBoolean("isAutDisconnect", isAutoDisconnect);
			editor.apply();
		}
		public boolean isAutoDisconnect(){
			SharedPreferences pref = context.getSharedPreferences("shared_pref",
					Activity.MODE_PRIVATE);
		    return  pref.getBoolean("isAutDisconnect", false);
		}
		
		/**
		 * Returns 3 when the key is absent.
		 */
		public long getMaxConnRetries(){
			SharedPreferences pref = context.getSharedPreferences("shared_pref",
					Activity.MODE_PRIVATE);
		    return pref.getLong("maxConnRetries", 3l);
		}
		
		/**
		 * Sends an implicit broadcast whose only content is the action string; any registered
		 * receiver filtering on getDisconnectAction gets it.
		 */
		public void broadcastDisconnect(){			
			Intent disconnectIntent =  new Intent();
			disconnectIntent.setAction(disconnectAction);
			context.sendBroadcast(disconnectIntent);
		}
		/**
		 * Returns the same literal as the disconnectAction field; the two must stay in step or
		 * receivers will not match the broadcast.
		 */
		public static String getDisconnectAction(){
			return "disonnect_ui";
		}
}
