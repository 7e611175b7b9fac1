package com.torvonix.wifi_setting_transfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvonix.wifi_setting_transfer.Activity.WifiDevicesActivity;

@SuppressWarnings("ALL")
public final class AppWifiManager{

    private final String logTag = "AppWifiManager";

    private static AppWifiManager instance = null;

    public Context context;

    public AlertDialog dialog;

    private AppWifiManager(Context context) {
        this.context = context;
    }

    public static AppWifiManager getInstance(Context context){
        if(instance == null){
            instance = new AppWifiManager(context);
        } else if (context != null) {
            instance.context = context;
        }
        return instance;
    }

    /**
     * This method is used to close the pop-up if pop-up is visible
     */
    public final void dismissDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to send a local broadcast within the module
     * @param intentName  Intent Name
     * @param action  Application Actions or Buttons Actions
     */
    public final void sendLocalBroadcast(String intentName, String action) {
        try {
            Intent localIntent = new Intent(intentName);
            localIntent.putExtra("name", action);
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        } catch (Exception e) {
            Log.e(logTag, "", e);
        }
    }

    /**
     * This method is used to open the wifi devices screen
     */
    public final void openWifiDevicesActivity() {
        Intent intent = new Intent(context, WifiDevicesActivity.class);
        context.startActivity(intent);
    }

}
