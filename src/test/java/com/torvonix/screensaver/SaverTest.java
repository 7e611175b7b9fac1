/*
 * Tests the screensaver photo flow. It uses a content provider that answers `MediaStore` queries
 * with three PNGs written to a temporary folder, and a `ScreensaverReceiver` box listening on a
 * local port. Setup clears five singletons, then points the manager at the loopback address. It
 * records every listener and callback event as a short label in `events`, which tests poll with
 * `await`. Uploads are checked by the box's counts and by comparing stored files byte for byte.
 * Search timeouts and dialogs are checked by advancing the main looper's clock.
 */
package com.torvonix.screensaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvonix.screensaver.callback.ScreensaverListener;
import com.torvonix.screensaver.callback.ServiceCallback;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.lib.LibLink;
import com.torvonix.stub.screensaver.ScreensaverReceiver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Screensaver: picking photos and sending them to the box (the menu entry's search: SaverRemoteTest). */
@RunWith(RobolectricTestRunner.class)
public class SaverTest {
    /**
     * The NSD type the manager's search registers for; listener lookups and announcements use the
     * same key.
     */
    private static final String TYPE = "_x18pdaydream._tcp.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ScreensaverManager manager;
    private ScreensaverReceiver box;
    /**
     * A `CopyOnWriteArrayList` lets callbacks append from any thread while the test's polls
     * iterate it without a `ConcurrentModificationException`.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Static because Robolectric creates the provider itself; `setUp` sets the folder before
     * registering the provider.
     */
    private static File photos;

    /** Stands in for the phone's MediaStore: the images are the files of the run's photo folder. */
    public static final class FolderMediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each row holds the absolute path and the folder name, so the caller's projection
            // must have exactly two columns in that order, or `addRow` throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            File[] files = photos.listFiles();
            // `listFiles` has no defined order; sorting pins `IMG_0`, `IMG_1` and `IMG_2` to grid
            // positions 0, 1 and 2, which the tests click by position.
            Arrays.sort(files);
            for (File f : files) {
                cursor.addRow(new Object[] {f.getAbsolutePath(), photos.getName()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: inserts return null, and deletes and updates change no
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh process: no singleton kept from an earlier test's application.
        for (Class<?> c : Arrays.asList(ScreensaverManager.class, NsdClient.class, DataChannel.class, NetworkMonitor.class,
                SoftController.class)) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        photos = tmp.newFolder("Camera");
        // Images are 40, 50 and 60 pixels wide and 30 high, and each pixel is its colour XOR x·y.
        // For example, pixel (3,2) of `IMG_1` is 0xFFE91E63 ^ 6. The files therefore differ in
        // content, so a byte comparison tells which one arrived.
        int[] colours = {0xFF2196F3, 0xFFE91E63, 0xFF4CAF50};
        for (int i = 0; i < colours.length; i++) {
            BufferedImage image = new BufferedImage(40 + 10 * i, 30, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, colours[i] ^ (x * y));
                }
            }
            ImageIO.write(image, "png", new File(photos, "IMG_" + i + ".png"));
        }
        // Registered under the `MediaStore` authority, so the gallery's media queries reach
        // `FolderMediaProvider`.
        Robolectric.setupContentProvider(FolderMediaProvider.class, MediaStore.AUTHORITY);
        // The box stores received photos in `tmp/box`, where the upload test reads `photo_1` and
        // `photo_2`.
        box = new ScreensaverReceiver(tmp.newFolder("box"));
        manager = ScreensaverManager.getInstance(app);
        // The box's address, as MainActivity hands it over from the box's network info.
        manager.serviceName = "127.0.0.1";
        // Labels are compared literally in the tests, for example `found` before opening the
        // gallery.
        manager.setListener(new ServiceCallback() {
            public void onError(Throwable throwable, int code) { events.add("error " + code); }
            public void onStarted() { events.add("searching"); }
            public void onConnected() { events.add("connected"); }
            public void onSuccess() { events.add("timeout"); }
        });
        manager.setCallback(new ScreensaverListener() {
            public void onTransferStarted() { events.add("sending"); }
            public void onNetworkError() { events.add("failed"); }
            public void onServiceNotDefault() { events.add("not default"); }
            public void onServiceDefault() { events.add("default"); }
            public void onServiceFound() { events.add("found"); }
            public void onNoDiskSpace() { events.add("no space"); }
            public void onSessionOngoing(int code) { events.add("busy"); }
            public void onFileSent(int count) { events.add("sent " + count); }
            public void onError(Throwable throwable) { events.add("transfer error"); }
        });
    }

    @After
    public void tearDown() {
        // Sets `stopped` on the data channel singleton before the box is closed.
        DataChannel.getInstance().stopped = true;
        box.close();
    }

    @Test
    public void galleryShowsThePicturesOfTheFolder() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        // Three rows, one per PNG returned by the provider.
        assertEquals(3, grid.getAdapter().getItemCount());
        // Idling lets the grid lay out its children; before that `getChildAt` may return null.
        ShadowLooper.idleMainLooper();
        assertTrue(grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ImageView icon = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgView);
        // The item's icon must have been created from the `selected_icon` resource.
        assertEquals(R.drawable.selected_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(android.view.View.VISIBLE, gallery.findViewById(R.id.bottomPanel).getVisibility());
    }

    @Test
    public void twoChosenPicturesArriveAtTheBoxWithTheSameBytes() throws Exception {
        manager.start();
        announceBox();
        // The gallery is opened only after the box has been found, so sharing has a target.
        await(() -> events.contains("found"));
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity gallery = controller.get();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        ShadowLooper.idleMainLooper();
        // Positions 0 and 2 are `IMG_0` and `IMG_2`, matched below against `sent[0]` and
        // `sent[2]`.
        grid.getChildAt(0).performClick();
        grid.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();

        gallery.findViewById(R.id.btnShare).performClick();
        // The first wait ends when both photos are stored or the gallery finishes; the second then
        // requires the gallery to finish.
        await(() -> box.getStoredCount() == 2 || gallery.isFinishing());
        await(gallery::isFinishing);
        // The box must have been told of exactly two photos.
        assertEquals(2, box.getAnnouncedCount());
        File[] sent = photos.listFiles();
        Arrays.sort(sent);
        File received = new File(tmp.getRoot(), "box");
        // Stored names are numbered from 1 in selection order: `photo_1` holds `IMG_0` and
        // `photo_2` holds `IMG_2`.
        assertArrayEquals(Files.readAllBytes(sent[0].toPath()), Files.readAllBytes(new File(received, "photo_1").toPath()));
        assertArrayEquals(Files.readAllBytes(sent[2].toPath()), Files.readAllBytes(new File(received, "photo_2").toPath()));
        // the progress dialog showed "x of 2" and closed when the last photo was confirmed
        Dialog progress = gallery.transferDialog;
        assertTrue(progress != null && !progress.isShowing());
        // The dialog's status text is `dialog_message` filled with "1" and "2".
        assertEquals(app.getString(R.string.dialog_message, "1", "2"), gallery.transferDialog.statusText.getText().toString());
    }

    @Test
    public void boxWithoutSpaceEndsTheUploadWithTheDiskSpaceMessage() throws Exception {
        // Zero free space on the box is expected to end the upload before any photo is stored.
        box.setFreeSpace(0);
        manager.start();
        announceBox();
        await(() -> events.contains("found"));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        ShadowLooper.idleMainLooper();
        grid.getChildAt(1).performClick();
        gallery.findViewById(R.id.btnShare).performClick();
        await(gallery::isFinishing);
        // The toast text comes from the `err_diskspacce` resource.
        assertEquals(app.getString(R.string.err_diskspacce), ShadowToast.getTextOfLatestToast());
        assertEquals(0, box.getStoredCount());
    }

    @Test
    public void searchTimeoutInTheGalleryShowsTheGuideAndOkClosesIt() throws Exception {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        manager.start();
        final NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        // The clock is advanced only after the listener exists, so the search timeout is already
        // scheduled.
        await(() -> shadowOf(nsd).getDiscoveryListeners(TYPE) != null);
        // Moves the main looper forward by `NsdClient.searchTimeout` milliseconds, firing the
        // timeout without real waiting.
        ShadowLooper.idleMainLooper(NsdClient.searchTimeout, TimeUnit.MILLISECONDS);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InstructionDialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.instruction_1), ((TextView) dialog.findViewById(R.id.txtInstaruction)).getText().toString());
        assertTrue(((ImageView) dialog.findViewById(R.id.imgInstaruction)).getDrawable() instanceof AnimationDrawable);
        // Pressing OK on the guide dialog is expected to finish the gallery.
        dialog.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void guideOfAVendorWithoutAnAnimationShowsWithNoImage() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Set before the dialog is built; the dialog is then expected to show with no drawable.
        manager.vendorId = "2";
        InstructionDialog dialog = new InstructionDialog(gallery);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals(null, ((ImageView) dialog.findViewById(R.id.imgInstaruction)).getDrawable());
    }

    @Test
    public void cancelledStoragePermissionRequestShowsTheSettingsHint() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Empty permission and result arrays are what a cancelled permission request delivers;
        // 1005 is the request code the test passes.
        gallery.onRequestPermissionsResult(1005, new String[0], new int[0]);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The box announces its photo service; NSD hands its address to the app's listeners. */
    private void announceBox() throws Exception {
        final NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        await(() -> shadowOf(nsd).getDiscoveryListeners(TYPE) != null);
        // The announced name ends with the box's loopback address, and the port is the box's
        // listening port.
        LibLink.handOverNsdService(nsd, TYPE, "x18pdd127.0.0.1", box.getPort());
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Fails after 10 s, idling the main looper every 20 ms so posted callbacks can run between
        // checks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
