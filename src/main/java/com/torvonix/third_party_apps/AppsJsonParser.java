/*
 * Turns the apps JSON file into ThirdPartyApp objects and sets each one's installed flag from the
 * package manager. parseApps returns null for an empty path or for any read or parse error, so one
 * malformed entry discards the whole list.
 */
package com.torvonix.third_party_apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torvonix.third_party_apps.model.ThirdPartyApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parser to convert json to iterable objects.
 */
public final class AppsJsonParser {

    public static ThirdPartyApp[] parseApps(Context context, String filePath) {
        try {
            if(TextUtils.isEmpty(filePath)) {
                return null;
            }


            // The whole file goes into one buffer sized by available().
            InputStream is = new FileInputStream(new File(filePath));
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
            // The root must be an object with a "data" array. Each item needs id, title, icon_url,
            // app_url, description and packageName, since getInt and getString throw when a key is
            // missing.
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            ThirdPartyApp[] apps = new ThirdPartyApp[jsonArray.length()];
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                ThirdPartyApp app = new ThirdPartyApp();
                app.id = item.getInt("id");
                app.title = item.getString("title");
                app.iconUrl = item.getString("icon_url");
                app.appUrl = item.getString("app_url");
                app.description = item.getString("description");
                app.packageName = item.getString("packageName");

                // When the check fails, installed keeps its value from the ThirdPartyApp
                // constructor.
                if(isInstalled(context, item.getString("packageName")))
                    app.installed = true;

                apps[i] = app;
            }
            return apps;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The package counts as installed when the package manager finds it and its flags differ from
     * 16777216. Any exception, such as NameNotFoundException, gives false.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            if(applicationInfo != null && applicationInfo.flags != 16777216) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
