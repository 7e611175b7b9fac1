/*
 * Reads the "vendor.properties" asset into static fields that the getters return. load2 parses the
 * file with java.util.Properties, turns flag keys into booleans, the delay key into an int and
 * version keys into strings, and returns whether the file was read. Until load2 succeeds, the
 * getters return the field defaults of false, 0 or null, and getAppVersion returns null.
 */
package com.torvonix.softcontroller;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public final class VendorProperties {

    /**
     * Kept after loading so getAppVersion can look up its key on demand.
     */
    private static Properties properties;
    private static boolean voiceSendEnabled;
    private static boolean voiceNoDelaySupported;
    private static boolean dlnaSupported;
    private static int voiceSearchDelay;
    private static boolean airtelAppsSupported;
    private static boolean stopDmrOnAppSwitch;
    private static boolean sendBackBeforeCasting;
    private static boolean voiceStreamSupported;
    private static boolean optionalFlag;
    private static String shareOnTvMinVersion;
    private static String wifiTransferMinVersion;
    private static String easyPairMinVersion;
    private static String vendorId;

    /**
     * If opening the asset fails, every field keeps the value from an earlier successful load. A
     * failure while parsing leaves properties replaced by a new table that may be only partly
     * filled.
     */
    public static boolean load2(Context context) {
        boolean ret = false;

        InputStreamReader ins = null;
        BufferedReader br = null;
        try {
            ins = new InputStreamReader(context.getAssets().open("vendor.properties"));

            br = new BufferedReader(ins);

            properties = new Properties();
            properties.load(br);

            String voiceSend = (String) properties.get("voice_send_go");
            // A flag is true only for the exact, case-sensitive value "true"; a missing key,
            // "TRUE" or "yes" all give false.
            if (voiceSend != null && voiceSend.equals("true")) {
                voiceSendEnabled = true;
            } else {
                voiceSendEnabled = false;
            }


            String noDelayVoiceSend = (String) properties.get("setting_voice_no_delay_support");
            if (noDelayVoiceSend != null && noDelayVoiceSend.equals("true")) {
                voiceNoDelaySupported = true;
            } else {
                voiceNoDelaySupported = false;
            }

            String dlnaSupportStr = (String) properties.get("dlna_supported");
            if (dlnaSupportStr != null && dlnaSupportStr.equals("true")) {
                dlnaSupported = true;
            } else {
                dlnaSupported = false;
            }

            String voiceSearchDelay = (String) properties.get("voice_search_send_delay");
            // A missing or non-numeric value falls back to 10000; for example "2500" gives 2500
            // and "abc" gives 10000.
            try {
                VendorProperties.voiceSearchDelay = Integer.parseInt(voiceSearchDelay);
            } catch (Exception e) {
                VendorProperties.voiceSearchDelay = 10000;
            }

            String airtelApps = (String) properties.get("airtel_apps_suppported");
            if (airtelApps != null && airtelApps.equals("true")) {
                airtelAppsSupported = true;
            } else {
                airtelAppsSupported = false;
            }

            // Version values are stored as raw strings, or null when the key is absent.
            try {
                shareOnTvMinVersion = properties.getProperty("shareontv_min_version");
            } catch (Exception e) {

            }

            try {
                wifiTransferMinVersion = properties.getProperty("wifi_settings_transfer_min_version");
            } catch (Exception e) {

            }

            try {
                easyPairMinVersion = properties.getProperty("easy_pair_min_version");
            } catch (Exception e) {

            }
            try {
                String stopDmrOnAppSwitchStr = properties.getProperty("stop_dmr_while_app_switch");
                // Same exact "true" rule as the flags above; TextUtils.isEmpty also covers a
                // missing key.
                if (!TextUtils.isEmpty(stopDmrOnAppSwitchStr) && stopDmrOnAppSwitchStr.equals("true")) {
                    stopDmrOnAppSwitch = true;
                } else {
                    stopDmrOnAppSwitch = false;
                }
            } catch (Exception e) {

            }
            try {
                String sendBackBeforeCastingStr = properties.getProperty("send_back_before_casting");
                if (!TextUtils.isEmpty(sendBackBeforeCastingStr) && sendBackBeforeCastingStr.equals("true")) {
                    sendBackBeforeCasting = true;
                } else {
                    sendBackBeforeCasting = false;
                }
            } catch (Exception e) {

            }
            try {
                String voiceStreamSupportedStr = properties.getProperty("voice_stream_supported");
                if (!TextUtils.isEmpty(voiceStreamSupportedStr) && voiceStreamSupportedStr.equals("true")) {
                    voiceStreamSupported = true;
                } else {
                    voiceStreamSupported = false;
                }
            } catch (Exception e) {

            }
            try {
                vendorId = properties.getProperty("vendor_id");
            } catch (Exception e) {

            }


            // Reached only when opening and parsing raised no IOException. The later keys are each
            // wrapped in their own catch, so a problem with one of them does not change the
            // result.
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            // Closing br also closes ins. Exceptions from closing are ignored and do not change
            // the result.
            try {
                if (br != null) {
                    br.close();
                }

                if (ins != null) {
                    ins.close();
                }
            } catch (Exception ignor) {

            }
        }

        return ret;
    }


    /**
     * Returns null when the key is absent, or when load2 has not set properties, because the
     * lookup then throws and is caught.
     */
    public static String getAppVersion() {
        try {
            return (String) properties.get("app_version");
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * 0 until load2 runs; afterwards the parsed value or 10000.
     */
    public static int getVoiceSearchDelay() {
        return voiceSearchDelay;
    }

    public static boolean isVoiceNoDelaySupported() {
        return voiceNoDelaySupported;
    }

    public static String getShareOnTvMinVersion() {
        return shareOnTvMinVersion;
    }

    public static String getWifiTransferMinVersion() {
        return wifiTransferMinVersion;
    }

    public static boolean isVoiceStreamSupported() {
        return voiceStreamSupported;
    }

    public static boolean isOptionalFlag() {
        return optionalFlag;
    }

    public static String getVendorId() {
        return vendorId;
    }
}
