/*
 * Drives the favourites panel of the remote screen and the chooser activity it starts, using a
 * favourites file written under the activity's files directory before each test. Each test builds
 * MainActivity and opens the panel by touching the layout tab whose icon is "fav". It lays views
 * out at 480×800 so RecyclerView holders exist to click. Robolectric records the chooser's start
 * instead of running it, so openChooser rebuilds the chooser from the recorded intent and waits
 * for its two category tabs. Assertions read the favourites DAO and the panel's item count, which
 * counts one add cell on top of the saved channels.
 */
package com.torvonix.softcontroller.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.favorites.FavouritesActivity;
import com.torvonix.favorites.FavouritesPagerAdapter;
import com.torvonix.channel.ChannelInfo;
import com.torvonix.softcontroller.MainActivity;
import com.torvonix.softcontroller.customview.FavoriteDialog;
import com.torvonix.softcontroller.db.FavouritesDao;
import com.torvonix.softcontroller.lib.LibLink;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.ui.Favorite;
import com.torvonix.softcontroller.ui.MediaGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The favourites panel of the remote screen and the chooser it opens, on a favourites file made for the run. */
@RunWith(RobolectricTestRunner.class)
public class FavChooserTest {
    private ActivityController<MainActivity> screen;
    private OttFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Clears the favourites singletons so they bind to this test's activity and not to one
        // destroyed by an earlier test.
        OttHost.resetStores();
        LibLink.settleBluetooth();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Keeps the last OttFragment the manager lists; if there is none, fragment stays null and
        // view() throws.
        for (android.support.v4.app.Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof OttFragment) {
                fragment = (OttFragment) f;
            }
        }
        // The favourites file of vendor 1 (the manifest's vendor while no box reports one).
        StringBuilder movies = new StringBuilder("[");
        // Builds the Movies array. For i=1 it appends {"id":101,"icon_url":"m1.png","name":"Movie
        // 1","code":501}. Thirteen entries give thirteenthChoiceIsRefused one more channel than
        // the limit it checks.
        for (int i = 1; i <= 13; i++) {
            movies.append(i > 1 ? "," : "").append("{\"id\":").append(100 + i).append(",\"icon_url\":\"m").append(i)
                    .append(".png\",\"name\":\"Movie ").append(i).append("\",\"code\":").append(500 + i).append("}");
        }
        // Each category's "data" is a JSON array carried as a string, so its quotes are escaped.
        // News' three channels (codes 101 to 103) are escaped by hand; the Movies array, closed by
        // append("]"), is escaped by replace().
        String json = "{\"categories\":[{\"id\":1,\"title\":\"News\",\"icon_base_url\":\"http://127.0.0.1/\",\"action\":\"code\","
                + "\"data\":\"[{\\\"id\\\":1,\\\"icon_url\\\":\\\"n1.png\\\",\\\"name\\\":\\\"World News\\\",\\\"code\\\":101},"
                + "{\\\"id\\\":2,\\\"icon_url\\\":\\\"n2.png\\\",\\\"name\\\":\\\"Sports Live\\\",\\\"code\\\":102},"
                + "{\\\"id\\\":3,\\\"icon_url\\\":\\\"n3.png\\\",\\\"name\\\":\\\"Business News\\\",\\\"code\\\":103}]\"},"
                + "{\"id\":2,\"title\":\"Movies\",\"icon_base_url\":\"http://127.0.0.1/\",\"action\":\"code\",\"data\":\""
                + movies.append("]").toString().replace("\"", "\\\"") + "\"}]}";
        // Written after setup() because the path comes from the activity's files directory; the
        // chooser's two tabs, News then Movies, match this file's categories.
        File dir = new File(screen.get().getFilesDir(), "FavDir/1");
        dir.mkdirs();
        Files.write(new File(dir, "favourite.json").toPath(), json.getBytes("UTF-8"));
    }

    @After
    public void tearDown() throws Exception {
        // Runs the activity through the rest of its lifecycle so it does not outlive the test.
        screen.pause().stop().destroy();
        LibLink.settleBluetooth();
    }

    /**
     * Looks inside the fragment's view, so ids outside the remote screen's fragment are not found.
     */
    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    /** Taps the tab whose layout command is the favourites panel. */
    private RecyclerView openPanel() throws Exception {
        // The layout is taken from the controller's extraData; the keys of its items map are the
        // tags of the layout's button views.
        MediaGroup layout = (MediaGroup) SoftController.getInstance(screen.get()).extraData;
        for (Map.Entry<String, Favorite> e : layout.items.entrySet()) {
            if ("fav".equals(e.getValue().info.icon)) {
                View tab = fragment.getView().findViewWithTag(e.getKey());
                // A bare ACTION_DOWN with no ACTION_UP is enough to switch panels, as the
                // visibility check below expects.
                OttHost.touch(tab, MotionEvent.ACTION_DOWN, 5, 5);
            }
        }
        // Gives the main looper 100 ms of passes to show the panel before its visibility is
        // checked.
        OttHost.idle(100);
        RecyclerView panel = (RecyclerView) view(R.id.favoriteView);
        assertEquals(View.VISIBLE, panel.getVisibility());
        return panel;
    }

    /**
     * Measures and lays out at an exact 480×800. A RecyclerView binds no children until it has
     * been laid out, so findViewHolderForAdapterPosition would return null without this step.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /** The add cell opens the chooser; returns it once its categories are shown. */
    private FavouritesActivity openChooser(RecyclerView panel) throws Exception {
        layout(panel);
        // The add cell is the panel's last adapter position; with nothing saved, it is position 0.
        panel.findViewHolderForAdapterPosition(panel.getAdapter().getItemCount() - 1).itemView.performClick();
        // Robolectric records the started intent instead of launching it, so the chooser is built
        // here from that intent.
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertNotNull("the add cell opened no chooser", started);
        final FavouritesActivity chooser = Robolectric.buildActivity(FavouritesActivity.class, started).setup().get();
        final TabLayout tabs = (TabLayout) chooser.findViewById(R.id.tabView);
        // Two tabs mean both categories of the favourites file are shown; page() relies on this
        // for indexes 0 and 1.
        OttHost.waitUntil(() -> tabs.getTabCount() == 2);
        return chooser;
    }

    /**
     * Selects the page and idles so that page's fragment has a view, then lays out its list so its
     * rows can be clicked.
     */
    private RecyclerView page(FavouritesActivity chooser, int index) throws Exception {
        ViewPager pager = (ViewPager) chooser.findViewById(R.id.viewPager);
        pager.setCurrentItem(index);
        OttHost.idle(100);
        View page = ((FavouritesPagerAdapter) pager.getAdapter()).getItem(index).getView();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler_view);
        layout(list);
        return list;
    }

    @Test
    public void chooserSearchesAndAddsChannelsToThePanel() throws Exception {
        RecyclerView panel = openPanel();
        assertEquals("only the add cell", 1, panel.getAdapter().getItemCount());
        FavouritesActivity chooser = openChooser(panel);
        assertEquals("News", ((TabLayout) chooser.findViewById(R.id.tabView)).getTabAt(0).getText().toString());

        RecyclerView news = page(chooser, 0);
        assertEquals(3, news.getAdapter().getItemCount());
        SearchView search = (SearchView) ((Toolbar) chooser.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        // "news" has to match "World News" and "Business News" but not "Sports Live", so the
        // expected count of 2 depends on matching that ignores case.
        search.setQuery("news", false);
        OttHost.idle(300);
        assertEquals("the search narrows the list", 2, news.getAdapter().getItemCount());
        // Clearing the query brings back all three rows, so positions 0 and 1 below are World News
        // and Sports Live.
        search.setQuery("", false);
        OttHost.idle(300);

        news.findViewHolderForAdapterPosition(0).itemView.performClick();
        news.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Adding the two selections stores two favourites, and the panel grows from 1 item to 3.
        chooser.findViewById(R.id.btnAdd).performClick();
        OttHost.idle(300);

        assertEquals(2, FavouritesDao.getInstance(screen.get()).getFavourites2().length);
        assertEquals("two channels and the add cell", 3, panel.getAdapter().getItemCount());
    }

    @Test
    public void currentChannelIsOfferedAndAdded() throws Exception {
        // The box reports the channel it plays: World News, number 101, in the News category (1).
        SoftController.getInstance(screen.get()).currentChannel = new ChannelInfo("World News", 101, "svc-1", 1);
        RecyclerView panel = openPanel();
        layout(panel);
        // With only the add cell present, position 0 is that cell. Once a current channel is set,
        // tapping it opens FavoriteDialog here instead of starting the chooser.
        panel.findViewHolderForAdapterPosition(0).itemView.performClick();
        OttHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof FavoriteDialog);
        FavoriteDialog dialog = (FavoriteDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_add_selected).performClick();
        OttHost.idle(100);
        // The toast names the added channel through the argument of msg_fav_added.
        assertEquals(screen.get().getString(R.string.msg_fav_added, "World News"), ShadowToast.getTextOfLatestToast());
        assertEquals("World News", FavouritesDao.getInstance(screen.get()).getFavourites2()[0].title);
        assertEquals("the channel and the add cell", 2, panel.getAdapter().getItemCount());
    }

    @Test
    public void thirteenthChoiceIsRefused() throws Exception {
        FavouritesActivity chooser = openChooser(openPanel());
        RecyclerView movies = page(chooser, 1);
        // Positions 0 to 11 are Movie 1 to Movie 12, and all twelve are accepted.
        for (int i = 0; i < 12; i++) {
            movies.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        // Clears earlier toasts so that only the thirteenth click's toast can satisfy the check
        // below.
        ShadowToast.reset();
        movies.findViewHolderForAdapterPosition(12).itemView.performClick();
        // The refusal message is formatted with "12", the number of choices already taken.
        assertEquals(chooser.getString(R.string.err_msg_limit_reach, "12"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnASelectedFavouriteRemovesIt() throws Exception {
        RecyclerView panel = openPanel();
        FavouritesActivity chooser = openChooser(panel);
        page(chooser, 0).findViewHolderForAdapterPosition(0).itemView.performClick();
        chooser.findViewById(R.id.btnAdd).performClick();
        OttHost.idle(300);
        // Lays the panel out again so that a holder exists for the row just added at position 0.
        layout(panel);
        assertEquals(2, panel.getAdapter().getItemCount());

        // A long press selects the channel; a tap on the selected channel deletes its row.
        panel.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        panel.findViewHolderForAdapterPosition(0).itemView.performClick();
        OttHost.idle(100);
        // After its only row is deleted, the DAO returns null rather than an empty array, as
        // asserted here.
        assertEquals(null, FavouritesDao.getInstance(screen.get()).getFavourites2());
        assertEquals("only the add cell", 1, panel.getAdapter().getItemCount());
    }
}
