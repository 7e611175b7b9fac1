/*
 * Robolectric test of the Share on TV side-menu entry. It records every local broadcast with
 * action-add-side-menu-item, starts MainActivity, and feeds DlnaManager connection and error
 * events to check the entry's label, icon, disabled flag and tap intent. The tap should open
 * DlnaHomeActivity, which shows an initializing label until the rig connects, then starts
 * StorageChooserActivity and finishes. tearDown closes the rig after each test.
 */
package com.torvonix.mediacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.mediacast.activity.DlnaHomeActivity;
import com.torvonix.mediacast.activity.StorageChooserActivity;
import com.torvonix.mediacast.dlna.DlnaManager;
import com.torvonix.softcontroller.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CastMenuTest {
  private CastRig rig;

  @After
  public void tearDown() throws Exception {
    rig.close();
  }

  @Test
  public void beforeTheRendererIsFoundTheEntryOpensTheHomeScreenWhichMovesOnOnceItIs() throws Exception {
    rig = new CastRig();
    final List<Intent> entries = new ArrayList<>();
    LocalBroadcastManager.getInstance(rig.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        entries.add(intent);
      }
    }, new IntentFilter("action-add-side-menu-item"));
    Robolectric.buildActivity(MainActivity.class).setup();
    final DlnaManager manager = DlnaManager.getInstance(rig.app);
    manager.onConnectionChanged(true);
    ShadowLooper.idleMainLooper();
    // The latest broadcast is taken as the entry's current state, since more than one may have
    // been recorded.
    Intent entry = entries.get(entries.size() - 1);
    assertEquals(rig.app.getString(R.string.share_on_tv), entry.getStringExtra("menu-label"));
    assertNotNull(entry.getParcelableExtra("icon-drawable"));
    // The default is false, so the assertion also fails when the extra is absent.
    assertTrue("disabled until the box names its renderer", entry.getBooleanExtra("isDisabled", false));

    Intent tap = entry.getParcelableExtra("intent-for-menu-click");
    rig.app.sendBroadcast(tap);
    Intent homeIntent = started(DlnaHomeActivity.class);
    Activity home = Robolectric.buildActivity(DlnaHomeActivity.class, homeIntent).setup().get();
    assertEquals("Initializing Share on TV...",
        ((TextView) home.findViewById(R.id.connectedStatusLabelText)).getText().toString());

    rig.connect();
    ShadowLooper.idleMainLooper();
    started(StorageChooserActivity.class);
    assertTrue(home.isFinishing());
    manager.onStreamingError();
    ShadowLooper.idleMainLooper();
    // The default here is true, so only an explicit false passes: after the streaming error the
    // entry must be sent again as enabled.
    assertEquals(false, entries.get(entries.size() - 1).getBooleanExtra("isDisabled", true));
  }

  private Intent started(final Class<?> screen) throws Exception {
    // A one-element array lets the lambda store its result, since a lambda cannot assign to a
    // local variable.
    final Intent[] found = new Intent[1];
    rig.await(screen.getSimpleName(), () -> {
      // Stops at the first matching intent or when the queue is empty; intents for other screens
      // are consumed and dropped along the way.
      for (Intent next; found[0] == null && (next = shadowOf(rig.app).getNextStartedActivity()) != null; )
        if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
      return found[0] != null;
    });
    return found[0];
  }
}
