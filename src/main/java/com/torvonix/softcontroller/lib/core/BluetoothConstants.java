/*
 * Holds the standard Bluetooth Serial Port Profile UUID as a public, non-final static string.
 */
package com.torvonix.softcontroller.lib.core;

public final class BluetoothConstants {
    public static String sppUuid = "00001101-0000-1000-8000-00805F9B34FB";
}
