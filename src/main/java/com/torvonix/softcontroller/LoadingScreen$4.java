package com.torvonix.softcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.torvonix.softcontroller.status.PrefKey;

/**
 * Update button handler. The URL falls back to an empty string when absent, and any failure to
 * open it is only printed.
 */
final class LoadingScreen$4
        implements DialogInterface.OnClickListener
    {
        final LoadingScreen loadingScreen;
        final AlertDialog dialog;

        LoadingScreen$4(LoadingScreen loadingScreen, AlertDialog dialog)
        {
            this.loadingScreen = loadingScreen;
            this.dialog = dialog;
        }

        public final void onClick(DialogInterface dialog, int which)
        {
            this.loadingScreen.getPackageName();
            try
            {
                SharedPreferences sharedPreferences = this.loadingScreen.getSharedPreferences("sc_pref", 0);
                String playstoreUrl = sharedPreferences.getString(PrefKey.APP_PLAYSTORE_URL.key, "");
                this.loadingScreen.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(playstoreUrl)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Dismisses and finishes even if the store could not be opened, so the app never
            // continues past a required update.
            this.dialog.dismiss();
            this.loadingScreen.finish();
        }
    }
