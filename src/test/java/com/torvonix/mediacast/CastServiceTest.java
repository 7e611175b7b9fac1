/*
 * Checks the casting service's foreground lifecycle. A start action puts up an ongoing "Media
 * casting is in progress" notification with id 1002. A later stop action, or a restart with a null
 * intent, makes the service stop itself.
 */
package com.torvonix.mediacast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CastServiceTest {
  @Test
  public void castingShowsAnOngoingNotificationUntilStopped() {
    ServiceController<MediaCastService> service = Robolectric.buildService(MediaCastService.class,
        new Intent().setAction("ACTION_START_FOREGROUND_SERVICE")).create().startCommand(0, 1);
    Notification shown = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Media casting is in progress", shadowOf(shown).getContentTitle().toString());
    // `FLAG_ONGOING_EVENT` set means the notification cannot be swiped away while casting.
    assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(1002, shadowOf(service.get()).getLastForegroundNotificationId());

    // `withIntent` swaps the intent on the same controller, so the stop reaches the service
    // instance that is already in the foreground.
    service.withIntent(new Intent().setAction("ACTION_STOP_FOREGROUND_SERVICE")).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void aStickyRestartWithoutAnIntentStopsTheService() {
    MediaCastService service = Robolectric.buildService(MediaCastService.class).create().get();
    // A null intent is what Android passes when it restarts a sticky service; calling
    // `onStartCommand` directly reproduces that case.
    service.onStartCommand(null, 0, 1);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
