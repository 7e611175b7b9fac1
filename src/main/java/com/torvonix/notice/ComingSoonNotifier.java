/*
 * Shows a short "Coming soon" toast over the given activity and returns false whether or not the
 * toast appeared.
 */
package com.torvonix.notice;

import android.app.Activity;
import android.widget.Toast;

public final class ComingSoonNotifier {
    public static ComingSoonNotifier instance;

    private Activity activity;

    public ComingSoonNotifier(Activity activity) {
        this.activity = activity;
    }

    public final boolean showComingSoon() {
        // Any exception from building or showing the toast is discarded.
        try {
            int duration = Toast.LENGTH_SHORT;
            String toastString = "Coming soon";
            Toast toast = Toast.makeText(activity, toastString, duration);
            toast.show();
        } catch (Exception ignored) {
        }
        return false;
    }
}
