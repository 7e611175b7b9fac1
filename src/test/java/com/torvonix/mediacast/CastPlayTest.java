/*
 * Checks casting pictures end to end against a local renderer. The setup builds a CastRig and
 * connects it, then makes two pictures and selects both in the listing's grid. It shares the
 * selection and hands the resulting intent to the remote screen. Setup only finishes once the
 * renderer has fetched at least one picture, so every test can read `fetchedUris.get(0)` and
 * `fetchedBytes.get(0)`. Tests then read the renderer's recorded calls or drive the
 * `MediaCastController` singleton, and `tearDown` closes the rig, which stops playback and clears
 * the singletons.
 */
package com.torvonix.mediacast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.mediacast.activity.MediaListingActivity;
import com.torvonix.mediacast.controller.MediaCastController;
import com.torvonix.softcontroller.MainActivity;
import com.torvonix.stub.renderer.ShareOnTvRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** Pictures shared from the listing screen reach the remote screen, which casts them to the renderer. */
@RunWith(RobolectricTestRunner.class)
public class CastPlayTest {
  private CastRig rig;
  /**
   * Index matters: `pictures[0]` is expected as the first fetch and `pictures[1]` as the second.
   */
  private File[] pictures;
  /**
   * Fetched only after the remote screen has handled the shared intent, so this is the same
   * singleton instance that screen is driving.
   */
  private MediaCastController controller;

  @Before
  public void shareTwoPictures() throws Exception {
    rig = new CastRig();
    // Must run first: `connect` returns only once the manager reports the renderer as connected.
    rig.connect();
    shadowOf(rig.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    // The `nanoTime` suffix gives each run its own folder, so files left by an earlier run cannot
    // change the count of 2 awaited below.
    pictures = CastBrowseTest.makePictures(new File(Environment.getExternalStorageDirectory(), "CastRun" + System.nanoTime()));

    final MediaListingActivity listing = Robolectric.buildActivity(MediaListingActivity.class, new Intent()
        .putExtra("media_dir", pictures[0].getParent()).putExtra("media_mode", "image")).setup().get();
    final GridView files = (GridView) listing.findViewById(R.id.gridview);
    // The adapter may not hold both files at once; `await` idles the main looper every 50 ms until
    // it does, or fails after 20 s.
    rig.await("the listing", () -> files.getCount() == 2);
    // Clicking positions 0 and 1 selects both pictures, in the order they are later cast.
    files.performItemClick(null, 0, 0);
    files.performItemClick(null, 1, 1);
    listing.findViewById(R.id.gridbutton).performClick();
    // Robolectric records the started intent instead of launching it, so it is delivered by hand
    // to the remote screen below.
    Intent shared = shadowOf(listing).getNextStartedActivity();

    ActivityController<MainActivity> remote = Robolectric.buildActivity(MainActivity.class).setup();
    // Delivered as a new intent to the already set-up activity rather than as its launch intent.
    remote.newIntent(shared);
    controller = MediaCastController.getInstance(rig.app);
    rig.await("the first picture to be fetched", () -> rig.renderer.fetchedBytes.size() >= 1);
  }

  @After
  public void tearDown() throws Exception {
    rig.close();
  }

  @Test
  public void theRendererIsToldToStartAndFetchesTheFirstPictureFromThePhone() throws Exception {
    rig.await("StartSOT", () -> rig.renderer.actionNames().contains("StartSOT"));
    assertEquals(rig.app.getString(R.string.VendorPackage), call("StartSOT").args.get("VendorPackage"));
    assertArrayEquals(Files.readAllBytes(pictures[0].toPath()), rig.renderer.fetchedBytes.get(0));
    String uri = rig.renderer.fetchedUris.get(0);
    assertTrue(uri, uri.startsWith("http://" + rig.address + ":4231/") && uri.endsWith(pictures[0].getName()));
    rig.await("Play", () -> rig.renderer.actionNames().contains("Play"));
  }

  @Test
  public void aPictureThatIsNotBeingCastIsNotServed() throws Exception {
    // Reuses the first fetched URL with the second picture's name swapped in; that picture is not
    // the current item yet, so the phone's server is expected to answer 404.
    String other = rig.renderer.fetchedUris.get(0).replace(pictures[0].getName(), pictures[1].getName());
    assertEquals(404, ((HttpURLConnection) new URL(other).openConnection()).getResponseCode());
  }

  @Test
  public void nextCastsTheSecondPicture() throws Exception {
    // once the slideshow polls the renderer, the first picture's cast is done
    rig.await("the state poll", () -> rig.renderer.actionNames().contains("GetTransportInfo"));
    // Called only after the state poll appears, because before that the first cast may still be in
    // progress.
    controller.nextItem();
    rig.await("the second picture to be fetched", () -> rig.renderer.fetchedBytes.size() >= 2);
    assertArrayEquals(Files.readAllBytes(pictures[1].toPath()), rig.renderer.fetchedBytes.get(1));
    // Zero-based: 1 is the second picture.
    assertEquals(1, controller.itemPosition);
  }

  @Test
  public void pauseSeekAndStopReachTheRenderer() throws Exception {
    controller.pause();
    rig.await("Pause", () -> rig.renderer.actionNames().contains("Pause"));
    controller.seek("00:00:05");
    rig.await("Seek", () -> rig.renderer.actionNames().contains("Seek"));
    // The seek target is passed through unchanged, with `REL_TIME` as its unit.
    assertEquals("00:00:05", call("Seek").args.get("Target"));
    assertEquals("REL_TIME", call("Seek").args.get("Unit"));
    // 61 × 3600 = 219600 seconds formats as `61:00:00`, so hours are not wrapped at 24.
    assertEquals("61:00:00", MediaCastController.formatTime(61 * 3600));
    controller.stopPlayback(true);
    rig.await("Stop", () -> rig.renderer.actionNames().contains("Stop"));
  }

  @Test
  public void aPictureWithAHashAndAPlusInItsNameIsFetched() throws Exception {
    // In a URL `#` starts a fragment and `+` can stand for a space, so this name checks that the
    // served path is escaped.
    File odd = new File(pictures[0].getParent(), "beach #1+2.jpg");
    Files.write(odd.toPath(), "odd picture bytes".getBytes("UTF-8"));
    // Replacing the second media file before `nextItem` makes this file the next item cast.
    controller.mediaFiles[1] = odd;
    rig.await("the state poll", () -> rig.renderer.actionNames().contains("GetTransportInfo"));
    controller.nextItem();
    rig.await("the odd picture to be fetched", () -> rig.renderer.fetchedBytes.size() >= 2);
    assertArrayEquals(Files.readAllBytes(odd.toPath()), rig.renderer.fetchedBytes.get(1));
    // `Uri.getPath` decodes the escapes, so equality shows the served path is the file's absolute
    // path with nothing cut at the `#`.
    assertEquals(odd.getAbsolutePath(), Uri.parse(rig.renderer.fetchedUris.get(1)).getPath());
  }

  /**
   * Returns the first recorded call with the given name, holding the list's monitor while
   * iterating so code appending under the same lock cannot change it mid-loop.
   */
  private ShareOnTvRenderer.Call call(String name) {
    synchronized (rig.renderer.calls) {
      for (ShareOnTvRenderer.Call call : rig.renderer.calls)
        if (call.name.equals(name)) return call;
    }
    // Fails with a message naming the action instead of returning null to the caller's `.args`.
    throw new AssertionError(name + " not received");
  }
}
