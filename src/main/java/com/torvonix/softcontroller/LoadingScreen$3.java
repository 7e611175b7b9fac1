package com.torvonix.softcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Records that the device asked for pairing, and openMainActivity hands the flag to MainActivity.
 */
final class LoadingScreen$3 extends BroadcastReceiver
{
	final LoadingScreen screen;

	LoadingScreen$3(LoadingScreen loadingScreen)
	{
		screen = loadingScreen;
	}

	public final void onReceive(Context paramContext, Intent paramIntent)
	{
		if (paramIntent.getAction().equals("INTENT_ACTION_PAIRING_REQUIRED"))
		{
			screen.pairingRequired = true;
		}
	}
}
