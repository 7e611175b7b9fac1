/*
 * Keeps image assets in the app's files directory in step with a version number the caller passes
 * in, and serves them as drawables. Two ints in the "asset_pref" SharedPreferences carry the
 * state: assets_version is the installed bundle, and assets_version_download is a newer version
 * that is known but not installed. checkForUpdate builds the download URL from manifest meta-data
 * or a custom server, then either records the version as pending when offline or queues a POST
 * through DownloadManager. downloadCallback then updates both ints and broadcasts the outcome.
 * checkForUpdate must run first, because it sets the static appContext that the callback,
 * areAssetsPresent and getVendorId read.
 */
package com.torvonix.softcontroller.lib.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.softcontroller.lib.core.layout.GenericScreenLayout;
import com.torvonix.utility.downloadlib.DownloadManager;
import com.torvonix.utility.downloadlib.MethodType;
import com.torvonix.utility.downloadlib.RequestType;
import com.torvonix.utility.downloadlib.RequestWrapper;
import com.torvonix.utility.downloadlib.ResponseCallback;
import com.torvonix.utility.downloadlib.ResponseWrapper;

import java.io.File;

import org.json.JSONObject;

public final class DynamicAssetManager {

    static SoftController controller;
    /**
     * Set only by checkForUpdate. It is then shared by the download callback, areAssetsPresent and
     * getVendorId.
     */
    private static Context appContext;

    public static int PLACEHOLDER = 20;
    public static int maxAttempts = 8;
    /**
     * The %s is filled with the server name chosen in checkForUpdate.
     */
    public static String downloadUrlFormat = "https://%s/services/box/2.0/download_sc_file";
    private static String downloadUrl;

    /**
     * Only responses whose request type equals this value change the stored versions or send a
     * broadcast.
     */
    private static int assetRequestType = 2;

    /**
     * The version of the request now queued. The callback copies it into the preferences, so it
     * must be set before addRequest.
     */
    private static int pendingVersion = -1;

    /**
     * Stops a second request from being queued while one is outstanding. Every response clears it,
     * whether it succeeded or failed.
     */
    private static boolean downloadInProgress = false;


    public static void checkForUpdate(Context context, int version) {
        appContext = context;
        try {
            String customServerUrl = "";
            // Any exception in this block is printed and leaves customServerUrl at the last value
            // assigned, and the method goes on to build the URL with it.
            try {
                final ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                final String serverName = ai.metaData.get("upgradeServerName").toString().trim();
                customServerUrl = serverName;
                // The custom server takes precedence over the manifest's upgradeServerName. That
                // manifest value is restored only when the custom server string is empty.
                customServerUrl = SoftController.getCustomServerUrl(appContext).toString();
                // Fall back to the server from the manifest when no custom server is set
                if(TextUtils.isEmpty(customServerUrl)){
                    customServerUrl = serverName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            downloadUrl = String.format(downloadUrlFormat, customServerUrl);
            controller = SoftController.getInstance(context);
            if (!NetworkUtils.isNetworkAvailable(appContext)) {
                // Not downloading now: remember the newer version as pending
                if (version > getSavedVersion(context)) {
                    saveDownloadedVersion(context, version);
                    saveVersion(context, -1);
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            Log.d("dynamic_assets_related", "Versions Local :" + getSavedVersion(appContext) + " New Version : " + version);
            // Equal or older versions stop here. With saved 4, an offer of 4 returns without a
            // request.
            if (version <= getSavedVersion(appContext))
                return;

            // While a download is running, a newer version passed in is dropped, not queued. A
            // later call after the callback can request it.
            if (!downloadInProgress) {
                pendingVersion = version;
                DownloadManager manager = DownloadManager.createInstance(appContext);
                manager.setCallback("ResourceDownloadUtility", downloadCallback);
                RequestWrapper wrapper = new RequestWrapper(downloadUrl, MethodType.POST);

                wrapper.setScreenResolution(SoftController.getDensityBucket(appContext));
                wrapper.setFileType("2");
                // The archive is extracted into the files directory, which getAssetDrawable and
                // areAssetsPresent read below the densityBucket subfolder.
                wrapper.setDestinationPathToExtract(appContext.getFilesDir().getAbsolutePath());
                wrapper.setRevisionNo(Integer.toString(version));
                // getVendorId can throw when meta-data is missing. Because that happens before
                // addRequest, the catch below logs it and downloadInProgress stays false.
                wrapper.setVendorId(getVendorId());
                wrapper.setUserRequestType(RequestType.FILE_DOWNLOAD);

                manager.addRequest(wrapper);
                // Set only after addRequest returns, so a throwing addRequest leaves the flag
                // false and a later call can try again.
                downloadInProgress = true;
            }
        } catch (Exception e) {
            try {
                Log.e("dynamic_assets_related", "Exception :: " + e.getMessage());
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks first for files/<densityBucket>/<name>.png from a downloaded bundle. When that file is
     * missing, it decodes the bundled drawable resource of the same name. Both paths wrap the
     * bitmap in a BitmapDrawable using the activity's resources.
     */
    public static Drawable getAssetDrawable(Activity activity, final String str_var) {
        Resources resources = activity.getResources();
        Bitmap temp_bitmap = null;
        if(new File(activity.getFilesDir().getAbsolutePath() + File.separator + SoftController.densityBucket + File.separator + str_var + ".png").exists()) {
            Log.d("files assets related", "File assets related:Trying to get the resource from: "+activity.getFilesDir().getAbsolutePath() + File.separator + SoftController.densityBucket + File.separator + str_var + ".png");
            temp_bitmap = BitmapFactory.decodeFile(activity.getFilesDir().getAbsolutePath() + File.separator + SoftController.densityBucket + File.separator + str_var + ".png");
        } else {
            final String resource_name = "drawable/" + str_var;
            final int resource_id = activity.getResources().getIdentifier(resource_name, null, activity.getPackageName());
            temp_bitmap = BitmapFactory.decodeResource(resources, resource_id);
        }
        final Drawable dr_var = new BitmapDrawable(resources,temp_bitmap);
        return dr_var;
    }

    private static ResponseCallback downloadCallback = new ResponseCallback() {
        @Override
        public void onResponse(ResponseWrapper wr) {
            // Cleared before anything else, so even a failed download lets the next checkForUpdate
            // queue a new request.
            downloadInProgress = false;
            Log.d("dynamic_assets_related", "Success :: " + wr.isSuccess());
            if (wr.isSuccess()) {
                Log.d("dynamic_assets_related", "File Type :: " + wr.getRequestType());
                if (wr.getRequestType() == assetRequestType) {
                    // On success the pending version becomes the installed one and the download
                    // key resets to -1. For example, pending 6 gives installed 6 and download -1,
                    // so isUpdateReady turns false.
                    saveVersion(appContext, pendingVersion);
                    saveDownloadedVersion(appContext, -1);
                    Intent intent = new Intent("INTENT_ACTION_TRACKER_ASSET_BUNDLE");
                    intent.putExtra("event", "Download Successfully");
                    appContext.sendBroadcast(intent);
                }
            }else{
                if (wr.getRequestType() == assetRequestType) {
                    // On failure the installed version is kept and the pending one is recorded as
                    // downloaded. isUpdateReady then reports true, and the next online check
                    // retries because that version is still newer than the installed one.
                    saveDownloadedVersion(appContext, pendingVersion);
                    Intent intent = new Intent("INTENT_ACTION_TRACKER_ASSET_BUNDLE");
                    intent.putExtra("event", "Download failed : "+wr.getCode());
                    appContext.sendBroadcast(intent);
                }
            }
        }
    };

    public static int getDownloadedVersion(Context context) {
        SharedPreferences pref = context.getSharedPreferences("asset_pref", Context.MODE_PRIVATE);
        return pref.getInt("assets_version_download", -1);
    }

    public static boolean isDownloadInProgress() {
        return downloadInProgress;
    }

    /**
     * Each value in the parsed layout object names a PNG that must exist under
     * files/<densityBucket>. One missing file returns false. An object with no names returns true.
     * Any exception returns false, such as a parse failure or appContext not yet set.
     */
    public static boolean areAssetsPresent(final String page_content) {

        try {
            JSONObject json_var = GenericScreenLayout.parseLayout(page_content);
            if(json_var.names() != null) {
                for (int i = 0; i < json_var.names().length(); i++) {
                    if (!new File(appContext.getFilesDir().getAbsolutePath() + File.separator
                            + SoftController.densityBucket + File.separator + json_var.getString(json_var.names().getString(i)) + ".png").exists()) {
                        return false;
                    }
                }
                return true;
            }else{
                return true;
            }
        }catch(Exception e){
            return false;
        }
    }

    public static void saveVersion(Context context, int version) {
        SharedPreferences pref = context.getSharedPreferences("asset_pref", Context.MODE_PRIVATE);
        // commit writes synchronously, so a read that follows at once in the callback or in
        // checkForUpdate sees the new value.
        pref.edit().putInt("assets_version", version).commit();

    }

    public static boolean isUpdateReady(Context context) {
        // Compares the two keys. With download 6 and installed 5 it returns true, and with both at
        // their -1 defaults it returns false.
        return getDownloadedVersion(context) > getSavedVersion(context);
    }

    private static int getSavedVersion(Context context) {
        SharedPreferences pref = context.getSharedPreferences("asset_pref", Context.MODE_PRIVATE);
        return pref.getInt("assets_version", -1);
    }

    public static void saveDownloadedVersion(Context context, int version) {
        SharedPreferences pref = context.getSharedPreferences("asset_pref", Context.MODE_PRIVATE);
        pref.edit().putInt("assets_version_download", version).commit();

    }

    private static String getVendorId(){
        ApplicationInfo ai;
        try {
            ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ai = null;
        }
        // Reads the vendorId meta-data. An exception from the lookup is printed and leaves ai
        // null, so this line then throws to the caller.
        return ai.metaData.get("vendorId").toString().trim();
    }
}
