/*
 * Keeps one instance that, when first built, registers a receiver for ACTION_SHOW_EPG on the
 * application context. sendIntent() then sends a local broadcast asking the side menu to add an
 * entry whose click intent carries that action. A click reaches the receiver, which sends the
 * guide key only while SoftController reports the device ready. Any call to sendIntent goes
 * through getInstance first, so the receiver is always in place before the entry exists.
 */
package com.softcontroller.x18thparallelsc_epg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.lib.core.SoftController;

/**
 * The programme guide entry of the side menu: sendIntent() adds "EPG" to the menu once the box is
 * ready; choosing it sends the guide key to the box.
 */
public class EPGActivityManager {
    public static final String ACTION_SHOW_EPG = "com.softcontroller.x18thparallelsc_epg.SHOW_EPG";
    private static EPGActivityManager instance;
    private final Context context;

    private EPGActivityManager(Context context) {
        this.context = context;
        // The receiver is never unregistered, so it stays active for as long as the process keeps
        // the singleton.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                SoftController controller = SoftController.getInstance(ctx);
                // When the device is not ready, the click is dropped and nothing is queued for
                // later.
                if (controller.isDeviceReady()) {
                    controller.sendKey(KeyEvent.KEYCODE_GUIDE);
                }
            }
        }, new IntentFilter(ACTION_SHOW_EPG));
    }

    public static synchronized EPGActivityManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton and its receiver do not hold
            // on to the caller's Activity.
            instance = new EPGActivityManager(context.getApplicationContext());
        }
        return instance;
    }

    public void sendIntent() {
        Intent menuItem = new Intent("action-add-side-menu-item");
        menuItem.putExtra("menu-label", context.getString(R.string.epg));
        // The drawable must be a BitmapDrawable, or this cast throws ClassCastException.
        menuItem.putExtra("icon-drawable", ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_epg_menu)).getBitmap());
        // setPackage limits delivery of the click to this app's own receivers.
        menuItem.putExtra("intent-for-menu-click", new Intent(ACTION_SHOW_EPG).setPackage(context.getPackageName()));
        // The flag is false because ACTION_SHOW_EPG is handled by the receiver above, not by an
        // activity.
        menuItem.putExtra("should-start-activity", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(menuItem);
    }
}
