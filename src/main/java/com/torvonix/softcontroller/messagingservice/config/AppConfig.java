/*
 * Holds static app configuration: a stored Context, plus small lookups for listed packages,
 * restricted vendors, status validity and image names.
 */
package com.torvonix.softcontroller.messagingservice.config;

import android.content.Context;

import java.util.Arrays;

public final class AppConfig {

    /**
     * Null until setContext is called; getContext returns whatever was last stored.
     */
    static Context appContext;

    private static String[] shareOnTvPackages = {"com.torvonix.shareontv"};
    // The box app whose screen takes the phone's microphone as voice input (see OttFragment.onAppSelected).
    public static String streamVoiceApp = "com.hungama.movies.tv";

    // Vendors whose boxes ignore a favourite tap while the current app reports capability bit 2.
    private static int[] restrictedVendors = {};

    /**
     * Scans restrictedVendors in order; while that array is empty, it returns false for every
     * vendor.
     */
    public static boolean isRestrictedVendor(int vendorNo) {
        for (int vendor : restrictedVendors) {
            if (vendor == vendorNo) {
                return true;
            }
        }
        return false;
    }

    public static Context getContext() {
        return appContext;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Only status 1500 is invalid; every other value, including negatives, counts as valid.
     */
    public static boolean isValidStatus(int status) {
        switch (status) {
            case 1500:
                return false;
            default:
                return true;
        }
    }

    /**
     * Requires an exact, case-sensitive match against shareOnTvPackages.
     */
    public static boolean isListedPackage(String packageName) {
        if (Arrays.asList(shareOnTvPackages).contains(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * "1501" maps to "img_2_5" and any other id to "img_1_5"; a null typeId throws
     * NullPointerException.
     */
    public static String getImageName(String typeId) {
        if (typeId.equals("1501"))  {
            return "img_2_5";
        } else {
            return "img_1_5";
        }
    }
}
