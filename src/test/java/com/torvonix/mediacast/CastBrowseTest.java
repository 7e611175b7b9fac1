/*
 * Robolectric tests that drive the media-cast picture flow from the storage chooser through mode
 * selection, the folder grid and the file listing to the share intent, and that check a rescan
 * after a file is deleted. Each test writes its files into a folder under emulated external
 * storage whose name carries a nanoTime suffix, so every run starts with a fresh folder.
 * loadedGrid keeps idling the main looper until the grid is filled, and tearDown resets CastRig's
 * singletons after each test.
 */
package com.torvonix.mediacast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.mediacast.activity.MediaContentActivity;
import com.torvonix.mediacast.activity.MediaListingActivity;
import com.torvonix.mediacast.activity.MediaModeSelectionActivity;
import com.torvonix.mediacast.activity.StorageChooserActivity;
import com.torvonix.mediacast.dlna.media.FileListHolder;
import com.torvonix.softcontroller.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CastBrowseTest {

  /** Writes the pictures (and a file that is not one) into a new folder on the phone's storage. */
  public static File[] makePictures(File folder) throws IOException {
    // mkdirs returns false when the folder already exists, so the unique folder name is what lets
    // this assertion pass.
    assertTrue(folder.mkdirs());
    File older = new File(folder, "beach.jpg");
    File newer = new File(folder, "garden.png");
    // Three files go in and two are expected in the listing, which is how the tests check that
    // non-pictures are filtered out.
    write(new File(folder, "notes.txt"), "not a picture");
    write(older, "beach picture bytes");
    write(newer, "garden picture bytes");
    // Backdating beach.jpg by one minute makes garden.png the newest, so the returned array
    // {newer, older} is in newest-first order.
    older.setLastModified(System.currentTimeMillis() - 60000);
    return new File[] {newer, older};
  }

  private static void write(File file, String text) throws IOException {
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    out.close();
  }

  private static Intent next(Activity activity, Class<?> expected) {
    // Each call removes the next started intent from the queue, so calls must follow the order the
    // screens were started; an empty queue gives null and the test fails at getComponent.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(expected.getName(), intent.getComponent().getClassName());
    return intent;
  }

  private static GridView loadedGrid(Activity activity, Callable<Boolean> loaded) throws Exception {
    // Polls for up to ten seconds, idling the main looper and sleeping 20 ms per round; on timeout
    // it still returns the grid and leaves the caller's assertion to fail.
    long end = System.currentTimeMillis() + 10000;
    while (!loaded.call() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
    return (GridView) activity.findViewById(R.id.gridview);
  }

  @After
  public void tearDown() throws Exception {
    CastRig.forgetSingletons();
  }

  @Test
  public void thePicturesOfAFolderAreListedAndTheTwoChosenAreShared() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    File folder = new File(Environment.getExternalStorageDirectory(), "CastRun" + System.nanoTime());
    File[] pictures = makePictures(folder);

    Activity chooser = Robolectric.buildActivity(StorageChooserActivity.class).setup().get();
    chooser.findViewById(R.id.internalLayout).performClick();
    Activity modes = Robolectric.buildActivity(MediaModeSelectionActivity.class,
        next(chooser, MediaModeSelectionActivity.class)).setup().get();
    modes.findViewById(R.id.imagelayout).performClick();
    Intent contentIntent = next(modes, MediaContentActivity.class);
    assertEquals("image", contentIntent.getStringExtra("mode"));

    final Activity content = Robolectric.buildActivity(MediaContentActivity.class, contentIntent).setup().get();
    GridView folders = loadedGrid(content,
        () -> ((GridView) content.findViewById(R.id.gridview)).getAdapter().getCount() > 0);
    int position = -1;
    // Every folder is clicked once to learn which listing it opens; each click starts an activity,
    // so next drains each one to keep the queue aligned, and position keeps the index of this
    // run's folder.
    for (int i = 0; i < folders.getAdapter().getCount(); i++) {
      folders.performItemClick(null, i, i);
      Intent listing = next(content, MediaListingActivity.class);
      if (listing.getStringExtra("media_dir").equals(folder.getAbsolutePath())) position = i;
    }
    assertTrue("the run's folder is offered", position >= 0);
    // Clicking the found folder again queues the listing intent that the next step builds from.
    folders.performItemClick(null, position, position);

    final Activity listing = Robolectric.buildActivity(MediaListingActivity.class,
        next(content, MediaListingActivity.class)).setup().get();
    final GridView files = loadedGrid(listing, () -> ((GridView) listing.findViewById(R.id.gridview)).getCount() == 2);
    assertEquals("the two pictures, not the text file", 2, files.getCount());
    View share = listing.findViewById(R.id.gridbutton);
    // The bottom panel starts hidden and is expected to show once items are selected, here both
    // positions 0 and 1.
    assertEquals(View.GONE, listing.findViewById(R.id.bottomPanel).getVisibility());
    files.performItemClick(null, 0, 0);
    files.performItemClick(null, 1, 1);
    assertEquals(View.VISIBLE, listing.findViewById(R.id.bottomPanel).getVisibility());
    share.performClick();

    Intent shared = shadowOf(listing).getNextStartedActivity();
    assertEquals(app.getPackageName() + ".action.MEDIACAST_ACTION", shared.getAction());
    assertTrue(shared.hasCategory(app.getPackageName()));
    assertEquals("the remote screen takes the share", MainActivity.class.getName(),
        app.getPackageManager().resolveActivity(shared, 0).activityInfo.name);
    // Expects the same order makePictures returned: garden.png before the older beach.jpg.
    assertArrayEquals("newest first", pictures, ((FileListHolder) shared.getSerializableExtra("media_list")).files);
    assertEquals("image", shared.getStringExtra("media_mode"));
    assertEquals(0, shared.getIntExtra("current_position", -1));
    assertEquals("ShareOnTV", shared.getStringExtra("origin"));
    // After sharing, the listing screen is expected to finish itself.
    assertTrue(listing.isFinishing());
  }

  @Test
  public void aDeletedPictureLeavesTheGridOnTheNextResume() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    File[] pictures = makePictures(new File(Environment.getExternalStorageDirectory(), "CastRun" + System.nanoTime()));
    ActivityController<MediaListingActivity> listing = Robolectric.buildActivity(MediaListingActivity.class, new Intent()
        .putExtra("media_dir", pictures[0].getParent()).putExtra("media_mode", "image")).setup();
    // The lambda reads listing, which must be effectively final, through the controller kept in
    // this local variable.
    final GridView files = loadedGrid(listing.get(), () -> ((GridView) listing.get().findViewById(R.id.gridview)).getCount() == 2);
    assertEquals(2, files.getCount());
    assertTrue(pictures[1].delete());
    // Pausing and then resuming should make the listing read the folder again, so the deleted file
    // drops out of the grid.
    listing.pause().resume();
    assertEquals(1, loadedGrid(listing.get(), () -> files.getCount() == 1).getCount());
  }
}
