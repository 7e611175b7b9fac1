/*
 * Dialog button handler that dismisses the dialog and then stops the activity's device scan.
 */
package com.torvonix.softcontroller;

import android.content.DialogInterface;

final class StopScanClickListener implements DialogInterface.OnClickListener
{
	final DeviceDiscoveryActivity activity;

	StopScanClickListener(DeviceDiscoveryActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		activity.stopScan();
	}

}
