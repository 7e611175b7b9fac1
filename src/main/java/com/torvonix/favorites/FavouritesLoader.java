/*
 * Reads favourite categories from a JSON file in app storage and hands them to an ItemsCallback.
 * One shared instance caches the parsed categories. load either answers from that cache, selects a
 * given shortcut in it, or starts a background thread. The thread reads the revision's
 * favourite.json, builds a ButtonGroup per category with parseItems supplying its Shortcut list,
 * then stores and reports the result. Only the most recently started thread may store its result,
 * and both load and that storing step lock on the instance. The listener must be set before load,
 * since results and failures are reported through it.
 */
package com.torvonix.favorites;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.softcontroller.callback.ItemsCallback;
import com.torvonix.softcontroller.model.ButtonGroup;
import com.torvonix.softcontroller.model.Shortcut;
import com.torvonix.softcontroller.model.CommandSet.Command.CommandType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FavouritesLoader {
    /**
     * With the revision number, these names make the path <files
     * dir>/FavDir/<revision>/favourite.json.
     */
    public static String favDirectoryName = "FavDir";
    public static String favouriteFileName = "favourite.json";
    /**
     * The parsed result from the last successful load. When it is null or empty, load reads the
     * file.
     */
    public ArrayList<ButtonGroup> categories;
    private Context context;
    public ItemsCallback listener;
    /**
     * The version recorded by the last non-forced load. It is compared with FavouritesData's
     * version to decide whether the cache is current.
     */
    private int loadedRevision = -1;
    private Thread loadThread;
    /**
     * Read only by forced reloads. Nothing in this class assigns it, so it stays -1 unless set
     * from outside.
     */
    public int revision = -1;
    private static FavouritesLoader instance;
    
    private FavouritesLoader(final Context context) {
        this.context = context;
    }
    
    /**
     * Creates the instance on the first call and keeps the context given then. Later calls return
     * that instance whatever context they pass.
     */
    public static FavouritesLoader getInstance(final Context context) {
        if (FavouritesLoader.instance == null) {
            FavouritesLoader.instance = new FavouritesLoader(context);
        }
        return FavouritesLoader.instance;
    }
    
    // Cached categories are reused unless a reload is forced; a reload reads the file of the stored revision.
    public final synchronized void load(final boolean select, final Shortcut shortcut, final boolean reload) {
        try {
            // Without reload and with categories cached, a select request is answered from memory.
            // A plain request is answered from memory only if the cached revision equals the
            // current version; otherwise execution falls through and the file is read again.
            if (!reload && this.categories != null && !this.categories.isEmpty()) {
                if (select) {
                    this.selectCategoryItem(shortcut);
                    return;
                }
                if (this.loadedRevision == FavouritesData.getInstance(this.context).version) {
                    this.listener.setEntries(this.categories);
                    return;
                }
            }
            // Interrupting the old thread does not stop its file read or parsing. The loadThread
            // check before storing is what keeps its result out.
            if (this.loadThread != null) {
                this.loadThread.interrupt();
                this.loadThread = null;
            }
            this.loadThread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        int categoryRevision;
                        // A normal load records the current version as loaded and reads that
                        // revision's file. A forced reload reads the revision field instead and
                        // leaves loadedRevision as it was.
                        if (!reload) {
                            FavouritesLoader.this.loadedRevision = FavouritesData.getInstance(FavouritesLoader.this.context).version;
                            categoryRevision = FavouritesData.getInstance(FavouritesLoader.this.context).version;
                        }
                        else {
                            categoryRevision = FavouritesLoader.this.revision;
                        }
                        new StringBuilder().append(FavouritesLoader.this.context.getFilesDir().getAbsolutePath()).append(File.separator).append(FavouritesLoader.favDirectoryName).append(File.separator).append(categoryRevision).append(File.separator).append(FavouritesLoader.favouriteFileName);
                        // For revision 3 this is <files dir>/FavDir/3/favourite.json.
                        final String path = FavouritesLoader.this.context.getFilesDir().getAbsolutePath() + File.separator + FavouritesLoader.favDirectoryName + File.separator + categoryRevision + File.separator + FavouritesLoader.favouriteFileName;
                        final File file = new File(path);
                        // A missing file is reported with stop(), and the cached categories are
                        // left unchanged.
                        if (!file.exists()) {
                            FavouritesLoader.this.listener.stop();
                            return;
                        }
                        final FileInputStream fileInputStream = new FileInputStream(file);
                        final byte[] array;
                        try {
                            // available() serves as the file size, and one read fills the buffer.
                            // The finally block closes the stream even when reading throws.
                            array = new byte[fileInputStream.available()];
                            fileInputStream.read(array);
                        }
                        finally {
                            fileInputStream.close();
                        }
                        final String str = new String(array, "UTF-8");
                        final JSONObject jsonObject = new JSONObject(str.toString());
                        // A document without a categories key stores nothing and makes no listener
                        // call.
                        if (jsonObject.has("categories")) {
                            final ArrayList<ButtonGroup> loaded = new ArrayList<ButtonGroup>();
                            final JSONArray jsonArray = jsonObject.getJSONArray("categories");
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                final JSONObject categoryObject = jsonArray.getJSONObject(i);
                                final ButtonGroup buttonGroup = new ButtonGroup();
                                buttonGroup.index = categoryObject.getInt("id");
                                buttonGroup.title = categoryObject.getString("title");
                                // The keys id, title, icon_base_url, data and action are required,
                                // so a missing one throws JSONException and stops the whole load.
                                // launch_type defaults to -1. data is a string holding a JSON
                                // array, which parseItems parses again.
                                buttonGroup.shortcuts = FavouritesLoader.this.parseItems(categoryObject.getString("icon_base_url"), categoryObject.getInt("id"), categoryObject.getString("data"), categoryObject.getString("action"), categoryObject.optInt("launch_type", -1), categoryRevision);
                                if (categoryObject.has("action")) {
                                    // Only the CHAR_CODE keyword selects CHAR_CODE; any other
                                    // action value gives CODE.
                                    if (CommandType.CHAR_CODE.keyword.equals(categoryObject.get("action"))) {
                                        buttonGroup.commandType = CommandType.CHAR_CODE;
                                    }
                                    else {
                                        buttonGroup.commandType = CommandType.CODE;
                                    }
                                }
                                else {
                                    buttonGroup.commandType = CommandType.CODE;
                                }
                                loaded.add(buttonGroup);
                            }
                            // Storing holds the instance lock, so it cannot interleave with load.
                            // A thread that a newer load has replaced as loadThread discards its
                            // result.
                            synchronized (FavouritesLoader.this) {
                                if (FavouritesLoader.this.loadThread != Thread.currentThread()) {
                                    return;
                                }
                                FavouritesLoader.this.categories = loaded;
                                if (select) {
                                    FavouritesLoader.this.selectCategoryItem(shortcut);
                                    return;
                                }
                                FavouritesLoader.this.listener.setEntries(FavouritesLoader.this.categories);
                            }
                        }
                    }
                    catch (JSONException | IOException ex) {
                        Log.e("LoadFavourites", "Exception : parseData : ", ex);
                        FavouritesLoader.this.listener.stop();
                    }
                }
            });
            this.loadThread.start();
        }
        catch (Exception ex) {
            Log.e("LoadFavourites", "Exception : parseData : ", ex);
            this.listener.stop();
        }
        return;
    }
    
    /**
     * Searches the cached categories in order for the first one containing an equal shortcut, and
     * passes that list's stored instance, not the argument, to setPlaylist. If no category
     * contains it, or anything throws, start() is called instead.
     */
    private void selectCategoryItem(final Shortcut shortcut) {
        try {
            final Iterator<ButtonGroup> iterator = this.categories.iterator();
            boolean b = false;
            while (iterator.hasNext()) {
                final ButtonGroup buttonGroup = iterator.next();
                if (buttonGroup.shortcuts.contains(shortcut)) {
                    b = true;
                    this.listener.setPlaylist(buttonGroup.shortcuts.get(buttonGroup.shortcuts.indexOf(shortcut)));
                }
                if (b) {
                    break;
                }
            }
            if (!b) {
                this.listener.start();
            }
        }
        catch (Exception ex) {
            Log.e("LoadFavourites", "", ex);
            this.listener.start();
        }
    }
    
    /**
     * Builds one Shortcut per element of the data array. id and icon_url are required. name and
     * app_package default to null, and code defaults to 0. The icon URL is the base followed by
     * icon_url, so base "icons/" and "a.png" give "icons/a.png".
     */
    private ArrayList<Shortcut> parseItems(final String iconBaseUrl, final int categoryId, final String data, final String action, final int defaultLaunchType, final int revisionNo) {
        try {
            final JSONArray jsonArray = new JSONArray(data);
            final ArrayList<Shortcut> list = new ArrayList<Shortcut>();
            String actionName = action;
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                String name;
                if (jsonObject.has("name")) {
                    name = jsonObject.getString("name");
                }
                else {
                    name = null;
                }
                int code;
                if (jsonObject.has("code")) {
                    // optInt yields 0 when code is present but cannot be read as a number.
                    code = jsonObject.optInt("code", 0);
                }
                else {
                    code = 0;
                }
                String appPackage;
                if (jsonObject.has("app_package")) {
                    appPackage = jsonObject.getString("app_package");
                }
                else {
                    appPackage = null;
                }
                final String iconUrl = iconBaseUrl.concat(jsonObject.getString("icon_url"));
                // An empty or null action becomes the CODE keyword once and stays that for the
                // rest of the loop.
                if (TextUtils.isEmpty(actionName)) {
                    actionName = CommandType.CODE.keyword;
                }
                final int itemLaunchType = jsonObject.optInt("launch_type", -1);
                int launchType;
                // An item's own launch_type wins; when it is absent or -1, the category's value is
                // used.
                if (itemLaunchType != -1) {
                    launchType = itemLaunchType;
                }
                else {
                    launchType = defaultLaunchType;
                }
                final Shortcut shortcut = new Shortcut(jsonObject.getInt("id"), name, iconUrl, code, appPackage, actionName, categoryId, true, launchType, jsonObject.optString("launch_info", null), revisionNo);
                list.add(shortcut);
            }
            return list;
        }
        catch (Exception ex) {
            Log.e("LoadFavourites", "Exception : parseCategory : ", ex);
            this.listener.stop();
            return null;
        }
    }
}
