/*
 * Gives static access to the app's private "shared_pref" preferences. getInstance(Context) must be
 * called before either getter, because it is what sets the static store they read.
 */
package com.torvonix.softcontroller.lib.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefs {
	private static SharedPreferences prefs;
	private static SharedPrefs instance;

	public static SharedPrefs getInstance(Context ctx) {
		if (instance == null) {
			instance = new SharedPrefs();
		}

		// The store is reloaded from the passed context on each getInstance call.
		prefs = ctx.getSharedPreferences("shared_pref", Context.MODE_PRIVATE);

		return instance;
	}

	public static String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public static boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

}
