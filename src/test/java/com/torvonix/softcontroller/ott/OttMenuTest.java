/*
 * Builds MainActivity without a box and opens the menu panel by touching the layout tab whose icon
 * is "menu". It then adds a side-menu entry by local broadcast and checks that the entry lands
 * between the fixed "switch to gamepad" and settings rows. Last, it checks that the settings row
 * starts SettingsActivity.
 */
package com.torvonix.softcontroller.ott;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.MainActivity;
import com.torvonix.softcontroller.SettingsActivity;
import com.torvonix.softcontroller.lib.LibLink;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.ui.Favorite;
import com.torvonix.softcontroller.ui.MediaGroup;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The menu panel of the remote screen: its fixed entries and the entries other parts add by broadcast. */
@RunWith(RobolectricTestRunner.class)
public class OttMenuTest {
    private ActivityController<MainActivity> screen;

    @After
    public void tearDown() throws Exception {
        screen.pause().stop().destroy();
        LibLink.settleBluetooth();
    }

    private static String label(RecyclerView menu, int position) {
        // Reads the text of the row at the given position; the list has to be laid out first, or
        // the holder is null.
        return ((TextView) menu.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menu_item_text)).getText().toString();
    }

    @Test
    public void menuOpensSettingsAndTakesBroadcastEntries() throws Exception {
        LibLink.settleBluetooth();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        OttFragment fragment = null;
        // Keeps the last OttFragment the manager lists; the tab lookup below runs inside its view.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OttFragment) {
                fragment = (OttFragment) f;
            }
        }
        MediaGroup layout = (MediaGroup) SoftController.getInstance(activity).extraData;
        for (Map.Entry<String, Favorite> e : layout.items.entrySet()) {
            if ("menu".equals(e.getValue().info.icon)) {
                // A single ACTION_DOWN on the tab is enough to open the menu panel.
                OttHost.touch(fragment.getView().findViewWithTag(e.getKey()), MotionEvent.ACTION_DOWN, 5, 5);
            }
        }
        // Another part (here: a "Share on TV" entry) adds itself by the side-menu broadcast.
        Intent entry = new Intent("action-add-side-menu-item").putExtra("menu-label", "Extra")
                .putExtra("intent-for-menu-click", new Intent("extra-click")).putExtra("should-start-activity", false);
        // The broadcast carries the label to show, the intent to use on a click and a
        // should-start-activity flag of false.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(entry);
        // Gives the main looper 200 ms to deliver the broadcast and update the list.
        OttHost.idle(200);
        RecyclerView menu = (RecyclerView) fragment.getView().findViewById(R.id.menu_recycler);
        // measure(0, 0) passes UNSPECIFIED specs in both dimensions, so the list is measured
        // without a height limit before it is laid out at 480×800.
        menu.measure(0, 0);
        menu.layout(0, 0, 480, 800);
        // Four rows: the three checked below, plus one at position 3 that this test does not read.
        assertEquals(4, menu.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.switch_to_gamepad), label(menu, 0));
        assertEquals("Extra", label(menu, 1));
        assertEquals(activity.getString(R.string.settings), label(menu, 2));

        // The click's intent is recorded, not launched, so its component names the class that
        // would have started.
        menu.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
