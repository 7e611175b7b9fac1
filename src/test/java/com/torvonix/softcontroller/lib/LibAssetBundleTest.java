package com.torvonix.softcontroller.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.stub.server.BoxServer;
import com.torvonix.utility.downloadlib.DownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The gamepad asset bundle the box announces is downloaded from the server and extracted. */
@RunWith(RobolectricTestRunner.class)
public class LibAssetBundleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final LibLink link = new LibLink();
    private BoxServer server;

    @After
    public void tearDown() throws Exception {
        link.close();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void announcedBundleIsDownloadedAndExtracted() throws Exception {
        // The active network is set to a connected Wi-Fi one before anything is downloaded.
        shadowOf((ConnectivityManager) link.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Clearing the static singleton makes DownloadManager be created anew in this test rather
        // than reused from an earlier one.
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        String density = SoftController.getDensityBucket(link.app);
        File content = folder.newFolder("bundle");
        new File(content, density).mkdir();
        Files.write(new File(content, density + "/x18p_button_a.png").toPath(), "PNG".getBytes(StandardCharsets.UTF_8));
        File root = folder.newFolder("server");
        new File(root, "files/2").mkdirs();
        // The host's tar packs files/2/3.tar.bz2 with bzip2, with the density folder at the
        // archive root. The 3 matches the asset version the box announces below, and a nonzero
        // exit fails the test here.
        Process tar = new ProcessBuilder("tar", "-cjf", new File(root, "files/2/3.tar.bz2").getPath(), "-C", content.getPath(), density).start();
        assertEquals(0, tar.waitFor());
        // The server serves the root folder on port 47443, using the keystore under stubs/server.
        server = new BoxServer(root);
        server.start(47443, new File("stubs/server/server.p12"), "standin");

        link.bluetooth();
        link.box.assetVersion = 3;
        link.connectBluetooth();

        final File asset = new File(link.app.getFilesDir(), density + "/x18p_button_a.png");
        // The stored assets_version reaching 3 marks the bundle as handled; only then is the
        // extracted file checked under the app's files directory.
        LibLink.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return link.app.getSharedPreferences("asset_pref", 0).getInt("assets_version", -1) == 3;
            }
        }, 15000);
        assertTrue(asset.exists());
        assertEquals("PNG", new String(Files.readAllBytes(asset.toPath()), StandardCharsets.UTF_8));
    }
}
