/*
 * Holds a process-wide instance that downloads the apps JSON when the server's revision is newer
 * than the stored one, and announces the apps screen through local broadcasts. downloadIfNewer
 * compares the revisions, builds a POST request and hands it to DownloadManager with the shared
 * static callback. On a successful response of request type 5, the callback stores the new
 * revision and re-sends the side-menu broadcast. It then clears Glide's disk cache on a background
 * task and afterwards preloads every icon URL listed in the file. The callback reads its context
 * from the instance, so getInstance must have run before a response arrives.
 */
package com.torvonix.third_party_apps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.torvonix.utility.downloadlib.DownloadManager;
import com.torvonix.utility.downloadlib.MethodType;
import com.torvonix.utility.downloadlib.RequestType;
import com.torvonix.utility.downloadlib.RequestWrapper;
import com.torvonix.utility.downloadlib.ResponseCallback;
import com.torvonix.utility.downloadlib.ResponseWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages of Third Party Apps.
 *
 * 1) Download Third Party Apps if latest version available.
 * 2) Add Side Menu Item to the side menu.
 *
 */

public final class ThirdPartyAppsManager {

    private final Context context;
    /**
     * The instance is built from the first context given to getInstance, and the instance's
     * context does not change after that.
     */
    private static ThirdPartyAppsManager instance;
    private static ResponseCallback responseCallback = new ResponseCallback() {
        @Override
        public void onResponse(ResponseWrapper responseWrapper) {
            // Only responses of request type 5, the file type set in downloadIfNewer, are handled;
            // anything else delivered to this callback is ignored.
            if(responseWrapper.getRequestType() != 5) {
                return;
            }

            if(responseWrapper.isSuccess()) {
                try {
                    final Context context = instance.context;

                    SharedPreferences mPreferences = context.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPreferences.edit();
                    // downloadIfNewer compares the server revision against this stored value, so
                    // once a revision is saved the same revision is not downloaded again.
                    editor.putInt("third_party_apps_revision_no_temp",responseWrapper.getRevisioNo());
                    // commit writes synchronously, so the revision is saved before the menu and
                    // cache steps run.
                    editor.commit();
                    addSideMenuItem(context);
                    try {
                        // The cache task runs on a background thread, and the icons are loaded
                        // only after it has finished.
                        new ClearCacheTask() {
                            @Override
                            protected void onPostExecute(String result) {
                                try {
                                    InputStream is = new FileInputStream(new File(context.getFilesDir().getAbsolutePath()+"/third_party_apps.json"));
                                    byte[] buffer;
                                    try {
                                        int size = is.available();
                                        buffer = new byte[size];
                                        is.read(buffer);
                                    } finally {
                                        is.close();
                                    }
                                    String json =  new String(buffer,"UTF-8");
                                    JSONObject jsonObject = new JSONObject(json);
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    for(int i=0; i<jsonArray.length(); i++) {
                                        JSONObject item = jsonArray.getJSONObject(i);
                                        // preload fetches the image into Glide's caches without a
                                        // target view, ready for later binds in AppsAdapter.
                                        Glide.with(context).load(item.getString("icon_url")).preload();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.execute(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    private ThirdPartyAppsManager(Context context) {
        this.context = context;
    }

    public static ThirdPartyAppsManager getInstance(Context context) {
        try {
            // The instance is created only once; later calls return it with its first context.
            if(instance == null) {
                instance = new ThirdPartyAppsManager(context);
            }

            String path = context.getFilesDir().getAbsolutePath()+"/third_party_apps.json";

            File file = new File(path);
            // Every call re-sends the side-menu broadcast while the file exists, including the
            // calls from AppsActivity.onStart and from button clicks. Receivers therefore get
            // repeated add requests.
            if(file.exists()) {
                addSideMenuItem(context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return instance;
    }

    /**
     * The vendor argument wins over the "vendorId" metadata, and the serverName argument wins over
     * "upgradeServerName". Either one still empty gives null. Missing metadata causes an exception
     * that is caught and yields null. The upgradeServerName key is read even when serverName is
     * given, so it must exist.
     */
    private static String formatUrl(String serverName,Context context, String urlTemplate, String vendor) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String vendorId = vendor;
            if(vendorId == null) {
                vendorId = applicationInfo.metaData.get("vendorId").toString().trim();
            }
            String upgradeServerName = applicationInfo.metaData.get("upgradeServerName").toString().trim();
            if(TextUtils.isEmpty(serverName)) {
                serverName = upgradeServerName;
            }
            if(TextUtils.isEmpty(serverName) || TextUtils.isEmpty(vendorId)) {
                return null;
            }
            // Upgrade check URLs also take the package name and vendor id.
            if(urlTemplate.contains("check_sc_upgrade")) {
                // Templates for upgrade checks take three %s values: the server, this app's
                // package name and the vendor id. Other templates fill only the server.
                return  String.format(urlTemplate, serverName,context.getPackageName(),vendorId);
            }

            return String.format(urlTemplate, serverName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void downloadIfNewer(Context context, String upgradeServer, int currentRevisionNo, int latestRevisionNo, String screenResolution) {
        try {
            SharedPreferences mPreferences = context.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
            // The default of -1 means no revision is stored yet, so any server revision of 0 or
            // more starts a download.
            int localRevWindows = mPreferences.getInt("third_party_apps_revision_no_temp", -1);

            Log.i("ThirdPartyApps","ThirdPartyApps :: Local :: "+localRevWindows + " Server ::"+latestRevisionNo);
            // With 3 stored, a server revision of 4 starts a download and a revision of 3 does
            // not.
            if (latestRevisionNo > localRevWindows) {
                String url = formatUrl(upgradeServer, context, "https://%s/services/box/2.0/download_sc_file", Integer.toString(currentRevisionNo));
                RequestWrapper requestWrapper = new RequestWrapper(url, MethodType.POST);
                // The file type "5" is the request type that the callback checks in the response.
                requestWrapper.setFileType(Integer.toString(5));
                // The files directory is where getInstance, AppsActivity and the callback look for
                // third_party_apps.json.
                requestWrapper.setDestinationPathToExtract(context.getFilesDir().getAbsolutePath());
                requestWrapper.setRevisionNo(Integer.toString(latestRevisionNo));
                requestWrapper.setVendorId(Integer.toString(currentRevisionNo));
                requestWrapper.setScreenResolution(screenResolution);
                requestWrapper.setTheme(2);
                requestWrapper.setUserRequestType(RequestType.FILE_DOWNLOAD);

                DownloadManager downloadManager = DownloadManager.createInstance(context);
                // The same static callback is registered under the "AppsManager" key on each
                // download.
                downloadManager.setCallback("AppsManager", responseCallback);
                downloadManager.addRequest(requestWrapper);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void addSideMenuItem(Context context) {
        Intent intent = new Intent();
        intent.setAction("action-add-side-menu-item");
        // The cast requires ic_apps to resolve to a BitmapDrawable; any other drawable type throws
        // ClassCastException, which the try blocks in getInstance and the callback catch.
        intent.putExtra("icon-drawable", ((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_apps)).getBitmap());
        intent.putExtra("menu-label", context.getString(R.string.third_party_apps));
        // Whoever receives this broadcast gets an intent that opens AppsActivity when the menu
        // item is clicked, along with a flag that asks for the activity to be started.
        intent.putExtra("intent-for-menu-click", new Intent(context, AppsActivity.class));
        intent.putExtra("should-start-activity", true);
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends a local broadcast with the given action and a name extra.
     */
    public void sendLocalBroadcast(String intentName, String name) {
        try {
            // The first argument becomes the action, for example "intent_screen_display" or
            // "intent_button_action", and the second argument goes in the "name" extra.
            Intent intent = new Intent(intentName);
            intent.putExtra("name", name);
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Exception ex) {
            Log.e("AppsManager","", ex);
        }
    }



    static class ClearCacheTask extends AsyncTask<Context, String, String> {
        @Override
        protected String doInBackground(Context... params) {
            // assertBackgroundThread throws on the main thread. clearDiskCache must run off the
            // main thread, which is why this work sits in doInBackground.
            Glide glide = Glide.get(params[0]);
            Util.assertBackgroundThread();
            glide.clearDiskCache();
            return null;

        }
    }
}
