/*
 * Reads vendor.properties from the app's assets into static flags and numbers that connect() and
 * other callers query through the static getters. Each successful load replaces every setting,
 * while until the first one the field initializers apply. If the asset can't be opened or read,
 * load returns false and leaves the previous values. Boolean keys differ in what counts as on, as
 * noted at each check.
 */
package com.torvonix.softcontroller.lib.bluetooth;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public final class VendorConfig {
    private static Properties properties;
    private static boolean bleSupported = true;
    private static boolean wifiSupported = false;
    private static int vendorId = 0;
    private static boolean voiceSearchSupported = true;
    private static boolean bluetoothClassFilter = false;
    private static int startGameWaitTime = 0;
    private static boolean scanEnabled = false;
    private static int voiceSearchSendDelay = 0;
    private static boolean secureBluetooth = false;

    public static boolean isVoiceSearchSupported() {
        return voiceSearchSupported;
    }

    public static boolean load(Context context) {
        String val;
        try {
            // The asset stream is closed as soon as the properties are read; a missing or
            // unreadable file jumps to the IOException handler before any setting changes.
            try (InputStream fileStream = context.getAssets().open("vendor.properties");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(fileStream))) {
                properties = new Properties();
                properties.load(reader);
            }

            // Bluetooth Low Energy Support Check
            val = (String) properties.get("ble_supported");
            // Only the exact lowercase string "true" turns this on; "True" or a missing key turns
            // it off. The same rule applies to Wi-Fi, voice search and the class filter.
            if (val == null || !val.equals("true")) {
                bleSupported = false;
            } else {
                bleSupported = true;
            }

            // Wifi Support Check
            val = (String) properties.get("wifi_supported");
            if (val == null || !val.equals("true")) {
                wifiSupported = false;
            } else {
                wifiSupported = true;
            }

            // Vendor Id
            val = (String) properties.get("vendor_id");
            try {
                // Integer.parseInt(null) throws NumberFormatException, so a missing or non-numeric
                // id both become -1.
                vendorId = Integer.parseInt(val);
            } catch (Exception e2) {
                vendorId = -1;
            }

            // Voice Search Support Check
            val = (String) properties.get("voice_search_supported");
            if (val == null || !val.equals("true")) {
                voiceSearchSupported = false;
            } else {
                voiceSearchSupported = true;
            }

            // Bluetooth Class Filter
            val = (String) properties.get("bt_class_filter");
            if (val == null || !val.equals("true")) {
                bluetoothClassFilter = false;
            } else {
                bluetoothClassFilter = true;
            }

            // Start game wait time
            val = (String) properties.get("start_game_wait_time");
            try {
                // A missing or non-numeric value gives 5000.
                startGameWaitTime = Integer.parseInt(val);
            } catch (Exception e3) {
                startGameWaitTime = 5000;
            }

            // Scan enabled flag
            val = (String) properties.get("enable-scan");
            // This key is on only for "yes" in any case, unlike the "true" keys above.
            if (val == null || !val.equalsIgnoreCase("yes")) {
                scanEnabled = false;
            } else {
                scanEnabled = true;
            }

            // Voice Search Send Time Delay
            val = (String) properties.get("voice_search_send_delay");
            try {
                // Falls back to 10000 when missing or non-numeric.
                voiceSearchSendDelay = Integer.parseInt(val);
            } catch (Exception e4) {
                voiceSearchSendDelay = 10000;
            }

            // Secure Bluetooth Connection Check
            val = (String) properties.get("secure_bluetooth_connection");

            // Inverted rule: the connection is secure unless the key is missing or equals "no" in
            // any case, so a value of "false" still turns it on.
            if (val == null || val.equalsIgnoreCase("no")) {
                secureBluetooth = false;
            }
            else {
                secureBluetooth = true;
            }

            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached only after an IOException; earlier settings, or the field initializers, stay in
        // force.
        return false;
    }

    public static boolean isBleSupported() {
        return bleSupported;
    }

    public static int getVendorId() {
        return vendorId;
    }

    public static boolean isWifiSupported() {
        return wifiSupported;
    }

    public static boolean isBluetoothClassFilterEnabled() {
        return bluetoothClassFilter;
    }

    public static int getStartGameWaitTime() {
        return startGameWaitTime;
    }

    public static boolean isScanEnabled() {
        return scanEnabled;
    }

    public static boolean isSecureBluetoothConnection() {
        return secureBluetooth;
    }
}
