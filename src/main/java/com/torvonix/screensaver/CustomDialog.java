/*
 * A title-less progress dialog whose Cancel button stops an upload in progress. Cancel marks the
 * dialog cancelled, sets the shared DataChannel's stopped flag so its waits and connect give up,
 * closes the channel's streams and dismisses the dialog.
 */
package com.torvonix.screensaver;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public final class CustomDialog extends Dialog implements View.OnClickListener {
  Context context;
  private Button cancelButton;
  TextView statusText;
  boolean cancelled = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(AppResources.layout.layout_custom_dialog);
    cancelButton = (Button) findViewById(AppResources.id.btnCancel);
    // statusText stays null until onCreate runs, so StatusUpdate must not run before the dialog is
    // shown.
    statusText = (TextView) findViewById(AppResources.id.txtStatus);
    cancelButton.setOnClickListener(this);
  }

  public CustomDialog(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public void onClick(View v) {
    cancelled = true;
    DataChannel dataChannel = DataChannel.getInstance();
    dataChannel.stopped = true;
    dataChannel.stopSend();
    dismiss();
  }
}
