/*
 * Checks a server for an app upgrade and for newer remote layout, asset and favourites content,
 * then downloads, stages and installs that content in app storage. checkForUpgrade stores the
 * context and settings in static fields and posts a check request. A single shared callback
 * handles every reply: a successful reply with a body is parsed as the check result, and a
 * successful reply with an empty body is treated as a finished download of the file type it
 * reports. Progress for each file type is kept in the "sc_pref" preferences as a
 * "state|revisionNo" string keyed by the type code, so an interrupted download can be resumed or
 * committed on a later check. Committing moves folders from RemoteTemp into Remote, or from
 * FavTemp into the favourites folder, then records the new revision numbers. Favourites are then
 * loaded one revision folder at a time and matched against the favourites database.
 */
package com.torvonix.softcontroller;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.favorites.FavouritesData;
import com.torvonix.favorites.FavouritesLoader;
import com.torvonix.softcontroller.callback.ItemsCallback;
import com.torvonix.softcontroller.db.FavouritesDao;
import com.torvonix.softcontroller.lib.core.DynamicAssetManager;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.lib.core.prefs.Tags;
import com.torvonix.softcontroller.model.ButtonGroup;
import com.torvonix.softcontroller.model.Shortcut;
import com.torvonix.softcontroller.status.FileType;
import com.torvonix.softcontroller.status.PrefKey;
import com.torvonix.softcontroller.status.ProcessState;
import com.torvonix.third_party_apps.ThirdPartyAppsManager;
import com.torvonix.utility.downloadlib.DownloadManager;
import com.torvonix.utility.downloadlib.MethodType;
import com.torvonix.utility.downloadlib.RequestType;
import com.torvonix.utility.downloadlib.RequestWrapper;
import com.torvonix.utility.downloadlib.ResponseCallback;
import com.torvonix.utility.downloadlib.ResponseWrapper;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the state set by one checkForUpgrade call is shared by the callback
 * and by every later download and commit.
 */
final public class UpgradeHelper {

    /**
     * Set only by checkForUpgrade. Every other method reads it, so that call must come first.
     */
    private static Context appContext;
    /**
     * buildRequestUrl fills %s with the active server host through String.format.
     */
    private static String upgradeCheckUrlFormat = "https://%s/services/box/2.0/check_sc_upgrade", downloadUrlFormat = "https://%s/services/box/2.0/download_sc_file";

    /**
     * The installed versionCode. It is compared with upgradeVersionNo to decide which upgrade
     * broadcast to send.
     */
    private static int    currentVersionCode;
    /**
     * Revision taken from the check reply. It keeps its previous value when a reply does not
     * include one.
     */
    private static int    upgradeVersionNo;
    /**
     * Read once from manifest meta-data and sent with every request. It also names the RemoteTemp
     * subfolder whose presence shows that a layout download was extracted, and it is parsed as an
     * int for the third-party apps check.
     */
    private static String vendorId;
    /**
     * Replaced by the device density bucket in checkForUpgrade. It names the asset subfolder under
     * RemoteTemp and Remote and is sent with each download.
     */
    private static String screenResolution = "xxhdpi";
    private static boolean upgradeEnabled = true;
    /**
     * Latest revisions announced by the server, with -1 meaning none known. They persist between
     * callbacks so a finished layout download can chain the asset download, and commits reset them
     * to -1.
     */
    private static int remoteAssetsRevisionNo = -1, remoteLayoutRevisionNo = -1, favouriteRevisionNo = -1;
    /**
     * Tallies of stored download states. They are reset before each count because static values
     * would otherwise build up across replies.
     */
    private static int failedCount, completedCount, otherCount;
    /**
     * Sent with the check request and with layout and asset downloads, but not with the favourites
     * download.
     */
    private static int theme = 2;
    /**
     * Supplies the optional custom server that overrides the manifest server.
     */
    private static AppSettings settingsStore;

    public static void checkForUpgrade(Context context) {
        // Kept in a static field so the asynchronous callback and the helper methods can reach
        // storage and preferences.
        appContext    = context;
        settingsStore = AppSettings.getInstance(context);

        VendorProperties.load2(appContext);

        screenResolution = SoftController.getDensityBucket(context);

        try {
            // If the package cannot be found, NameNotFoundException goes to the outer handler and
            // no request is sent.
            currentVersionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;

            try {

                currentVersionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
                // This is null when no server or vendor id is available, or when reading the
                // manifest fails. In that case nothing is queued.
                String url = buildRequestUrl(upgradeCheckUrlFormat);

                if(!TextUtils.isEmpty(url)) {
                    DownloadManager downloadManager = DownloadManager.createInstance(appContext);
                    // The callback is registered under the same key before every request, both
                    // here and in downloadFile, so all replies reach responseCallback.
                    downloadManager.setCallback("UpgradeHelper", responseCallback);

                    RequestWrapper requestWrapper = new RequestWrapper(url, MethodType.POST);
                    Tags.getTag();
                    requestWrapper.setPackageName(appContext.getPackageName());
                    requestWrapper.setVendorId(vendorId);
                    // Brand and model are lowercased, trimmed and URL-encoded as UTF-8. For
                    // example, " Acme Phone" becomes "acme+phone".
                    requestWrapper.setPhoneBrand(URLEncoder.encode(Build.MANUFACTURER.toLowerCase().trim(), "UTF-8"));
                    requestWrapper.setPhoneModel(URLEncoder.encode(Build.MODEL.toLowerCase().trim(), "UTF-8"));
                    requestWrapper.setTheme(theme);
                    // Marks this as a data request, unlike the FILE_DOWNLOAD requests built by
                    // downloadFile.
                    requestWrapper.setUserRequestType(RequestType.GET_REQUEST);
                    downloadManager.addRequest(requestWrapper);
                }

            } catch(Exception e) {
                // Any failure while building or queuing the request, including encoding, is only
                // printed and is not retried.
                e.printStackTrace();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Names of favourites revision folders still to load, consumed one per processFavourites call.
     * Null means the folder has not been listed yet in the current round.
     */
    static ArrayList<String> favouriteFiles = null;

    /**
     * One handler covers three cases: the check reply, a finished download (success with an empty
     * body), and a failed download.
     */
    private static ResponseCallback responseCallback = new ResponseCallback() {

        @Override
        public void onResponse(ResponseWrapper response) {
            new StringBuilder("Res : ").append(response.getResponse());

            if(response.isSuccess()) {

                if (!TextUtils.isEmpty(response.getResponse())) {

                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponse());
                        // The reply holds data.fields, a list of column names, and data.records.
                        // Only the first record row is used.
                        JSONArray rootFields  = jsonObject.getJSONObject("data").getJSONArray("fields");
                        JSONArray records     = jsonObject.getJSONObject("data").getJSONArray("records").getJSONArray(0);

                        HashMap<String, String> mapping = new HashMap<>();

                        // Fields and the first row are paired by index, for example fields
                        // ["a","b"] with row ["1","2"] give a→1 and b→2. A row longer than the
                        // field list makes getString throw JSONException, so nothing from the
                        // reply is saved.
                        for (int i = 0; i < records.length(); i++) {
                            mapping.put(rootFields.getString(i), records.getString(i));
                        }

                        // All download and revision state lives in this private preferences file.
                        // The editor is only committed near the end, so an exception before then
                        // saves none of these values.
                        SharedPreferences        sharedPreferences = appContext.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor            = sharedPreferences.edit();

                        String revNo         = mapping.get(PrefKey.KEY_REVISION_NO.key);
                        // If the RSSI key is missing, parseLong fails. The generic catch then
                        // discards the whole reply before any download starts.
                        long   rssiThreshold = Long.parseLong(mapping.get(PrefKey.KEY_PHONE_RSSI.key));

                        editor.putLong(PrefKey.RSSI_VALUE.key, rssiThreshold);

                        // Only a present revision replaces upgradeVersionNo and the stored upgrade
                        // version. Otherwise the value from an earlier reply in this process still
                        // applies.
                        if(revNo != null) {
                            upgradeVersionNo = Integer.parseInt(revNo);
                            editor.putInt(PrefKey.UPGRADE_VERSION_PREF_KEY.key, upgradeVersionNo);
                            new StringBuilder("Added RNO :: ").append(upgradeVersionNo);
                        }

                        editor.putString(PrefKey.APP_PLAYSTORE_URL.key, mapping.get(PrefKey.KEY_PLAYSTORE_URL.key));

                        String assetsRevisionNumber        = mapping.get(PrefKey.KEY_ASSET_REVISION_NO.key);
                        String remoteAssetsRevisionNumber  = mapping.get(PrefKey.KEY_REMOTE_ASSET_REVISION_NO.key);
                        String remoteLayoutRevisionNumber  = mapping.get(PrefKey.KEY_LAYOUT_REVISION_NO.key);
                        String favoriteRevisionNumber      = mapping.get(PrefKey.FAVOURITE_REVISION_NO.key);

                        // An absent key, the literal text "null" or an empty value each skip the
                        // third-party apps check. A non-numeric vendorId makes parseInt throw
                        // here, which ends the rest of the reply handling.
                        if(mapping.get(PrefKey.THIRD_PARTY_APPS_REVISION_NO.key) != null && !mapping.get(PrefKey.THIRD_PARTY_APPS_REVISION_NO.key).equals("null")) {
                            if(!TextUtils.isEmpty(mapping.get(PrefKey.THIRD_PARTY_APPS_REVISION_NO.key))) {
                                ThirdPartyAppsManager.getInstance(appContext).downloadIfNewer(appContext, settingsStore.getCustomServerUrl(appContext), Integer.parseInt(vendorId), Integer.parseInt(mapping.get(PrefKey.THIRD_PARTY_APPS_REVISION_NO.key)), screenResolution);
                            }
                        }

                        // -1 means the reply gave no asset revision, so DynamicAssetManager is not
                        // consulted below.
                        int assetsRevNo = -1;

                        if(!TextUtils.isEmpty(assetsRevisionNumber)) {
                            assetsRevNo = Integer.parseInt(assetsRevisionNumber);
                        }

                        // The remote revision statics change only when a usable value arrives, so
                        // a missing value keeps the number from an earlier reply.
                        if(!TextUtils.isEmpty(remoteAssetsRevisionNumber) && !remoteAssetsRevisionNumber.equals("null")) {
                            remoteAssetsRevisionNo = Integer.parseInt(remoteAssetsRevisionNumber);
                        }

                        if(!TextUtils.isEmpty(remoteLayoutRevisionNumber) && !remoteLayoutRevisionNumber.equals("null")) {
                            remoteLayoutRevisionNo = Integer.parseInt(remoteLayoutRevisionNumber);
                        }

                        if(!TextUtils.isEmpty(favoriteRevisionNumber) && !favoriteRevisionNumber.equals("null")) {
                            favouriteRevisionNo = Integer.parseInt(favoriteRevisionNumber);
                        }

                        // Revisions that were last committed, with -1 when nothing has been
                        // committed yet.
                        int storedLayoutRevisionNo = sharedPreferences.getInt(PrefKey.REMOTE_LAYOUT_REVISION_NO.key, -1);
                        int storedAssetsRevisionNo = sharedPreferences.getInt(PrefKey.REMOTE_LAYOUT_ASSETS_NO.key, -1);
                        int favouritesNo           = sharedPreferences.getInt(PrefKey.FAVOURITE_REVISION_NO.key, -1);

                        // Download states stored under the file type code as the key. Each value
                        // is "state|revisionNo", or null when no download is pending.
                        String layoutFileState  = sharedPreferences.getString(Integer.toString(FileType.REMOTE_LAYOUT_FILE_TYPE.code), null);
                        String assetsFileState  = sharedPreferences.getString(Integer.toString(FileType.REMOTE_ASSETS_FILE_TYPE.code), null);
                        String favoritesState   = sharedPreferences.getString(Integer.toString(FileType.FAVOURITES_FILE_TYPE.code), null);

                        List<FileEntry> downloads = new ArrayList<>();


                        // Favourites are handled apart from layout and assets. For example, server
                        // revision 5 against stored -1 requests revision 5, whatever the
                        // RemoteTemp state.
                        if(favouriteRevisionNo > favouritesNo) {
                            new StringBuilder("Fav Revision No : ").append(favouriteRevisionNo).append(" , ").append(favouritesNo);
                            downloadFile(FileType.FAVOURITES_FILE_TYPE.code, favouriteRevisionNo);
                        }

                        // An existing RemoteTemp means an earlier download left staged files.
                        // Their stored states decide whether to commit or re-download, instead of
                        // comparing revisions.
                        if((new File(appContext.getFilesDir().getAbsolutePath() + File.separator + "RemoteTemp").exists())) {
                            failedCount = completedCount = otherCount = 0;


                            // Each stored state that parses is counted and kept. A missing or
                            // unreadable entry is left out of both the counts and the list.
                            if(!TextUtils.isEmpty(layoutFileState)) {
                                FileEntry entry = parseFileEntry(layoutFileState, FileType.REMOTE_LAYOUT_FILE_TYPE.code);
                                if(entry != null) {
                                    countState(entry);
                                    downloads.add(entry);
                                }
                            }

                            if(!TextUtils.isEmpty(assetsFileState)) {
                                FileEntry entry = parseFileEntry(assetsFileState, FileType.REMOTE_ASSETS_FILE_TYPE.code);
                                if(entry != null) {
                                    countState(entry);
                                    downloads.add(entry);
                                }
                            }

                            new StringBuilder("Complete :: ")
                                    .append(completedCount)
                                    .append(" Failed :: ")
                                    .append(failedCount)
                                    .append(" Other :: ")
                                    .append(otherCount);

                            // When every entry has completed, the install is committed. With no
                            // entries at all, 0 equals 0, but both commit numbers stay -1, so
                            // nothing is committed and RemoteTemp remains.
                            if(completedCount == downloads.size()) {
                                int layoutCommitNo = -1, assetsCommitNo = -1;
                                for(FileEntry entry: downloads) {

                                    if(entry.fileType == FileType.REMOTE_LAYOUT_FILE_TYPE.code) {
                                        layoutCommitNo = entry.revisionNo;
                                    }

                                    if(entry.fileType == FileType.REMOTE_ASSETS_FILE_TYPE.code) {
                                        assetsCommitNo = entry.revisionNo;
                                    }
                                }

                                // Both types present swaps the whole Remote folder, layout alone
                                // moves the top-level RemoteTemp entries, and assets alone moves
                                // only the density folder.
                                if(layoutCommitNo != -1 && assetsCommitNo != -1) {
                                    commitUpgrade(layoutCommitNo, assetsCommitNo);
                                } else if(layoutCommitNo != -1 && assetsCommitNo == -1) {
                                    commitLayoutFiles();
                                } else if(layoutCommitNo == -1 && assetsCommitNo != -1) {
                                    commitAssetsFiles(assetsCommitNo);
                                }


                            } else if(failedCount == downloads.size()) {
                                // When every entry failed, each download is requested again with
                                // the revision it had stored.
                                for(FileEntry entry: downloads) {
                                    downloadFile(entry.fileType, entry.revisionNo);
                                }
                            } else {
                                // In a mixed result, only entries that have not completed are
                                // requested again, and that includes ones still initiating or
                                // processing. For example, layout completed and assets failed
                                // re-requests only assets.
                                for(FileEntry entry: downloads) {
                                    if(entry.state != ProcessState.STATE_COMPLETED.code) {
                                        downloadFile(entry.fileType, entry.revisionNo);
                                    }
                                }
                            }

                        } else {
                            // With nothing staged, layout takes priority. Assets are requested
                            // here only when layout is already current; otherwise the
                            // finished-layout callback chains the asset download.
                            if(remoteLayoutRevisionNo > storedLayoutRevisionNo) {
                                downloadFile(FileType.REMOTE_LAYOUT_FILE_TYPE.code, remoteLayoutRevisionNo);
                            } else if(remoteAssetsRevisionNo > storedAssetsRevisionNo) {
                                downloadFile(FileType.REMOTE_ASSETS_FILE_TYPE.code, remoteAssetsRevisionNo);
                            }
                        }

                        // Written synchronously after the downloads are queued. It saves the RSSI
                        // threshold, upgrade revision and store URL set above.
                        editor.commit();

                        if(assetsRevNo != -1) {
                            DynamicAssetManager.checkForUpdate(appContext, assetsRevNo);
                        }

                        // The upgrade broadcast carries true only when the server revision is
                        // higher than the installed one, for example installed 40 against server
                        // 42.
                        if(currentVersionCode < upgradeVersionNo) {
                            Intent intent = new Intent("INTENT_ACTION_SC_UPGRADE_AVAILABLE");
                            intent.putExtra("INTENT_EXTRA_IS_UPGRADE_AVAILABLE", true);
                            appContext.sendBroadcast(intent);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // A successful reply with an empty body is taken as a finished file download
                    // of the reported request type.
                    SharedPreferences        sharedPreferences = appContext.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
                    // A finished layout download counts only if extraction produced
                    // RemoteTemp/<vendorId>.
                    if(response.getRequestType() == FileType.REMOTE_LAYOUT_FILE_TYPE.code && fileExists(appContext.getFilesDir().getAbsolutePath() + "/RemoteTemp/" + vendorId)) {

                        updateStoredState(sharedPreferences, ProcessState.STATE_COMPLETED.code, FileType.REMOTE_LAYOUT_FILE_TYPE.code);

                        int storedAssetsRevisionNo = sharedPreferences.getInt(PrefKey.REMOTE_LAYOUT_ASSETS_NO.key, -1);

                        // remoteAssetsRevisionNo still holds the value from the last check reply.
                        // Newer assets are fetched right after the layout, so both can be
                        // committed together.
                        if(remoteAssetsRevisionNo > storedAssetsRevisionNo) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            downloadFile(FileType.REMOTE_ASSETS_FILE_TYPE.code, remoteAssetsRevisionNo);
                        }

                    }

                    // A finished asset download counts only if RemoteTemp/<density bucket> exists.
                    if(response.getRequestType() == FileType.REMOTE_ASSETS_FILE_TYPE.code && fileExists(appContext.getFilesDir().getAbsolutePath() + "/RemoteTemp/" + screenResolution)) {
                        updateStoredState(sharedPreferences, ProcessState.STATE_COMPLETED.code, FileType.REMOTE_ASSETS_FILE_TYPE.code);
                    }

                    // The order matters: FavTemp is moved into place first, then its state is
                    // marked completed, then updateFavourites records the revision and loads the
                    // new files.
                    if(response.getRequestType() == FileType.FAVOURITES_FILE_TYPE.code && fileExists(appContext.getFilesDir().getAbsolutePath() + File.separator + "FavTemp")) {
                        UpgradeHelper.copyFavourites();
                        UpgradeHelper.updateStoredState(sharedPreferences, ProcessState.STATE_COMPLETED.code, FileType.FAVOURITES_FILE_TYPE.code);
                        UpgradeHelper.updateFavourites(response.getRevisioNo());
                    }

                    // Every finished download sends the upgrade broadcast with false.
                    Intent intent = new Intent("INTENT_ACTION_SC_UPGRADE_AVAILABLE");
                    intent.putExtra("INTENT_EXTRA_IS_UPGRADE_AVAILABLE", false);
                    appContext.sendBroadcast(intent);

                    // States are read again because the steps above may have just marked them
                    // completed. A value such as "<state>|12" gives revision 12, and -1 stands for
                    // no entry.
                    String layoutState  = sharedPreferences.getString(Integer.toString(FileType.REMOTE_LAYOUT_FILE_TYPE.code), null);
                    int layoutRevisionNo = -1;
                    int layoutFileState  = -1;
                    if(!TextUtils.isEmpty(layoutState)) {
                        layoutFileState  = Integer.parseInt(layoutState.split("\\|")[0]);
                        layoutRevisionNo = Integer.parseInt(layoutState.split("\\|")[1]);
                    }

                    String assetsState      = sharedPreferences.getString(Integer.toString(FileType.REMOTE_ASSETS_FILE_TYPE.code), null);
                    int    assetsRevisionNo = -1, assetsFileState = -1;
                    if(!TextUtils.isEmpty(assetsState)) {
                        assetsFileState  = Integer.parseInt(assetsState.split("\\|")[0]);
                        assetsRevisionNo = Integer.parseInt(assetsState.split("\\|")[1]);
                    }

                    new StringBuilder("Layout State :: ").append(layoutFileState).append(" Assets State :: ").append(assetsFileState);

                    // Both types completed swaps the whole folder, and one completed with no entry
                    // for the other commits just that one. If the other is still pending, nothing
                    // commits until its own completion arrives here.
                    if(layoutFileState == ProcessState.STATE_COMPLETED.code &&
                        assetsFileState == ProcessState.STATE_COMPLETED.code) {
                        UpgradeHelper.commitUpgrade(layoutRevisionNo, assetsRevisionNo);
                    } else if(layoutFileState == ProcessState.STATE_COMPLETED.code &&
                            assetsFileState == -1) {
                        UpgradeHelper.commitLayoutFiles();
                    } else if(layoutFileState == -1 &&
                            assetsFileState == ProcessState.STATE_COMPLETED.code) {
                        UpgradeHelper.commitAssetsFiles(assetsRevisionNo);
                    }
                }
            } else {
                // A failed layout or asset download is marked failed, so the next check with
                // RemoteTemp present requests it again. A failed favourites download leaves its
                // stored state unchanged.
                SharedPreferences sharedPreferences = appContext.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);

                if(response.getRequestType() == FileType.REMOTE_LAYOUT_FILE_TYPE.code) {
                    updateStoredState(sharedPreferences, ProcessState.STATE_FAILED.code, FileType.REMOTE_LAYOUT_FILE_TYPE.code);
                }

                if(response.getRequestType() == FileType.REMOTE_ASSETS_FILE_TYPE.code) {
                    updateStoredState(sharedPreferences, ProcessState.STATE_FAILED.code, FileType.REMOTE_ASSETS_FILE_TYPE.code);
                }
            }

        }

    };

    /**
     * One stored download state after parsing: the file type code, the revision number and the
     * process state code.
     */
    static final class FileEntry {
        int fileType;
        int revisionNo;
        int state;
    }


    /**
     * Builds a request URL from a format string. The server comes from the custom server setting
     * when that is non-empty, otherwise from manifest meta-data. Returns null when either the
     * server or the vendor id is empty, or when any lookup throws, such as a missing meta-data
     * key.
     */
    private static String buildRequestUrl(String format) {
        try {

            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);

            if(vendorId == null) {
                // Read only while vendorId is still unset, so later calls reuse the first value.
                vendorId = appInfo.metaData.get("vendorId").toString().trim();
            }

            String activeServer = appInfo.metaData.get("upgradeServerName").toString().trim();
            String customServer = settingsStore.getCustomServerUrl(appContext).toString();

            if(!TextUtils.isEmpty(customServer)) {
                activeServer = customServer;
            }

            if(TextUtils.isEmpty(activeServer) || TextUtils.isEmpty(vendorId)) {
                return null;
            }

            // The server host replaces %s in the format, giving a full https endpoint.
            return String.format(format, activeServer);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses a stored "state|revisionNo" value. Null data, a missing separator or a non-numeric
     * part makes it return null, and callers skip null.
     */
    private static FileEntry parseFileEntry(String data, int fileType) {
        try {
            // Stored as "state|revisionNo"
            String items[] = data.split("\\|");
            FileEntry fileEntry = new FileEntry();
            fileEntry.fileType   = fileType;
            fileEntry.state      = Integer.parseInt(items[0]);
            fileEntry.revisionNo = Integer.parseInt(items[1]);

            return fileEntry;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces only the state half of a stored entry and keeps its revision. It does nothing when
     * no entry exists, so a download must write its initial entry first. apply writes to disk
     * asynchronously.
     */
    private static void updateStoredState(SharedPreferences sharedPreferences, int state, int storedFileType) {
        try {
            String downloadDetails = sharedPreferences.getString(Integer.toString(storedFileType), null);
            if(!TextUtils.isEmpty(downloadDetails)) {
                String[] items  = downloadDetails.split("\\|");
                items[0] = Integer.toString(state);
                sharedPreferences.edit().putString(Integer.toString(storedFileType), items[0] + "|" + items[1]).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, children before the parent, because File.delete fails on a non-empty
     * directory. A missing path just makes delete return false.
     */
    private static void deleteRecursively(File path) {
        if(path.isDirectory()) {
            for(File item: path.listFiles()) {
                deleteRecursively(item);
            }
        }

        path.getName();
        if(path.delete()) {
            new StringBuilder("Deleted File :: ").append(path);
        } else {
            new StringBuilder("Not Deleted File :: ").append(path);
        }
    }

    /**
     * Creates Remote when it is missing. The rename in the partial commits needs this parent
     * folder to exist. mkdir creates only the last level, which is enough because the files folder
     * already exists.
     */
    private static void ensureRemoteDirectory() {
        try {

            File remoteFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + "Remote");

            if(!remoteFile.exists()) {
                remoteFile.mkdir();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the path exists. Any error while checking gives false.
     */
    private static boolean fileExists(String file) {
        try {
            File item = new File(file);
            if(item.exists()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Lists the favourites folder once per round, keeping names that start with a digit, then
     * loads the first remaining name as the loader revision and removes it. updateFavouriteRecords
     * ends by calling this again, so each completed reconciliation moves on to the next name.
     */
    private static void processFavourites() {

        try {

            File favoriteFile = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + FavouritesLoader.favDirectoryName);

            if(favouriteFiles == null && favoriteFile.exists()) {
                String[] favouriteArray = favoriteFile.list();
                favouriteFiles = new ArrayList<>();
                for(String item: favouriteArray) {
                    // Only names starting with a digit are treated as revision folders.
                    if(Character.isDigit(item.charAt(0))) {
                        favouriteFiles.add(item);
                    }
                }
            }

            if(favouriteFiles != null && !favouriteFiles.isEmpty()) {
                new StringBuilder("Processing : ").append(favouriteFiles.get(0));
                // The whole name is parsed, so "12" gives revision 12. A name such as "12a" throws
                // here and is logged, and because it is not removed, later calls try it again.
                FavouritesLoader.getInstance(appContext).revision = Integer.parseInt(favouriteFiles.get(0));
                FavouritesLoader.getInstance(appContext).load(false, null, true);
                favouriteFiles.remove(0);
            }

        } catch(Exception e) {
            Log.e("UpgradeHelper", "", e);
        }

    }

    /**
     * Queues a file download for layout, assets or favourites. It writes an initiate state with
     * the revision, switches that entry to processing, and then queues the request. Any other type
     * code does nothing.
     */
    static void downloadFile(int fileCategory, int revisionNo) {

        if(fileCategory == FileType.REMOTE_LAYOUT_FILE_TYPE.code) {

            SharedPreferences sharedPreferences = appContext.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // apply updates the in-memory preferences at once, so updateStoredState below can read
            // this entry back and change it to processing.
            editor.putString(Integer.toString(FileType.REMOTE_LAYOUT_FILE_TYPE.code), ProcessState.STATE_INITIATE.code + "|" + revisionNo).apply();

            String url = buildRequestUrl(downloadUrlFormat);

            DownloadManager downloadManager = DownloadManager.createInstance(appContext);
            downloadManager.setCallback("UpgradeHelper", responseCallback);

            RequestWrapper requestWrapper = new RequestWrapper(url, MethodType.POST);
            requestWrapper.setScreenResolution(screenResolution);
            requestWrapper.setFileType(Integer.toString(FileType.REMOTE_LAYOUT_FILE_TYPE.code));
            requestWrapper.setDestinationPathToExtract(appContext.getFilesDir().getAbsolutePath());
            requestWrapper.setRevisionNo(Integer.toString(revisionNo));
            requestWrapper.setVendorId(vendorId);
            requestWrapper.setTheme(theme);
            requestWrapper.setUserRequestType(RequestType.FILE_DOWNLOAD);

            // The state is marked processing before queuing, so a callback that arrives quickly
            // finds an entry to overwrite.
            updateStoredState(sharedPreferences, ProcessState.STATE_PROCESSING.code, FileType.REMOTE_LAYOUT_FILE_TYPE.code);
            downloadManager.addRequest(requestWrapper);

        }

        if(fileCategory == FileType.REMOTE_ASSETS_FILE_TYPE.code) {

            SharedPreferences sharedPreferences = appContext.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
            String url = buildRequestUrl(downloadUrlFormat);

            // Same initiate-then-processing sequence as the layout branch, but this entry is keyed
            // by the asset type code.
            sharedPreferences.edit().putString(Integer.toString(FileType.REMOTE_ASSETS_FILE_TYPE.code), ProcessState.STATE_INITIATE.code + "|" + revisionNo).apply();

            DownloadManager downloadManager = DownloadManager.createInstance(appContext);
            downloadManager.setCallback("UpgradeHelper", responseCallback);

            RequestWrapper requestWrapper = new RequestWrapper(url, MethodType.POST);
            requestWrapper.setScreenResolution(screenResolution);
            requestWrapper.setFileType("4");
            requestWrapper.setDestinationPathToExtract(appContext.getFilesDir().getAbsolutePath());
            requestWrapper.setRevisionNo(Integer.toString(revisionNo));
            requestWrapper.setVendorId(vendorId);
            requestWrapper.setTheme(theme);
            requestWrapper.setUserRequestType(RequestType.FILE_DOWNLOAD);

            updateStoredState(sharedPreferences, ProcessState.STATE_PROCESSING.code, FileType.REMOTE_ASSETS_FILE_TYPE.code);
            downloadManager.addRequest(requestWrapper);

        }

        // The favourites request sends no theme. Its completion is detected by FavTemp appearing
        // in the files folder.
        if(fileCategory == FileType.FAVOURITES_FILE_TYPE.code) {

            SharedPreferences sharedPreferences = appContext.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
            String url = buildRequestUrl(downloadUrlFormat);

            sharedPreferences.edit().putString(Integer.toString(FileType.FAVOURITES_FILE_TYPE.code), ProcessState.STATE_INITIATE.code + "|" + revisionNo).apply();

            DownloadManager downloadManager = DownloadManager.createInstance(appContext);
            downloadManager.setCallback("UpgradeHelper", responseCallback);

            RequestWrapper requestWrapper = new RequestWrapper(url, MethodType.POST);
            requestWrapper.setScreenResolution(screenResolution);
            requestWrapper.setFileType(String.valueOf(FileType.FAVOURITES_FILE_TYPE.code));
            requestWrapper.setDestinationPathToExtract(appContext.getFilesDir().getAbsolutePath());
            requestWrapper.setRevisionNo(Integer.toString(revisionNo));
            requestWrapper.setVendorId(vendorId);

            updateStoredState(sharedPreferences, ProcessState.STATE_PROCESSING.code, FileType.FAVOURITES_FILE_TYPE.code);
            downloadManager.addRequest(requestWrapper);

        }
    }

    /**
     * Adds one to the shared counter that matches the entry's state. Anything other than completed
     * or failed counts as other, and a null entry changes nothing.
     */
    static void countState(FileEntry entry) {
        if(entry != null) {
            ProcessState state = ProcessState.fromCode(entry.state);
            switch (state) {
                case STATE_COMPLETED:
                    completedCount++;
                    break;

                case STATE_FAILED:
                    failedCount++;
                    break;

                default:
                    otherCount++;
                    break;
            }
        }
    }

    /**
     * Replaces the whole Remote folder with RemoteTemp. Remote is moved aside first because renameTo
     * cannot move a folder onto an existing non-empty one, and is deleted once the swap succeeds.
     */
    static void commitUpgrade(int layoutRevision, int assetsRevision) {

        // The swap needs RemoteTemp to hold both the density folder and the vendor folder. If
        // either is missing, the staged folder is deleted so later checks fall back to comparing
        // revisions.
        try {

            String  localRemote      = appContext.getFilesDir().getAbsolutePath() + File.separator + "Remote";
            File    localRemoteFile  = new File(localRemote);
            File    oldRemoteFile    = new File(localRemote + "Old");

            SharedPreferences        updatePrefs      = appContext.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor updatePrefEditor = updatePrefs.edit();


            String  remoteTemp  = appContext.getFilesDir().getAbsolutePath() + File.separator + "RemoteTemp";
            File    tempFile    = new File(remoteTemp);

            if(tempFile.exists() && new File(remoteTemp + File.separator + screenResolution).exists() && new File(remoteTemp + File.separator + vendorId).exists()) {

                // A leftover RemoteOld from an interrupted swap is removed first, so the rename
                // below has a free target.
                if(oldRemoteFile.exists()) {
                    deleteRecursively(oldRemoteFile);
                }
                if(localRemoteFile.exists()) {
                    localRemoteFile.renameTo(oldRemoteFile);
                }

                // Only after the staged folder becomes Remote are both revisions recorded and both
                // state entries removed. The statics are reset to -1 so later callbacks do not
                // chain another download.
                if(tempFile.renameTo(localRemoteFile)) {
                    deleteRecursively(oldRemoteFile);
                    updatePrefEditor.putInt(PrefKey.REMOTE_LAYOUT_REVISION_NO.key, layoutRevision);
                    updatePrefEditor.putInt(PrefKey.REMOTE_LAYOUT_ASSETS_NO.key, assetsRevision);
                    updatePrefEditor.remove(Integer.toString(FileType.REMOTE_LAYOUT_FILE_TYPE.code));
                    updatePrefEditor.remove(Integer.toString(FileType.REMOTE_ASSETS_FILE_TYPE.code));
                    updatePrefEditor.apply();

                    remoteAssetsRevisionNo = -1;
                    remoteLayoutRevisionNo = -1;
                } else {
                    // If the rename fails, the old folder goes back to Remote, and RemoteTemp and
                    // its stored states stay for a retry.
                    oldRemoteFile.renameTo(localRemoteFile);
                    Log.e("UpgradeHelper", "Dir Rename failed");
                }

            } else {
                Log.e("UpgradeHelper", "Direcotry Not Present Or Directory not untar");
                if(tempFile.exists()) {
                    deleteRecursively(tempFile);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves each top-level entry of RemoteTemp into Remote, replacing any entry with the same name
     * and leaving other Remote entries, such as asset folders, in place. The layout revision comes
     * from the stored layout state. RemoteTemp is then deleted whether or not every move worked.
     */
    static void commitLayoutFiles() {

        try {

            SharedPreferences        updatePrefs      = appContext.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor updatePrefEditor = updatePrefs.edit();

            String  localRemote     = appContext.getFilesDir().getAbsolutePath() + File.separator + "Remote/";
            String  remoteTemp      = appContext.getFilesDir().getAbsolutePath() + File.separator + "RemoteTemp/";
            File    remoteTempFile;
            File    localRemoteFile;

            FileEntry layoutEntry = parseFileEntry(updatePrefs.getString(Integer.toString(FileType.REMOTE_LAYOUT_FILE_TYPE.code), null), FileType.REMOTE_LAYOUT_FILE_TYPE.code);

            // list returns null when RemoteTemp is missing. The loop then throws and the generic
            // catch ends the commit.
            String tempRemoteFiles[] = new File(remoteTemp).list();

            for(String item: tempRemoteFiles) {
                remoteTempFile   = new File(remoteTemp + item);
                localRemoteFile  = new File(localRemote + item);

                if(remoteTempFile.exists()) {
                    if( localRemoteFile.exists()) {
                        deleteRecursively(localRemoteFile);
                    }

                    ensureRemoteDirectory();

                    if(remoteTempFile.renameTo(localRemoteFile)) {
                        // Preferences are written after each successful move. They repeat the same
                        // values, so one successful move is enough to record the revision.
                        if(layoutEntry != null) updatePrefEditor.putInt(PrefKey.REMOTE_LAYOUT_REVISION_NO.key, layoutEntry.revisionNo);
                        updatePrefEditor.remove(Integer.toString(FileType.REMOTE_LAYOUT_FILE_TYPE.code));
                        remoteLayoutRevisionNo = -1;
                        updatePrefEditor.apply();
                    }
                }

            }

            //Temporary directory delete
            File prevRemoteDir = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + "RemoteTemp");

            if(prevRemoteDir.exists()) {
                deleteRecursively(prevRemoteDir);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces only Remote/<density bucket> with the staged one and records the given asset
     * revision. RemoteTemp is deleted only when the staged density folder existed.
     */
    static void commitAssetsFiles(int assetsRevision) {
        try {

            SharedPreferences        updatePrefs      = appContext.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor updatePrefEditor = updatePrefs.edit();

            String localRemote      = appContext.getFilesDir().getAbsolutePath() + File.separator + "Remote/"     + screenResolution;
            String remoteTemp       = appContext.getFilesDir().getAbsolutePath() + File.separator + "RemoteTemp/" + screenResolution;
            File   localRemoteFile  = new File(localRemote);
            File   remoteTempFile   = new File(remoteTemp);

            if(remoteTempFile.exists()) {
                if( localRemoteFile.exists()) {
                    deleteRecursively(localRemoteFile);
                }

                ensureRemoteDirectory();

                // The asset state entry is removed only when the rename succeeds. A failed rename
                // leaves it for the next check.
                if(remoteTempFile.renameTo(localRemoteFile)) {
                    updatePrefEditor.putInt(PrefKey.REMOTE_LAYOUT_ASSETS_NO.key, assetsRevision);
                    updatePrefEditor.remove(Integer.toString(FileType.REMOTE_ASSETS_FILE_TYPE.code));
                    remoteAssetsRevisionNo = -1;
                    updatePrefEditor.apply();
                }

                //Temporary directory delete
                File prevRemoteDir = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + "RemoteTemp");

                if(prevRemoteDir.exists()) {
                    deleteRecursively(prevRemoteDir);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the favourites folder with FavTemp by deleting and then renaming. Nothing happens
     * when FavTemp is absent.
     */
    static void copyFavourites() {

        try {

            String    srcFavDir           = appContext.getFilesDir().getAbsolutePath() + File.separator + FavouritesLoader.favDirectoryName;
            String    destFavDir          = appContext.getFilesDir().getAbsolutePath() + File.separator + "FavTemp";
            File      srcFavoritesDirFile = new File(srcFavDir);
            File      destFavDirFile      = new File(destFavDir);

            if(destFavDirFile.exists()) {

                if(srcFavoritesDirFile.exists()) {
                    deleteRecursively(srcFavoritesDirFile);
                }

                if(destFavDirFile.renameTo(srcFavoritesDirFile)) {

                    // These named files in the files folder are deleted only after the rename
                    // succeeds. Missing ones are harmless because delete just returns false.
                    String[] unwantedFiles = new String[3];
                    unwantedFiles[0] = "FavTemp.tar";
                    unwantedFiles[1] = "favourite.tar.bz2";
                    unwantedFiles[2] = "touuuuuuched";

                    for(String item: unwantedFiles) {
                        File file = new File(appContext.getFilesDir().getAbsolutePath() + File.separator + item);
                        deleteRecursively(file);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("UpgradeHelper", "copyFavorites: ", e);
        }

    }

    /**
     * Only setEntries does any work: it reads the saved favourites and matches them against the
     * groups the loader reported.
     */
    private static ItemsCallback favouriteListener = new ItemsCallback() {
        @Override
        public void start() {

        }

        @Override
        public void setEntries(List<ButtonGroup> buttonGroups) {
            Shortcut[] favorites = FavouritesDao.getInstance(appContext).getFavourites2();
            updateFavouriteRecords(buttonGroups, favorites);
        }

        @Override
        public void setPlaylist(Shortcut currentPlaylist) {

        }

        @Override
        public void stop() {

        }
    };

    /**
     * Records the revision in preferences and in FavouritesData, attaches favouriteListener, and
     * clears the loader's categories. favouriteFiles is then set to null so processFavourites
     * lists the folder again before starting the first load.
     */
    static void updateFavourites(int revisionNo) {
        try {
            AppSettings settings = settingsStore;

            SharedPreferences prefs   = settings.context.getSharedPreferences("sc_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt(PrefKey.FAVOURITE_REVISION_NO.key, revisionNo);
            editor.apply();

            FavouritesData.getInstance(appContext).version = revisionNo;
            FavouritesLoader.getInstance(appContext).listener = favouriteListener;
            FavouritesLoader favouritesLoader = FavouritesLoader.getInstance(appContext);
            if(favouritesLoader.categories != null) {
                favouritesLoader.categories.clear();
            }
            favouriteFiles = null;
            processFavourites();
        } catch(Exception e) {
            Log.e("UpgradeHelper", "Exception : updateFavourites : ", e);
        }

    }

    /**
     * For each saved favourite, the first group whose shortcuts contain it supplies fresh icon,
     * name, code and package values, which are written to favourites_tbl. A favourite found in no
     * group is removed. Afterwards the next revision folder is processed.
     */
    static void updateFavouriteRecords(List<ButtonGroup> buttonGroups, Shortcut[] favouritesTbl) {

        try {

            if(favouritesTbl != null) {

                for(Shortcut favoriteItem: favouritesTbl) {

                    boolean updated = false;
                    for(ButtonGroup buttonGroup: buttonGroups) {
                        if(buttonGroup.shortcuts.contains(favoriteItem)) {

                            FavouritesDao favouritesDao = FavouritesDao.getInstance(appContext);

                            // The loaded shortcut equal to the saved one provides the new field
                            // values.
                            Shortcut logoFromXml = buttonGroup.shortcuts.get(buttonGroup.shortcuts.indexOf(favoriteItem));

                            try {

                                SQLiteDatabase db = favouritesDao.getDatabase();
                                ContentValues updateRecord = new ContentValues();
                                updateRecord.put("fav_icon_url",     logoFromXml.subtitle);
                                updateRecord.put("fav_name",         logoFromXml.title);
                                updateRecord.put("fav_code",         logoFromXml.type);
                                updateRecord.put("fav_package_name", logoFromXml.packageName);

                                // Rows are matched on item id, category and vendor number, taken
                                // from the loaded shortcut's id, keyCode and position. The count
                                // of changed rows is logged.
                                int result = db.update("favourites_tbl", updateRecord, "fav_item_id=? AND fav_category=? AND vendor_no=?", new String[] { String.valueOf(logoFromXml.id), String.valueOf(logoFromXml.keyCode), String.valueOf(logoFromXml.position) });

                                Log.e("DbHelper", "Update Result : " + String.valueOf(result));

                            } catch (Exception e) {
                                Log.e("DbHelper", "Exception updateRecord : ", e);
                            }

                            // Marked updated even if the database write threw, so a favourite
                            // still present in the loaded data is never removed.
                            updated = true;
                            break;
                        }
                    }

                    if(!updated) {
                        FavouritesDao.getInstance(appContext).removeFavourite(favoriteItem);
                    }

                }
            }

            // Moves on to the next revision folder. Once the list is empty, this call does
            // nothing.
            processFavourites();

        } catch(Exception e) {
        }

    }

}
