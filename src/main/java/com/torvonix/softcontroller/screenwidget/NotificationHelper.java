/*
 * Builds and posts the lock-screen remote notification from a JSON config. attach returns one
 * shared helper, binds it to a context and SoftController, and registers a connection callback.
 * showNotification loads the config, collects icon paths, builds the button views and prepares the
 * builder; refreshNotification also posts it. Each button click reaches JobNotificationServices,
 * directly before Android O and through NotificationBroadcastReceiver from O on. The callbacks
 * edit the shared remoteViews and repost through the saved builder; every notify and cancel uses
 * id 1, so they all replace one notification.
 */
package com.torvonix.softcontroller.screenwidget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.DeviceDiscoveryActivity;
import com.torvonix.softcontroller.MainActivity;
import com.torvonix.softcontroller.lib.core.ConnectionCallback;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.messagingservice.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationHelper {

    /**
     * Created on the first attach; later attach calls only rebind its context and controller.
     */
    private static NotificationHelper instance;
    public Context context;

    ConnectionCallback listener;
    SoftController controller;

    /**
     * Static so cancelNotification can reach it without an instance; it is set by the first
     * attach.
     */
    public static NotificationManager notificationManager;
    /**
     * Set by showNotification; the connection callbacks repost from it, so they depend on
     * showNotification having run.
     */
    public NotificationCompat.Builder builder;


    final String logTag = "NotificationHelper";
    final String remoteDirName = "Remote";
    final String channelId = "REMOTE";
    public RemoteViews remoteViews = null;
    /**
     * Maps "<icon_name>.png" to either an asset path beginning with "icons/" or an absolute file
     * path; loadIcon tells the two apart by that prefix.
     */
    HashMap<String, String> iconPaths = new HashMap<>();
    public JSONObject remoteConfig = null;
    Bitmap iconBitmap = null;

    public NotificationHelper() {
        listener = new ConnectionCallback() {
            @Override
            public void onConnect() {
                try {
                    if (remoteViews != null) {
                        remoteViews.setInt(R.id.txtView, "setVisibility", View.VISIBLE);
                        if (controller.gamePlaying) {
                            remoteViews.setTextViewText(R.id.txtView, context.getString(R.string.txt_disable_widget_game));
                        } else {
                            remoteViews.setTextViewText(R.id.txtView, context.getString(R.string.txt_disable_widget));
                        }
                        builder.setCustomContentView(remoteViews);
                        builder.setContentIntent(PendingIntent.getActivity(context, 0,
                                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                        notificationManager.notify(1, builder.build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisconnect() {
                // The status text stays visible only for a listed device id that is not the
                // primary device; the content intent from the last build is kept.
                try {
                    if (remoteViews != null) {
                        if (AppConfig.isListedPackage(controller.deviceClient.getDeviceId())) {
                            if (controller.isPrimaryDevice()) {
                                remoteViews.setInt(R.id.txtView, "setVisibility", View.GONE);
                            } else {
                                remoteViews.setInt(R.id.txtView, "setVisibility", View.VISIBLE);
                            }
                        } else {
                            remoteViews.setInt(R.id.txtView, "setVisibility", View.GONE);
                        }
                        notificationManager.notify(1, builder.build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * showNotification and both callbacks use the context and controller stored here, so attach
     * must come first.
     */
    public static NotificationHelper attach(Context context) {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        instance.context = context;
        instance.controller = SoftController.getInstance(instance.context);
        instance.controller.layoutListeners.add(instance.listener);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) instance.context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return instance;
    }


    public void showNotification()  {
        try {
            // A null config (no readable file, or no "lock_screen" key) skips everything below and
            // leaves builder as it was.
            remoteConfig = loadConfig();
            if (remoteConfig != null) {
                // Icon paths and views are built only on the first successful call; later calls
                // reuse them, so a changed config or icon set shows only once remoteViews is null
                // again.
                if (remoteViews == null) {
                    try {
                        String DName = SoftController.getDensityBucket(context);
                        // Asset icons come from icons/<density>/ and are listed only while the map
                        // is empty.
                        if (iconPaths.isEmpty()) {
                            String[] DirFiles = context.getAssets().list("icons/" + DName);
                            for (String name : DirFiles) {
                                iconPaths.put(name, "icons/" + DName + File.separator + name);
                            }
                        }
                        File remotDir = new File(context.getFilesDir().getAbsoluteFile() + File.separator + remoteDirName
                                + File.separator + DName);
                        // Icons in files/Remote/<density>/ replace the asset set entirely; the map
                        // is cleared first so no asset paths stay mixed in, and a missing
                        // directory leaves the asset paths in place.
                        if (remotDir.exists()) {
                            if (!iconPaths.isEmpty()) {
                                iconPaths.clear();
                            }
                            String pth = remotDir.getPath();
                            File icons_dir = new File(pth);
                            String[] iconFiles = icons_dir.list();
                            for (String name : iconFiles) {
                                iconPaths.put(name, pth + File.separator + name);
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    remoteViews = buildRemoteViews(remoteConfig);
                }
                // Channels exist only from Android O; creating one again with the same id on later
                // calls does not add a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(
                            channelId, "Remote",
                            NotificationManager.IMPORTANCE_DEFAULT ) ;
                    notificationChannel.setDescription("YOUR_NOTIFICATION_CHANNEL_DISCRIPTION");
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                // A fresh builder is assembled on each call and stored in the field only after its
                // options are set.
                NotificationCompat.Builder builder1 = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon( R.drawable.icon );
                builder1.setPriority(NotificationCompat.PRIORITY_HIGH);
                // default sound, vibration and lights (DEFAULT_LIGHTS also sets FLAG_SHOW_LIGHTS)
                builder1.setDefaults(NotificationCompat.DEFAULT_ALL);
                NotificationCompat.Builder builder2 = builder1.setAutoCancel(false);
                builder2.setOngoing(false);
                builder2.setShowWhen(false);
                NotificationCompat.Builder s = builder2;
                s.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                s.setColor(context.getResources().getColor(R.color.bg_color));
                builder = s;
                Intent intent;
                // From Android O, an unconnected device gets the auto-connect layout, whose tap
                // opens DeviceDiscoveryActivity marked as a notification launch; otherwise the
                // button views are shown and a tap opens MainActivity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (controller.isDeviceReady()) {
                        if (AppConfig.isListedPackage(controller.deviceClient.getDeviceId())) {
                            // The status text is made visible for a listed device id that is not
                            // the primary device; in other cases its visibility is left as it is.
                            if (!controller.isPrimaryDevice()) {
                                remoteViews.setInt(R.id.txtView, "setVisibility", View.VISIBLE);
                            }
                        }
                        builder.setCustomContentView(remoteViews);
                        intent = new Intent(context, MainActivity.class);
                    } else {
                        builder.setCustomContentView(new RemoteViews(context.getPackageName(), R.layout.auto_connect_notification));
                        intent = new Intent(context, DeviceDiscoveryActivity.class);
                        intent.putExtra("notificationLaunch", true);
                    }
                } else {
                    // Before Android O, the button views are used whatever the connection state.
                    intent = new Intent(context, MainActivity.class);
                    if (AppConfig.isListedPackage(controller.deviceClient.getDeviceId())) {
                        if (!controller.isPrimaryDevice()) {
                            remoteViews.setInt(R.id.txtView, "setVisibility", View.VISIBLE);
                        }
                    }
                    builder.setCustomContentView(remoteViews);
                }
                // Only the content intent is set here; the notification is posted by
                // refreshNotification or the callbacks.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
                builder.setContentIntent(pendingIntent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers default_remote.json in files/Remote/<vendorId>/, where vendorId comes from the
     * manifest meta-data, and falls back to the bundled asset. Returns the parsed object only when
     * it has a "lock_screen" key, and null otherwise or on any error.
     */
    private JSONObject loadConfig() {
        InputStream inputStream = null;
        try {
            AssetManager assets = context.getAssets();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String vendorId = ai.metaData.get("vendorId").toString().trim();
            File remotDir = new File(context.getFilesDir().getAbsoluteFile() + File.separator + remoteDirName
                    + File.separator + vendorId);

            if (remotDir.exists()) {
                String[] files = remotDir.list();
                List<String> remotyFileList = Arrays.asList(files);
                if (remotyFileList.contains("default_remote.json")) {
                    inputStream = new FileInputStream(remotDir.getPath()
                            + File.separator + "default_remote.json");
                } else {
                    inputStream = assets.open("default_remote.json");
                }
            } else {
                inputStream = assets.open("default_remote.json");
            }

            if (inputStream != null) {
                byte[] buffer;
                try {
                    int size = inputStream.available();
                    buffer = new byte[size];
                    inputStream.read(buffer);
                } finally {
                    inputStream.close();
                }
                // The bytes are decoded as UTF-8 before parsing.
                String json = new String(buffer, "UTF-8");
                JSONObject jsonObj = new JSONObject(json.toString());
                if (jsonObj.has("lock_screen")) {
                    return jsonObj;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return  null;
    }

    /**
     * Expects "lock_screen": {"buttons": [{"id", "icon_name", "click": {"code"}}]} and adds one
     * child view per button to notification_container. A missing key throws, is logged, and the
     * views built so far are returned.
     */
    public RemoteViews buildRemoteViews(JSONObject config) {
        try {
            JSONObject lockScreen = config.getJSONObject("lock_screen");
            JSONArray buttons = lockScreen.getJSONArray("buttons");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification);
            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification_pre_oreo);
            }
            NotificationData notificationData = new NotificationData();
            if (config.has("jsonObjMain")) {
                notificationData.revisionNo = config.getInt("revision_no");
            }
            if (config.has("title")) {
                notificationData.title = config.getString("title");
            }
            // Clears the container so a rebuild replaces the buttons rather than appending a
            // second set.
            if (remoteViews != null) {
                remoteViews.removeAllViews(R.id.notification_container);
            }
            for (int iter=0; iter < buttons.length(); iter++) {
                JSONObject jsonObjButton = buttons.getJSONObject(iter);
                int id = jsonObjButton.getInt("id");
                String iconName = jsonObjButton.getString("icon_name");
                JSONObject jsonColor = jsonObjButton.getJSONObject("click");
                String code = jsonColor.getString("code");
                NotificationButton button = new NotificationButton(id, iconName, code);
                RemoteViews childView = new RemoteViews(context.getPackageName(), R.layout.layout_remote_view_child);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    childView.setInt(R.id.imgView, "setBackgroundResource", R.drawable.ripple);
                } else {
                    childView.setInt(R.id.imgView, "setBackgroundResource", R.drawable.ripple_pre_lollipop);
                }
                new StringBuilder("Path :: ").append(iconPaths.get(jsonObjButton.getString("icon_name") + ".png"));
                // The lookup key is icon_name plus ".png": "vol_up" looks up "vol_up.png" in
                // iconPaths.
                childView.setImageViewBitmap(R.id.imgView, loadIcon(iconPaths.get(jsonObjButton.getString("icon_name") + ".png")));
                Intent childIntent;
                // From Android O, clicks go as broadcasts to NotificationBroadcastReceiver, since
                // background service starts are restricted there; before O,
                // PendingIntent.getService starts JobNotificationServices directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    childIntent = new Intent(context, NotificationBroadcastReceiver.class);
                } else {
                    childIntent = new Intent(context, JobNotificationServices.class);
                }
                // "Data <id>" serves as both the action and the extra key; for id 7 both are "Data
                // 7". PendingIntent matching ignores extras, so distinct actions keep the buttons
                // apart despite the shared request code 0; two buttons with the same id share one
                // PendingIntent, and FLAG_UPDATE_CURRENT leaves the later button's extra in it.
                String idAction = "Data " + jsonObjButton.getInt("id");
                childIntent.putExtra(idAction, button);
                childIntent.setAction(idAction);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    childView.setOnClickPendingIntent(R.id.imgView, PendingIntent.getBroadcast(
                            context, 0, childIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    childView.setOnClickPendingIntent(R.id.imgView, PendingIntent.getService(
                            context, 0, childIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                remoteViews.addView(R.id.notification_container, childView);
                notificationData.buttons.add(button);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return remoteViews;
    }

    /**
     * Paths beginning with "icons" open as assets and others as files; a null path or a failed
     * decode leaves iconBitmap unchanged, so the previously decoded bitmap, or null, is returned.
     */
    private Bitmap loadIcon(String path) {
        InputStream inputStream;
        try {
            if (path.startsWith("icons")) {
                inputStream = context.getAssets().open(path);
                iconBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } else {
                inputStream = new FileInputStream(new File(path));
                iconBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iconBitmap;
    }

    /**
     * Removes the notification posted under id 1; before any attach the manager is null and
     * nothing happens.
     */
    public static void cancelNotification() {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs showNotification and then posts the builder; if no config has ever loaded, builder is
     * still null and nothing is posted.
     */
    public void refreshNotification() {
        showNotification();
        if (builder != null) {
            notificationManager.notify(1, builder.build());
        }
    }

}
