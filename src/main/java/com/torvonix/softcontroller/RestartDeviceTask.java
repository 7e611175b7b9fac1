package com.torvonix.softcontroller;

/**
 * Runnable that asks the device manager to restart (status request) when it is run.
 */
final class RestartDeviceTask implements Runnable
{
	final DeviceDiscoveryActivity activity;

	RestartDeviceTask(DeviceDiscoveryActivity activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		this.activity.deviceManager.restartDevice();
	}

}
