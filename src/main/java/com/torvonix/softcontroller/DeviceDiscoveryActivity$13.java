package com.torvonix.softcontroller;

/**
 * Runnable that asks the device manager to restart (status request) when it is run.
 */
final class DeviceDiscoveryActivity$13 implements Runnable
{
	final DeviceDiscoveryActivity activity;

	DeviceDiscoveryActivity$13(DeviceDiscoveryActivity this$0)
	{
		activity = this$0;
	}

	public final void run()
	{
		this.activity.deviceManager.restartDevice();
	}

}
