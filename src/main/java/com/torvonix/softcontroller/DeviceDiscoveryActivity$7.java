package com.torvonix.softcontroller;

import android.content.DialogInterface;

final class DeviceDiscoveryActivity$7 implements DialogInterface.OnClickListener
{
	final DeviceDiscoveryActivity activity;

	DeviceDiscoveryActivity$7(DeviceDiscoveryActivity this$0)
	{
		activity = this$0;
	}

	/**
	 * The dialog is dismissed before the scan stops, and the which argument is ignored.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		activity.stopScan();
	}

}
