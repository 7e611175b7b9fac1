/*
 * Runs the app's update paths against a local HTTPS BoxServer that serves the temporary folder
 * root. The folder holds upgrade.properties, which release writes, and archives at
 * files/<type>/<revision>.tar.bz2, which serve builds. Most tests call
 * UpgradeHelper.checkForUpgrade and poll the "sc_pref" preferences and the files directory until
 * the expected revision is recorded. Other tests drive the notification counter, the third-party
 * apps list and the DownloadManager callbacks directly. Each test resets three singletons and
 * writes revision 0 before it starts the server with startServer, and tearDown stops the server.
 */
package com.torvonix.utility.downloadlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.AppSettings;
import com.torvonix.softcontroller.LoadingScreen;
import com.torvonix.softcontroller.NotificationUtils;
import com.torvonix.softcontroller.UpgradeHelper;
import com.torvonix.softcontroller.action.RemoteLoader;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.ui.MediaGroup;
import com.torvonix.stub.server.BoxServer;
import com.torvonix.third_party_apps.AppsActivity;
import com.torvonix.third_party_apps.ThirdPartyAppsManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Updates from the server (the stand-in in stubs/, on the manifest's upgradeServerName) through the download library. */
@RunWith(RobolectricTestRunner.class)
public class DlServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * The folder BoxServer serves; release, serve and the notification test write into it.
     */
    private File root;
    /**
     * Set only by startServer, so tearDown stops it only when a test started one.
     */
    private BoxServer server;
    /**
     * Holds the revisions and download states the update code records; tests poll it as their
     * completion signal.
     */
    private SharedPreferences scPref;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = tmp.newFolder("server");
        scPref = app.getSharedPreferences("sc_pref", 0);
        // The connectivity shadow reports a connected Wi-Fi network as the active one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // These singletons hold the first Context they are given: give each test its own.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ThirdPartyAppsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        // Every test starts with revision 0 in upgrade.properties;
        // newerAppRevisionMakesTheSplashAskForTheUpdate overwrites it with 99.
        release("0");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer(BoxServer box) throws Exception {
        server = box;
        // The server listens on 47443, the port the DownloadManager test addresses as
        // localhost:47443, using the key store in stubs/server.
        server.start(47443, new File("stubs/server/server.p12"), "standin");
    }

    private void release(String revision) throws Exception {
        // Only revision_no varies between tests; the other two properties are written with the
        // same values every time.
        Files.write(new File(root, "upgrade.properties").toPath(),
                ("revision_no=" + revision + "\nphone_bt_rssi=-80\nplaystore_url=market://details?id=x\n").getBytes("UTF-8"));
    }

    /** Puts files/<type>/<revision>.tar.bz2 holding the given entries (path, text) in the server's folder. */
    private void serve(int type, int revision, String... entries) throws Exception {
        File content = tmp.newFolder();
        // Entries come in path and text pairs, so their count must be even or entries[i + 1] runs
        // past the array.
        for (int i = 0; i < entries.length; i += 2) {
            File f = new File(content, entries[i]);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), entries[i + 1].getBytes("UTF-8"));
        }
        File dir = new File(root, "files/" + type);
        dir.mkdirs();
        // With -C and the top-level names listed, the archive paths are relative: serve(3, 7,
        // "1/default_remote.json", ...) gives files/3/7.tar.bz2 holding 1/default_remote.json. The
        // system tar must support -j for bzip2, and a nonzero exit fails the test.
        List<String> cmd = new ArrayList<>(Arrays.asList("tar", "-cjf", new File(dir, revision + ".tar.bz2").getAbsolutePath(), "-C", content.getAbsolutePath()));
        cmd.addAll(Arrays.asList(content.list()));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s of wall time; every 20 ms poll idles the main looper so callbacks
        // posted there run between checks.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void newerLayoutIsDownloadedCommittedAndLoadedByTheRemoteScreen() throws Exception {
        String bundled = new String(readAll(app.getAssets().open("1/default_remote.json")), "UTF-8");
        // The replace only changes the text when the bundled file spells the version exactly as
        // "version": "1"; the final assertion on "7" depends on it.
        serve(3, 7, "1/default_remote.json", bundled.replace("\"version\": \"1\"", "\"version\": \"7\""));
        // The icon path starts with the device's density bucket, so the asset archive matches the
        // bucket the app computes.
        serve(4, 3, SoftController.getDensityBucket(app) + "/power.png", "icon");
        startServer(new BoxServer(root));
        UpgradeHelper.checkForUpgrade(app);
        // The layout comes first, the assets after it; both complete, then RemoteTemp becomes Remote.
        waitFor(() -> scPref.getInt("layout_revision_no", -1) == 7 && scPref.getInt("remote_asset_revision_no", -1) == 3);
        // After the commit the layout is under Remote and the temporary folder no longer exists.
        assertTrue(new File(app.getFilesDir(), "Remote/1/default_remote.json").exists());
        assertFalse(new File(app.getFilesDir(), "RemoteTemp").exists());
        // Clearing extraData first means the wait below can only end once load has set it again.
        SoftController.getInstance(app).extraData = null;
        RemoteLoader.load(app, "default_remote");
        waitFor(() -> SoftController.getInstance(app).extraData != null);
        // Only the served layout carries "7", so the loaded group shows that the committed file
        // was read rather than the bundled one.
        assertEquals("7", ((MediaGroup) SoftController.getInstance(app).extraData).name);
    }

    @Test
    public void newerFavouritesReplaceTheFavouritesFolder() throws Exception {
        serve(6, 4, "4/favourite.json", "{\"categories\":[]}");
        startServer(new BoxServer(root));
        UpgradeHelper.checkForUpgrade(app);
        waitFor(() -> scPref.getInt("favourite_json_revision_no", -1) == 4);
        assertTrue(new File(app.getFilesDir(), "FavDir/4/favourite.json").exists());
        assertFalse(new File(app.getFilesDir(), "FavTemp").exists());
        // The value stored under the type number has the form state|revision, here state 2 for
        // revision 4.
        assertEquals("2|4", scPref.getString("6", null));
    }

    @Test
    public void downloadManagerHandsEachResultToTheCallbacks() throws Exception {
        serve(3, 2, "1/default_remote.json", "{}");
        startServer(new BoxServer(root));
        // A thread-safe list, because the callback may add results while the waitFor loop reads
        // its size.
        final List<ResponseWrapper> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        DownloadManager manager = DownloadManager.createInstance(app);
        manager.setCallback("test", results::add);
        manager.addRequest(new RequestWrapper("https://localhost:47443/services/box/2.0/check_sc_upgrade", MethodType.GET));
        // A null method type makes the server answer 400 with the text checked below, so the
        // callbacks get one success and one failure.
        manager.addRequest(new RequestWrapper("https://localhost:47443/services/box/2.0/nothing", null));
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(0).isSuccess());
        assertTrue(results.get(0).getResponse().contains("\"layout_revision_no\""));
        assertEquals(400, results.get(1).getCode());
        assertEquals("Invalid request method!", results.get(1).getResponse());
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void truncatedDownloadIsRefused() throws Exception {
        serve(3, 8, "1/default_remote.json", "{\"name\":\"cut\"}");
        startServer(new BoxServer(root) {
            @Override
            protected byte[] body(byte[] fileReply) {
                // Ten bytes short of the size the reply announces.
                return Arrays.copyOf(fileReply, fileReply.length - 10);
            }
        });
        UpgradeHelper.checkForUpgrade(app);
        // The size header no longer matches: the download is recorded as failed (state 3) and nothing is committed.
        waitFor(() -> "3|8".equals(scPref.getString("3", null)));
        assertFalse(new File(app.getFilesDir(), "Remote/1").exists());
        assertEquals(-1, scPref.getInt("layout_revision_no", -1));
    }

    @Test
    public void downloadThatNeverMatchesItsChecksumIsRecordedAsFailed() throws Exception {
        serve(3, 8, "1/default_remote.json", "{\"name\":\"bad\"}");
        startServer(new BoxServer(root) {
            @Override
            protected byte[] body(byte[] fileReply) {
                byte[] corrupt = fileReply.clone();
                // Flipping the lowest bit of the last byte keeps the length and changes the SHA-1.
                corrupt[corrupt.length - 1] ^= 1;
                return corrupt;
            }
        });
        UpgradeHelper.checkForUpgrade(app);
        // Every copy has the right size but another SHA-1: the re-downloads end in a failure (state 3).
        waitFor(() -> "3|8".equals(scPref.getString("3", null)));
        assertEquals(-1, scPref.getInt("layout_revision_no", -1));
    }

    @Test
    public void checksumThatReadsAsNaNStillMatches() throws Exception {
        serve(3, 8, "1/default_remote.json", "{\"name\":\"8\"}");
        // Bytes after the archive's end are not extracted: pad the file until its SHA-1 reads as NaN.
        File file = new File(root, "files/3/8.tar.bz2");
        byte[] data = Files.readAllBytes(file.toPath());
        byte[] padded = Arrays.copyOf(data, data.length + 4);
        // The first 8 digest bytes, read as a little-endian double, are NaN only when all 11
        // exponent bits are ones and the fraction is nonzero. That is about one digest in 2048, so
        // the loop tries big-endian counters in the 4 padding bytes until one hits.
        for (int n = 0; !Double.isNaN(ByteBuffer.wrap(MessageDigest.getInstance("SHA1").digest(padded)).order(ByteOrder.LITTLE_ENDIAN).getDouble()); n++) {
            ByteBuffer.wrap(padded, data.length, 4).putInt(n);
        }
        Files.write(file.toPath(), padded);
        startServer(new BoxServer(root));
        UpgradeHelper.checkForUpgrade(app);
        // The update only succeeds if the NaN checksum is still taken as a match.
        waitFor(() -> scPref.getInt("layout_revision_no", -1) == 8);
    }

    @Test
    public void retriedLayoutRecordsTheRevisionItCommitted() throws Exception {
        serve(3, 8, "1/default_remote.json", "{\"name\":\"8\"}");
        AtomicBoolean cut = new AtomicBoolean(true);
        startServer(new BoxServer(root) {
            @Override
            protected byte[] body(byte[] fileReply) {
                // The first check gets cut replies; once cut is cleared, later replies are whole.
                return cut.get() ? Arrays.copyOf(fileReply, fileReply.length - 10) : fileReply;
            }
        });
        UpgradeHelper.checkForUpgrade(app);
        waitFor(() -> "3|8".equals(scPref.getString("3", null)));
        // The server has published revision 9 by the next check, which first retries the failed revision 8.
        serve(3, 9, "1/default_remote.json", "{\"name\":\"9\"}");
        cut.set(false);
        UpgradeHelper.checkForUpgrade(app);
        // The key for type 3 is removed once the retried download completes.
        waitFor(() -> !scPref.contains("3"));
        // 8 rather than 9: the retry records the revision it actually committed, not the newest
        // one published.
        assertEquals(8, scPref.getInt("layout_revision_no", -1));
    }

    @Test
    public void newerAppRevisionMakesTheSplashAskForTheUpdate() throws Exception {
        release("99");
        startServer(new BoxServer(root));
        UpgradeHelper.checkForUpgrade(app);
        waitFor(() -> scPref.getInt("upgrade_version", -1) == 99);
        // The splash screen reads upgrade_version when it is set up and shows the update dialog.
        Robolectric.buildActivity(LoadingScreen.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.msg_update_dialog), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void twoNewRecordsGiveTwoSystemNotifications() throws Exception {
        // A fresh app; the server has two records (fewer than the three the count reply may carry).
        for (int counter = 1; counter <= 2; counter++) {
            Files.createDirectories(new File(root, "notifications").toPath());
            // Each record has an id of 100 plus its counter and an out_mod_counter equal to the
            // counter, giving ids 101 and 102 with counters 1 and 2.
            Files.write(new File(root, "notifications/" + counter + ".json").toPath(), ("{\"user_notification_id_pk\":" + (100 + counter)
                    + ",\"description\":\"offer " + counter + "\",\"action\":1,\"action_params\":\"\",\"start_time\":\"2020-01-01 00:00:00\","
                    + "\"end_time\":\"2099-01-01 00:00:00\",\"out_mod_counter\":\"" + counter + "\"}").getBytes("UTF-8"));
        }
        startServer(new BoxServer(root));
        NotificationUtils.init(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).size() == 2);
        // android.text is the extra that holds a notification's text.
        assertEquals("offer 1", shadowOf(manager).getNotification(101).extras.getString("android.text"));
        assertEquals("offer 2", shadowOf(manager).getNotification(102).extras.getString("android.text"));
        // oldCounter ends at 2, the highest out_mod_counter of the two records.
        assertEquals(2, app.getSharedPreferences("notifications-pref.xml", 0).getInt("oldCounter", 0));
    }

    @Test
    public void appsListShowsInAppsActivityAndTheSideMenu() throws Exception {
        serve(5, 2, "third_party_apps.json", "{\"data\":[{\"id\":1,\"title\":\"Movies\",\"icon_url\":\"\",\"app_url\":\"com.example.movies\","
                + "\"description\":\"Films on the box\",\"packageName\":\"com.example.movies\"}]}");
        startServer(new BoxServer(root));
        List<Intent> menu = new ArrayList<>();
        // The side-menu entry arrives as a local broadcast, so a receiver collects every one sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                menu.add(intent);
            }
        }, new android.content.IntentFilter("action-add-side-menu-item"));
        UpgradeHelper.checkForUpgrade(app);
        // The wait ends only when both the apps revision is recorded and a menu broadcast has
        // arrived.
        waitFor(() -> scPref.getInt("third_party_apps_revision_no_temp", -1) == 2 && !menu.isEmpty());
        assertEquals(app.getString(R.string.third_party_apps), menu.get(0).getStringExtra("menu-label"));
        Intent open = menu.get(0).getParcelableExtra("intent-for-menu-click");
        assertEquals(AppsActivity.class.getName(), open.getComponent().getClassName());
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class, open).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out the list makes it create child views; without this
        // getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Movies", ((TextView) list.getChildAt(0).findViewById(R.id.txt_app_name)).getText().toString());
        // The one listed app shows the install label on its button.
        assertEquals(app.getString(R.string.install_app), ((TextView) list.getChildAt(0).findViewById(R.id.btn_install)).getText().toString());
    }
}
