/*
 * Entry screen for sharing to a TV. It shows the state of the DlnaManager singleton and hands off
 * to StorageChooserActivity once a connection exists. The activity shares the manager's ready flag
 * with its listener: onCreate and onResume set it, and onStop and onDestroy clear it, so
 * connection callbacks only navigate while the screen is active. The listener is registered in
 * onResume and removed when the activity finishes or is destroyed. Status codes from the manager
 * become on-screen messages plus local failure broadcasts.
 */
package com.torvonix.mediacast.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvonix.c.AppResources;
import com.torvonix.mediacast.dlna.DlnaManager;

public class DlnaHomeActivity extends Activity {

    private ImageView shareIcon,backButton;
    private TextView statusLabel;
    private Button actionButton;
    /**
     * Shared singleton whose public fields (enabled, connected, busy, ready, settings) are read
     * and written directly by this screen.
     */
    private DlnaManager dlnaManager;
    private final String screenTag = "DlnaHomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(AppResources.color.bg_secondary_color));
        dlnaManager = DlnaManager.getInstance(this);
        // The ready flag is set before the exit check, so it is briefly true even when the
        // activity finishes at once. onDestroy clears it again.
        dlnaManager.ready = true;
        // With the exit extra the activity closes before setContentView. The return stops the
        // findViewById calls below from running against a missing layout.
        if (getIntent().getBooleanExtra("exit",false)) {
            finish();
            return;
        }
        setContentView(AppResources.layout.dlna_home);
        shareIcon = findViewById(AppResources.id.shareonTvIcon);
        backButton = findViewById(AppResources.id.cystb_backButton);
        statusLabel = findViewById(AppResources.id.connectedStatusLabelText);
        shareIcon.setImageResource(AppResources.drawable.share_on_tv);
        actionButton = findViewById(AppResources.id.cystb_action_button_first);
        // The enabled flag picks between the initializing text with the Wi-Fi button hidden, and
        // the Wi-Fi prompt with the button shown.
        if (dlnaManager.enabled) {
            statusLabel.setText("Initializing Share on TV...");
            actionButton.setVisibility(View.INVISIBLE);
        } else {
            statusLabel.setText("Please connect to a Wi-Fi \n network and try again");
            actionButton.setVisibility(View.VISIBLE);
        }
        // When the manager is already connected, the screen forwards straight to the chooser. The
        // click listeners are never attached in that case.
        if (dlnaManager.connected) {
            startActivity(new Intent(this, StorageChooserActivity.class));
            if (isFinishing()) {
                return;
            }
            finish();
        } else {
            backButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    if (!DlnaHomeActivity.this.isFinishing()) {
                        DlnaHomeActivity.this.finish();
                    }
                }
            });
            actionButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    try {
                        // startActivity throws when no activity handles the settings action. The
                        // catch keeps the click from crashing the screen.
                        DlnaHomeActivity.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Manager callbacks can arrive off the main thread, so every view change below is posted
     * through runOnUiThread.
     */
    private DlnaManager.StateListener listener = new DlnaManager.StateListener() {
        public final void onStatusChanged(int connectionState) {

            // Code 1 shows the same-network prompt with the button visible and broadcasts
            // DEVICE_NOT_REACHABLE. Code 2 shows the retry text with the button hidden and
            // broadcasts DEVICE_COULD_NOT_CONNECT. Any other code is ignored.
            switch (connectionState) {
                case 1:
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            statusLabel.setText(" Please connect to the same\n network and try again");
                            actionButton.setVisibility(View.VISIBLE);
                            DlnaManager.getInstance(getApplicationContext()).sendLocalBroadcast("intent_failure_action", "SHARE_ON_TV|Initialisation|DEVICE_NOT_REACHABLE");
                        }
                    });
                    break;
                case 2:
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            statusLabel.setText("Could not initialise, please retry...");
                            actionButton.setVisibility(View.INVISIBLE);
                            DlnaManager.getInstance(getApplicationContext()).sendLocalBroadcast("intent_failure_action", "SHARE_ON_TV|Initialisation|DEVICE_COULD_NOT_CONNECT");
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        public final void onConnectionChanged(final boolean connected) {

            runOnUiThread(new Runnable() {
                public final void run() {
                    new StringBuilder("onConnectedState : ").append(connected).append(" isActive : ").append(dlnaManager.ready);
                    // The ready flag is false after onStop, so a connection reported while the
                    // screen is stopped does not launch the chooser. onResume covers that case by
                    // checking connected itself.
                    if (!dlnaManager.ready) {
                        return;
                    }
                    // A disconnect report changes nothing here; the current message stays on
                    // screen.
                    if (connected) {
                        Intent intent = new Intent(DlnaHomeActivity.this, StorageChooserActivity.class);
                        DlnaHomeActivity.this.startActivity(intent);
                        if (!DlnaHomeActivity.this.isFinishing()) {
                            DlnaHomeActivity.this.finish();
                        }
                    }
                }
            });
        }

        public final void onAvailabilityChanged(boolean available) {

            // This mirrors the enabled branch in onCreate, so availability updates show the same
            // two texts.
            if (available) {
                runOnUiThread(new Runnable() {
                    public final void run() {
                        statusLabel.setText("Initializing Share on TV...");
                        actionButton.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public final void run() {
                        statusLabel.setText("Please connect to a Wi-Fi \n network and try again");
                        actionButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    @Override
    protected void onStart() {

        super.onStart();
        // The screen-display broadcast is sent every time the activity becomes visible, including
        // returns from the background.
        DlnaManager.getInstance(getApplicationContext()).sendLocalBroadcast("intent_screen_display", "DlnaHomeActivity");
    }

    @Override
    protected void onStop() {

        super.onStop();
        // A merely stopped activity keeps its listener registered, but the cleared ready flag
        // makes onConnectionChanged ignore events until onResume sets it again.
        dlnaManager.ready = false;
        if (this.isFinishing()) {
            dlnaManager.removeListener(listener);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        dlnaManager.ready = false;
        // Listener removal is repeated here to cover the path where onStop ran while the activity
        // was not yet finishing.
        dlnaManager.removeListener(listener);
    }

    @Override
    protected void onResume() {

        super.onResume();
        dlnaManager.addListener(listener);
        dlnaManager.ready = true;
        // On KitKat and later, immersive-sticky mode hides the navigation bar until the user
        // swipes. Older versions reset to default system UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
        if (!dlnaManager.connected) {
            // settings.requestPairing() is called only when settings exists and the manager is not busy.
            if (dlnaManager.settings != null && !dlnaManager.busy && !dlnaManager.connected) {
                dlnaManager.settings.requestPairing();
            }
            // The activity stays on this screen and waits for onConnectionChanged to report a
            // connection.
            return;
        }
        Intent intent = new Intent(this, StorageChooserActivity.class);
        // These flags let an existing StorageChooserActivity be reused or brought forward instead
        // of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        if (isFinishing()) {
            return;
        }
        finish();
    }
}
