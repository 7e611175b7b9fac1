/*
 * Asks the user to turn Bluetooth on before the app continues. The button calls
 * SoftController.enableSensor, and a receiver for ACTION_STATE_CHANGED runs refreshState again
 * when the adapter reaches STATE_ON. refreshState, which also runs on every resume, opens
 * LoadingScreen and finishes once isDeviceConnected is true. Pressing back asks for confirmation
 * before releasing the controller and finishing.
 */
package com.torvonix.softcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;
import com.torvonix.softcontroller.lib.core.SoftController;

public class BluetoothEnableActivity extends Activity {

    private TextView messageText;
    private Button actionButton;
    SoftController connectionManager = null;

    AlertDialog confirmDialog = null;

    @Override
    protected void onCreate(Bundle predefinedBundle)
    {
        super.onCreate(predefinedBundle);
        // Analytics is initialised here before getInstance is used below and in the exit dialog.
        AnalyticsTracker.init(getApplicationContext());
        this.connectionManager = SoftController.getInstance(getApplicationContext());

        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.bg_secondary_color));
        setContentView(R.layout.bluetooth_enable_layout);

        messageText = (TextView) findViewById(R.id.cystb_messageInfoText);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(R.string.enable_bt_message);

        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered in onCreate and unregistered in onDestroy, so state changes are seen even
        // while the activity is paused.
        registerReceiver(this.stateReceiver, stateFilter);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        actionButton = (Button) findViewById(R.id.cystb_action_button_first);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setBackground(ContextCompat.getDrawable(this, R.drawable.mm_style_button));
        actionButton.setText(R.string.turn_on_bluetooth);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The busy label lasts until refreshState runs again: either the app moves on, or
                // on resume the original label comes back.
                actionButton.setText("TURNING ON...");
                connectionManager.enableSensor();
            }
        });

        // Counts launches that came from the notification.
        if (getIntent().getBooleanExtra("via_notification", false)) {
            AnalyticsTracker.getInstance().sendServerNotificationEvent("Notification clicked");
        }

        // When launched from the launcher but not as the root of its task, this extra copy
        // finishes at once. The receiver is already registered at that point, and onDestroy
        // unregisters it.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        refreshState();

        // Coming back to the screen drops any exit confirmation that was still open.
        if (confirmDialog != null) {
            confirmDialog.cancel();
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity's window goes away.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        super.onDestroy();

        if (stateReceiver != null) {
            unregisterReceiver(this.stateReceiver);
        }
    }

    private void refreshState()
    {
        // Called from onResume and from the receiver; while not connected it only restores the
        // button label.
        if (connectionManager.isDeviceConnected())
        {
            startActivity(new Intent(this, LoadingScreen.class));
            finish();
        } else {
            actionButton.setText(R.string.turn_on_bluetooth);
        }
    }

    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (strAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Only STATE_ON triggers a check; a missing extra reads as ERROR and is ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_ON:
                        refreshState();
                        break;
                }
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        String exitContentMessage = getString(R.string.exit_confirmation_box_content);
        // The dialog is kept in confirmDialog so that onResume and onDestroy can dismiss it.
        confirmDialog = new AlertDialog.Builder(this).setMessage(exitContentMessage)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Confirming releases the controller, reports that the app closed, then
                        // finishes.
                        if (connectionManager != null)
                        {
                            connectionManager.release();
                        }
                        AnalyticsTracker.getInstance().sendAppClosedEvent();
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).create();
        confirmDialog.setCancelable(true);
        confirmDialog.show();
    }
}
