/*
 * Settings screen that loads stored choices from the "settings_pref" file, shows them as switches
 * and seek bars, and on each change writes the new value back to that file. Each change is also
 * mirrored into AppSettings' static fields and passed to SoftController's static setters.
 * Listeners for the touchpad and accelerometer bars are attached before the stored values are
 * applied, so applying a value that changes a bar runs the same save path as the screen opens.
 * Auto-reconnect is read and written through the AppSettings instance, and the wifi-sharing row
 * appears only when SoftController reports a high enough version.
 */
package com.torvonix.softcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.wifi_setting_transfer.AppWifiManager;

public class SettingsActivity extends Activity{
	private TextView shareWifiText;
	private ImageView vibrateRemoteIcon;
	private ImageView vibrateGamepadIcon;
	private ImageView autoReconnectIcon;
	private SeekBar autoReconnectSeek;
	private TextView intervalText;
	/**
	 * Holds the raw stored step right after onCreate reads it, and step plus one once a bar
	 * callback has run.
	 */
	private int accelSensitivity;
	protected boolean vibrateOnRemote;
	protected boolean vibrateOnGamepad;
	protected int touchpadSensitivity;
	private RelativeLayout wifiSettingsContainer;
	private SoftController connectionManager;
	private AppSettings appSettings;
	/**
	 * Mirrors the auto-reconnect state last shown, which is also the value written to preferences
	 * on each toggle.
	 */
	boolean autoReconnect;
	private String emptyText="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.getDecorView().setBackgroundColor(
				getResources().getColor(R.color.bg_color));
		setContentView(R.layout.settings_screen);

		this.findViewById(R.id.backButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		// Both singletons are fetched with the application context, which outlives this activity.
		connectionManager = SoftController.getInstance(getApplicationContext());
		appSettings = AppSettings.getInstance(getApplicationContext());
		wifiSettingsContainer = (RelativeLayout) findViewById(R.id.wifiSettingsContainer);		
		AppWifiManager.getInstance(this);
		
		// The wifi-sharing row is hidden entirely when the connected device's version is below the
		// vendor minimum.
		if(connectionManager.isVersionAtLeast(VendorProperties.getWifiTransferMinVersion()))
			wifiSettingsContainer.setVisibility(View.VISIBLE);
		else
			wifiSettingsContainer.setVisibility(View.GONE);
			
		vibrateRemoteIcon = (ImageView) findViewById(R.id.vibrateRemoteImageIcon);
		vibrateGamepadIcon = (ImageView) findViewById(R.id.vibrateGamepadImageIcon);
		shareWifiText = (TextView) findViewById(R.id.txtShareWifiSettings);
		intervalText = (TextView) findViewById(R.id.intervalText);
		autoReconnectIcon = (ImageView) findViewById(R.id.autoReconnectImageIcon);
		autoReconnectSeek = (SeekBar) findViewById(R.id.autoReconnectSeek);
		
		shareWifiText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the wifi device list only while SoftController reports the device ready;
				// otherwise it shows a short toast and does nothing else.
				if(connectionManager.isDeviceReady())
					AppWifiManager.getInstance(SettingsActivity.this).openWifiDevicesActivity();
				else
					Toast.makeText(SettingsActivity.this, "Please connect to set-top-box", Toast.LENGTH_SHORT).show();
			}
		});
		
		vibrateRemoteIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Flips the in-memory switch, updates the icon, commits it synchronously,
						// mirrors it into AppSettings, and passes the same value to
						// SoftController.setTestMode.
						vibrateOnRemote = !vibrateOnRemote;
						if(vibrateOnRemote)
							vibrateRemoteIcon.setImageResource(R.drawable.switch_on);
						else
							vibrateRemoteIcon.setImageResource(R.drawable.switch_off);
						SharedPreferences pref = getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
						Editor editor = pref.edit();
						editor.putBoolean("vibrate_on_remote", vibrateOnRemote);
						editor.commit();
						AppSettings.vibrateOnRemote = vibrateOnRemote;
						SoftController.setTestMode(vibrateOnRemote);
					}
				});
		
		vibrateGamepadIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same sequence as the remote switch, but for the gamepad key, and the value goes
				// to SoftController.setDebugMode.
				vibrateOnGamepad = !vibrateOnGamepad;
				if(vibrateOnGamepad)
					vibrateGamepadIcon.setImageResource(R.drawable.switch_on);
				else
					vibrateGamepadIcon.setImageResource(R.drawable.switch_off);
				SharedPreferences pref = getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putBoolean("vibrate_on_gamepad", vibrateOnGamepad);
				editor.commit();
				AppSettings.vibrateOnGamepad = vibrateOnGamepad;
				SoftController.setDebugMode(vibrateOnGamepad);
				
			}
		});

		// Touchpad sensitivity setup
		final SeekBar touchpadBar = (SeekBar) findViewById(R.id.touchpadSeek);
		touchpadBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Snaps to the nearest multiple of 20. Progress 47 gives 47/20 = 2 with remainder
				// 7, below 10, so it stays 2 and snaps to 40; progress 55 gives 2 with remainder
				// 15, so it becomes 3 and snaps to 60.
				int jump_step = seekBar.getProgress() / 20;
				jump_step += (seekBar.getProgress() % 20 < 10 ? 0 : 1); // rounding
				// off
				seekBar.setProgress(jump_step * 20);

				// Persist changes to shared preferences for access across
				// sessions
				SharedPreferences pref = getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putInt("touchpad_sensitivity", jump_step);
				editor.commit();
				// The stored step is zero-based while the value used in memory and by
				// SoftController is one more, so a stored 2 becomes 3.
				touchpadSensitivity = jump_step + 1;
				AppSettings.touchpadSensitivity = touchpadSensitivity;
				
				SoftController.setAccessMode(touchpadSensitivity);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Runs on every drag step and on each setProgress that changes the value, including
			// the snap in onStopTrackingTouch. It truncates instead of rounding, so dragging
			// through 47 stores 2, and after the snap the exact multiple divides back to the same
			// rounded step.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Persist changes to shared preferences on change for access
				// across sessions
				int jump_step = seekBar.getProgress() / 20;
				SharedPreferences pref = getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putInt("touchpad_sensitivity", jump_step);
				editor.commit();
				touchpadSensitivity = jump_step + 1;
				AppSettings.touchpadSensitivity = touchpadSensitivity;
				SoftController.setAccessMode(touchpadSensitivity);
				
			}
		});

		// Accelerometer sensitivity setup
		final SeekBar accelBar = (SeekBar) findViewById(R.id.accelSeek);
		accelBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Snaps to the nearest multiple of 10: progress 47 gives 4 with remainder 7, at
				// least 5, so the step becomes 5, the bar moves to 50, 5 is stored and
				// accelSensitivity becomes 6.
				int jump_step = seekBar.getProgress() / 10;
				jump_step += (seekBar.getProgress() % 10 < 5 ? 0 : 1); // rounding
				// off
				seekBar.setProgress(jump_step * 10);

				// Persist changes to shared preferences for access across
				// sessions
				SharedPreferences pref = getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putInt("accelerometer_sensitivity", jump_step);
				editor.commit();
				accelSensitivity = jump_step + 1;
				AppSettings.accelSensitivity = accelSensitivity;
				SoftController.setTuningLevel(accelSensitivity);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Truncates to tens on every change, so a drag at 47 stores 4 until the release rounds
			// it.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Persist changes to shared preferences on change for access
				// across sessions
				int jump_step = seekBar.getProgress() / 10;
				SharedPreferences pref = getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putInt("accelerometer_sensitivity", jump_step);
				editor.commit();
				accelSensitivity = jump_step + 1;
				AppSettings.accelSensitivity = accelSensitivity;
				
				SoftController.setTuningLevel(accelSensitivity);
			}
		});

		// Missing keys default to both vibration switches on, accelerometer step 5 and touchpad
		// step 2.
		SharedPreferences pref = getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
		vibrateOnGamepad = pref.getBoolean("vibrate_on_gamepad", true);
		
		if(vibrateOnGamepad)
			vibrateGamepadIcon.setImageResource(R.drawable.switch_on);
		else
			vibrateGamepadIcon.setImageResource(R.drawable.switch_off);
		
		vibrateOnRemote = pref.getBoolean("vibrate_on_remote", true);
		
		if(vibrateOnRemote)
			vibrateRemoteIcon.setImageResource(R.drawable.switch_on);
		else
			vibrateRemoteIcon.setImageResource(R.drawable.switch_off);
		
		// A stored step of 5 puts the bar at 50. Since the listener is already attached, a changed
		// value stores 5 again and sets AppSettings.accelSensitivity to 6.
		accelSensitivity = pref.getInt("accelerometer_sensitivity", 5);
		accelBar.setProgress(accelSensitivity * 10);
		// A stored step of 2 puts the bar at 40, which in the same way sets
		// AppSettings.touchpadSensitivity to 3.
		touchpadSensitivity = pref.getInt("touchpad_sensitivity", 2);
		touchpadBar.setProgress(touchpadSensitivity * 20);
		View smartLayoutIndicator = findViewById(R.id.smartLayoutIndicator);
		smartLayoutIndicator.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

			}
		});
		
		final View indicatorIcon = findViewById(R.id.indicatorIcon);
		// The colour reflects the connection flag only at creation; nothing here updates it while
		// the screen is open.
		if(AppSettings.isConnected())
			indicatorIcon.setBackgroundColor(Color.GREEN);
		else 
			indicatorIcon.setBackgroundColor(Color.RED);
		
		if (VendorProperties.isVoiceNoDelaySupported()) {
			// Starts from the stored choice, which is off until the taps below turn it on.
			AppSettings.voiceNoDelay = pref.getBoolean("voice_no_delay", false);
			// Repeated quick taps (less than a second apart) switch off the voice delay
			this.findViewById(R.id.voiceDelayToggle).setOnClickListener(
					new OnClickListener() {
						// lastTapTime marks the first tap of a burst, and tapCount counts down the
						// taps still needed.
						long lastTapTime = 0;
						private int tapCount = 3;

						@Override
						public void onClick(View v) {
							long currentTime = System.currentTimeMillis();
							// The gap is measured from the first tap of the burst, because
							// lastTapTime changes only on a reset. Four taps within one second of
							// the first enable the option: the first resets, and the next three
							// take the count from 3 to 0. Further quick taps repeat the toast and
							// the write.
							if (currentTime - lastTapTime > 1000) {
								lastTapTime = currentTime;
								tapCount = 3;
							} else {
								tapCount--;
								if (tapCount <= 0) {
									Toast.makeText(SettingsActivity.this,
											"No more delay in voice",
											Toast.LENGTH_SHORT).show();
									SharedPreferences pref = getSharedPreferences("settings_pref", MODE_PRIVATE);
									Editor editor = pref.edit();
									editor.putBoolean("voice_no_delay", true);
									editor.commit();
									AppSettings.voiceNoDelay = true;
								}
							}
						}
					});
		}
		// The initial switch state and the visibility of the interval controls both come from the
		// stored flag, which defaults to on.
		if(appSettings.isAutoReconnect()){
			this.autoReconnectIcon.setImageResource(R.drawable.switch_on);
			autoReconnect = true;
			this.intervalText.setVisibility(View.VISIBLE);
			autoReconnectSeek.setVisibility(View.VISIBLE);
		}else{ 
			this.autoReconnectIcon.setImageResource(R.drawable.switch_off);
			autoReconnect = false;
			this.intervalText.setVisibility(View.GONE);
			autoReconnectSeek.setVisibility(View.GONE);
		}
		this.autoReconnectIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Decides from the stored flag, not the field. Because apply updates the in-memory
				// preferences at once, the next tap reads the value just written and flips it
				// back.
				if(appSettings.isAutoReconnect()){
					SettingsActivity.this.autoReconnectIcon.setImageResource(R.drawable.switch_off);
					autoReconnect = false;
					SettingsActivity.this.intervalText.setVisibility(View.GONE);
					autoReconnectSeek.setVisibility(View.GONE);
				}else{
					SettingsActivity.this.autoReconnectIcon.setImageResource(R.drawable.switch_on);
					autoReconnect = true;
					SettingsActivity.this.intervalText.setVisibility(View.VISIBLE);
					autoReconnectSeek.setVisibility(View.VISIBLE);
				}
				SharedPreferences pref = appSettings.context.getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putBoolean("isAutoReconnect", autoReconnect);
				editor.apply();
			}
		});
		// Applied before the listener is attached, so setting it does not write back. A stored 0
		// leaves the bar at its layout value.
		if(appSettings.getAutoConnectInterval()!=0)
			autoReconnectSeek.setProgress((int) appSettings.getAutoConnectInterval());
		autoReconnectSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Every change, including each drag step, stores the raw progress as a long with
				// apply.
				SharedPreferences pref = appSettings.context.getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				editor.putLong("autoConnectInterval", progress);
				editor.apply();
				
			}
		});
	}
	/**
	 * Reports a screen view each time the activity becomes visible, not just when it is created.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance();
		AnalyticsTracker.sendScreenView("Settings Screen");
	}
}
