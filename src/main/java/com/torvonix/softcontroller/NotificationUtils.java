/*
 * Fetches server notifications and shows those still valid as system notifications. init checks
 * connectivity, reads the server host and client id from manifest meta-data, builds the count and
 * new-notifications URLs, and posts a count request. When online it also starts an upgrade check
 * and sets "notification_check_pending" to false; when offline it sets that flag to true. Both
 * requests go through postRequest, and every response returns to responseCallback, which routes by
 * URL. A count above the stored one triggers the second request, and its records become
 * notifications. init must run first, since it sets the static context, client id, URLs and
 * lastCounter that these steps share.
 */
package com.torvonix.softcontroller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.utility.downloadlib.DownloadManager;
import com.torvonix.utility.downloadlib.MethodType;
import com.torvonix.utility.downloadlib.RequestWrapper;
import com.torvonix.utility.downloadlib.ResponseCallback;
import com.torvonix.utility.downloadlib.ResponseWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationUtils {
    private static String newNotificationsUrl;
    private static String notificationCountUrl;
    /**
     * A format pattern until init succeeds. init replaces it with the formatted URL, so a later
     * init formats a string with no placeholder and keeps the first host.
     */
    private static String baseUrl = "https://%s/services/box/2.0/";
    private static String clientId;
    private static String upgradeServerName;
    private static Context appContext;
    private static SharedPreferences prefs;
    /**
     * Loaded from "oldCounter" in init and not changed by the response handler, which writes only
     * the preference, so comparisons use the value read at init.
     */
    private static int lastCounter = 0;

    public static void init(Context context) {
        appContext = context;
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network yields null, which counts as offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (isConnected) {
            try {
                ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                // A missing meta-data bundle or key throws here. The outer catch logs it, and init
                // still runs the upgrade check and clears the pending flag.
                upgradeServerName = ai.metaData.get("upgradeServerName").toString().trim();
                clientId = ai.metaData.get("vendorId").toString().trim();
                SharedPreferences shared = appContext.getSharedPreferences("notifications-pref.xml", Context.MODE_PRIVATE);
                lastCounter = shared.getInt("oldCounter", 0);
                // Both values must be non-empty before any URL is built or any request is sent.
                boolean isValid = !TextUtils.isEmpty(upgradeServerName) && !TextUtils.isEmpty(clientId);
                if (isValid) {
                    baseUrl = String.format(baseUrl, upgradeServerName);
                    StringBuilder sb = new StringBuilder();
                    sb.append(baseUrl).append("get_sc_notification_count");
                    notificationCountUrl = sb.toString();
                    sb = new StringBuilder();
                    Log.e("NotificationUtils", "getNotificationCountUrl::" + notificationCountUrl);
                    sb.append(baseUrl).append("get_new_sc_notifications");
                    newNotificationsUrl = sb.toString();
                    Log.e("NotificationUtils", "getNewNotificationsUrl::" + newNotificationsUrl);
                }
                if (isValid) {
                    try {
                        JSONObject payload = new JSONObject();
                        if (clientId != null) {
                            payload.put("cid", clientId);
                        }

                        postRequest(notificationCountUrl, payload);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                Log.e("NotificationUtils", "initiateNotification: ", e);
            }

            UpgradeHelper.checkForUpgrade(context);

            //clearing pending notification pref
            prefs = context.getSharedPreferences("notification_prefs.xml", Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean("notification_check_pending", false)
                    .commit();
        } else {
            prefs = context.getSharedPreferences("notification_prefs.xml", Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean("notification_check_pending", true)
                    .commit();
        }
    }

    /**
     * notificationKey and notificationId are both read from user_notification_id_pk.
     */
    static final class NotificationItem {
        int notificationKey;
        int notificationId;
        String description;
        int action;
        String actionParams;
        String startTime;
        String endTime;
    }

    private static ResponseCallback responseCallback = new ResponseCallback() {
        @Override
        public void onResponse(ResponseWrapper responseData) {
            try {
                Log.e("NotificationUtils", "responseData::" + responseData.getResponse());
                if (responseData.isSuccess()
                        && !TextUtils.isEmpty(responseData.getResponse())) {
                    // Both requests share this one callback, so the URL decides how the body is
                    // parsed.
                    if (responseData.getUrl().contains("get_sc_notification_count")) {
                        String response = responseData.getResponse();
                        Log.e("NotificationUtils", "responseData::" + response);
                        int latestCounter = 0;
                        if (response != null) {
                            JSONObject jsonResponse = new JSONObject(response);
                            // Takes the highest out_mod_counter among the first three records that
                            // are there; for example, 5, 9 and 7 give 9, and one record gives its own.
                            if (jsonResponse.getJSONObject("data").getInt("recordsCount") > 0) {
                                JSONArray records = jsonResponse.getJSONObject("data").getJSONArray("records");
                                for (int i = 0; i < Math.min(3, records.length()); i++) {
                                    latestCounter = Math.max(latestCounter,
                                            Integer.parseInt(records.getJSONObject(i).getString("out_mod_counter")));
                                }
                            }
                        }
                        //saving the value for last counter
                        SharedPreferences shared = appContext.getSharedPreferences("notifications-pref.xml", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = shared.edit();
                        // A zero result, as with no records, leaves the stored counter untouched.
                        if (latestCounter != 0) {
                            edit.putInt("oldCounter", latestCounter);
                            edit.commit();
                        }

                        // With stored 7 and latest 9, the request carries oldCounter 7 and
                        // newCounter 9; a latest value of 7 or lower sends nothing.
                        if (latestCounter > lastCounter) {
                            JSONObject payload = new JSONObject();
                            if (clientId != null) {
                                payload.put("cid", clientId);
                            }
                            payload.put("oldCounter", lastCounter);
                            payload.put("newCounter", latestCounter);
                            Log.e("NotificationUtils", "About to call newNotifications url ::");
                            postRequest(newNotificationsUrl, payload);
                        }
                    } else if (responseData.getUrl().contains("get_new_sc_notifications")) {
                        JSONObject jsonResponse = new JSONObject(responseData.getResponse());
                        int recordsCount = jsonResponse.getJSONObject("data").getInt("recordsCount");
                        // Loops to recordsCount rather than the array length. A count larger than
                        // the array throws JSONException, which the outer catch logs; the
                        // remaining records are skipped, and notifications already shown stay.
                        for (int i = 0; i < recordsCount; i++) {
                            JSONObject jsonObject = jsonResponse.getJSONObject("data").getJSONArray("records")
                                    .getJSONObject(i);
                            NotificationItem item = new NotificationItem();
                            item.notificationId = jsonObject.getInt("user_notification_id_pk");
                            item.description = jsonObject.getString("description");
                            item.action = jsonObject.getInt("action");
                            item.actionParams = jsonObject.getString("action_params");
                            item.startTime = jsonObject.getString("start_time");
                            item.endTime = jsonObject.getString("end_time");
                            item.notificationKey = jsonObject.getInt("user_notification_id_pk");

                            String appName = appContext.getString(R.string.app_name);
                            long currentTime = System.currentTimeMillis();
                            // Only a ParseException is caught per record, so a malformed end_time
                            // skips just that record; other failures reach the outer catch and end
                            // the loop.
                            try {
                                String endTime = item.endTime;
                                // The end time is read in the device's default time zone, and only
                                // end_time is compared, so a record is shown when its end lies in
                                // the future.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                Date date = sdf.parse(endTime);
                                long convertedTime = date.getTime();
                                if (convertedTime > currentTime) {
                                    Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                                    Notification.Builder builder = new Notification.Builder(appContext);
                                    Intent notifyIntent = new Intent();
                                    notifyIntent.setAction("com.torvonix.softcontroller.intent.action.NotificationClick");
                                    // From API 26 an implicit broadcast reaches no manifest receiver.
                                    notifyIntent.setPackage(appContext.getPackageName());

                                    // Request code 0 with FLAG_UPDATE_CURRENT makes every
                                    // notification share the same PendingIntent, which sends the
                                    // NotificationClick broadcast with no extras.
                                    PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(appContext,
                                            0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    // The accent color is set only on API level 24 exactly.
                                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {

                                        builder.setColor(Color.parseColor("#e20613"));
                                    }
                                    // The second setDefaults call replaces the first, so the
                                    // notification uses default sound and lights.
                                    builder.setDefaults(Notification.DEFAULT_ALL)
                                            .setWhen(System.currentTimeMillis())
                                            .setAutoCancel(true)
                                            .setContentTitle(appName)
                                            .setSmallIcon(R.drawable.notification_app_icon)
                                            .setContentText(item.description)
                                            .setPriority(Notification.PRIORITY_MAX)
                                            .setStyle(bigTextStyle.bigText(item.description))
                                            .setContentIntent(notifyPendingIntent)
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                                    NotificationManager m = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                                    // The record id is the notification id, so a repeated record
                                    // replaces its earlier notification instead of adding another.
                                    m.notify(item.notificationKey, builder.build());
                                } else {
                                    Log.e("NotificationUtils", "time is expired ::");
                                }
                            } catch (ParseException e) {
                                Log.e("NotificationUtils", "Error in date format in either startTime or endTime in Notification message from server");
                            }
                        }

                    }
                } else {
                    // A failed or empty response ends handling with nothing shown and no retry.
                    StringBuilder sb = new StringBuilder();
                    sb.append("onResponse: ErrorCode : ").append(responseData.getCode());
                }
            } catch (JSONException e) {
                Log.e("NotificationUtils", "onResponse: ", e);
            } catch (Exception e) {
                Log.e("NotificationUtils", "onResponse: ", e);
            }
        }
    };

    /**
     * Registers responseCallback under the caller name "NotificationUtils" and queues a POST whose
     * body is the JSON text. Needs appContext from init; failures to queue are logged and dropped.
     */
    private static void postRequest(String url, JSONObject json) {
        try {
            Log.e("NotificationUtils", "uri::" + url);
            Log.e("NotificationUtils", "postDataParams::" + json.toString());
            DownloadManager downloadManager = DownloadManager.createInstance(appContext);
            String caller = "NotificationUtils";
            downloadManager.setCallback(caller, responseCallback);
            RequestWrapper requestWrapper = new RequestWrapper(url, MethodType.POST_OTHERS);
            requestWrapper.setPostJsonData(json.toString());
            downloadManager.addRequest(requestWrapper);
        } catch (Exception e) {
            Log.e("NotificationUtils", "makeRequest: ", e);
        }
    }
}
