/*
 * Holds a private tag constant, while getTag returns null.
 */
package com.torvonix.softcontroller.lib.core.prefs;

public class Tags {
	private final static String TAG = "com.torvonix.softcontroller.lib.core.a.b";

	public static String getTag() {
		return null;
	}
}
