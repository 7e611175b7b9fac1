/*
 * Runs on the UI thread when buildLayout finds a pending verify action and a ready update. If the
 * download dialog is not on screen, it shows a short toast and starts an update check, unless a
 * download is already running.
 */
package com.torvonix.softcontroller.lib.core.layout;

import android.widget.Toast;

import com.torvonix.softcontroller.lib.R;
import com.torvonix.softcontroller.lib.core.DynamicAssetManager;

final class DownloadNotifyTask implements Runnable {

    final GenericScreenLayout owner;

    DownloadNotifyTask(GenericScreenLayout genericScreenLayout) {
        this.owner = genericScreenLayout;
    }
    @Override
    public void run() {
        // The branch is empty on purpose: while the dialog is showing, neither the toast nor the
        // check happens.
        if (owner.downloadDialog != null && owner.downloadDialog.isShowing()) ;
        else {
            Toast.makeText(owner.activity, R.string.msg_download_notify,
                    Toast.LENGTH_SHORT).show();
            // The check is handed the downloaded version the asset manager has stored for this
            // activity.
            if (!DynamicAssetManager.isDownloadInProgress())
                DynamicAssetManager.checkForUpdate(owner.activity,
                        DynamicAssetManager.getDownloadedVersion(owner.activity));
        }
    }
}
