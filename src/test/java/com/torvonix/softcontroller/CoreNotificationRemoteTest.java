/*
 * Connects the controller straight to the box's address, posts the remote notification and
 * inflates its RemoteViews into real views to reach the button container. Two button clicks each
 * send a broadcast, found among those sent after the clicks began; both are passed to
 * JobNotificationServices.onHandleWork as the job system would. The box must then receive the
 * serialized IntValueMessage for each button's key within 5 s.
 */
package com.torvonix.softcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.protocol.message.IntValueMessage;
import com.torvonix.softcontroller.screenwidget.JobNotificationServices;
import com.torvonix.softcontroller.screenwidget.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The notification remote: buttons from lock_screen of default_remote.json; a tap sends the key. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreNotificationRemoteTest {
    /**
     * New with each test instance, clearing the app singletons.
     */
    private final CoreHost host = new CoreHost();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void buttonTapSendsItsKeyToTheBox() throws Exception {
        host.boxInRange().serveBoxWhenAppConnects();
        // Connects by address without discovery; the next call idles until the link is ready.
        host.controller().connectDevice(CoreHost.BOX_ADDRESS);
        host.waitUntilReady();

        // The remote notification is posted under id 1, read next.
        NotificationHelper.attach(host.app).refreshNotification();
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        // RemoteViews.apply inflates the layout into real views under a FrameLayout parent, so the
        // buttons can be clicked.
        View shown = notification.contentView.apply(host.app, new FrameLayout(host.app));
        ViewGroup buttons = (ViewGroup) shown.findViewById(R.id.notification_container);
        assertEquals(5, buttons.getChildCount());

        // The first two buttons of lock_screen are power (key 26) and home (key 3).
        // App threads broadcast too: the taps are the clicks' own broadcasts, found in a copy of the list.
        int before = shadowOf(host.app).getBroadcastIntents().size();
        buttons.getChildAt(0).performClick();
        buttons.getChildAt(1).performClick();
        // Copied before searching, since app threads may add broadcasts while the list is read.
        List<Intent> sent = new ArrayList<Intent>(shadowOf(host.app).getBroadcastIntents());
        Intent power = null;
        Intent home = null;
        // Only broadcasts after the recorded count are searched, and the first Data 1 and the
        // first Data 2 are kept.
        for (Intent intent : sent.subList(before, sent.size())) {
            if (power == null && "Data 1".equals(intent.getAction())) {
                power = intent;
            }
            if (home == null && "Data 2".equals(intent.getAction())) {
                home = intent;
            }
        }
        assertNotNull("the button sent no Data 1 broadcast", power);
        assertNotNull("the button sent no Data 2 broadcast", home);
        // The job system runs the work the receiver enqueued; both taps are handled before the main looper runs.
        JobNotificationServices service = Robolectric.buildService(JobNotificationServices.class).create().get();
        service.onHandleWork(power);
        service.onHandleWork(home);
        CoreHost.idle(100);

        // Each key is set in the count field and serialized, and the box is polled for those exact
        // bytes.
        IntValueMessage key = new IntValueMessage();
        key.count = 26;
        assertTrue("power's key not sent", host.box.waitForBytes(key.toBytes(), 5000));
        key.count = 3;
        assertTrue("home's key not sent", host.box.waitForBytes(key.toBytes(), 5000));
    }
}
