package com.torvonix.softcontroller;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * OK handler of the developer-option warning. It opens developer settings and finishes, so the
 * user relaunches after turning the option off.
 */
final class LoadingScreen$1
        implements DialogInterface.OnClickListener
    {
        final LoadingScreen loadingScreen;

        LoadingScreen$1(LoadingScreen loadingScreen)
        {
            this.loadingScreen = loadingScreen;
        }

        public final void onClick(DialogInterface dialog, int which)
        {
            Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
            intent.setFlags(1073741824);
            this.loadingScreen.startActivity(intent);
            dialog.dismiss();
            this.loadingScreen.finish();
        }
    }
