/*
 * Lets the user pick favourite shortcuts from tabbed groups and saves the choice to
 * favourites_tbl. onCreate counts the table's rows to set how many more may be picked, preloads
 * the stored favourites into selectedItems and starts FavouritesLoader, whose groups arrive
 * through setEntries and become one list fragment per tab. Picks and removals come in through
 * trySelect and removeSelection, which keep the counters and mark items muted instead of dropping
 * them. The add button writes every item back, deleting muted ones, broadcasts the net change and
 * closes the screen. A connectivity receiver, live between onResume and onPause, closes the screen
 * when the network goes away.
 */
package com.torvonix.favorites;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvonix.favorites.list.FavouritesListFragment;
import com.torvonix.softcontroller.callback.ItemsCallback;
import com.torvonix.softcontroller.db.FavouritesDao;
import com.torvonix.softcontroller.model.ButtonGroup;
import com.torvonix.softcontroller.model.Shortcut;
import com.torvonix.softcontroller.model.CommandSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FavouritesActivity extends AppCompatActivity implements View.OnClickListener,
        FavouritesListFragment.FragmentInteractionListener, ItemsCallback {

  /**
   * Receivers told of each search text change; a failure while walking this list is caught and
   * printed so typing goes on.
   */
  public List<SearchQueryListener> listeners;
  private FavouritesPagerAdapter pagerAdapter;
  /**
   * Last text typed or submitted in the search view.
   */
  public String searchQuery;
  private Button addButton;
  private CoordinatorLayout coordinator;
  private TabLayout tabLayout;
  private ViewPager viewPager;
  private RelativeLayout buttonHolder;
  private SearchView searchView;
  private String tag;

  /**
   * Stored favourites loaded in onCreate plus items picked here; entries are never taken out, a
   * removal only sets muted so onClick can delete the row.
   */
  private ArrayList<Shortcut> selectedItems;
  private FavouritesData favsData;
  /**
   * Picks made on this screen minus removals; removing a preloaded favourite takes it below zero,
   * which frees one more pick.
   */
  private int selectedCount;
  /**
   * How many more favourites fit: 12 minus the rows already in favourites_tbl, set in onCreate.
   */
  private int selectionLimit;
  /**
   * Size of selectedItems right after preloading; with currentCount it gives the net change
   * broadcast on save.
   */
  private int initialCount;
  /**
   * Favourite count as edited, moved by trySelect and removeSelection and never taken below zero.
   */
  private int currentCount;

  // Closes the screen when there is no active network.
  BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
              .getActiveNetworkInfo();
      // A Bluetooth network is ignored, and any other non-null network also leaves the screen
      // open, so only the absence of an active network closes it.
      if (activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
        return;
      }
      if (activeNetworkInfo == null) {
        Toast.makeText(FavouritesActivity.this, FavouritesActivity.this.getString(R.string.err_connectivity),
                Toast.LENGTH_LONG).show();
        FavouritesActivity.this.finish();
      }
    }
  };

  /**
   * The counters start at zero and are set from the database in onCreate.
   */
  public FavouritesActivity() {
    this.tag = "FavouritesActivity";
    this.selectedCount = 0;
    this.selectionLimit = 0;
    this.initialCount = 0;
    this.currentCount = 0;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_favourites);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().show();
      getSupportActionBar();
    }
    this.favsData = FavouritesData.getInstance(getApplicationContext());
    this.coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
    this.tabLayout = (TabLayout) findViewById(R.id.tabView);

    this.viewPager = (ViewPager) findViewById(R.id.viewPager);
    this.buttonHolder = (RelativeLayout) findViewById(R.id.buttonHolder);
    this.addButton = (Button) findViewById(R.id.btnAdd);
    this.addButton.setOnClickListener(this);

    this.pagerAdapter = new FavouritesPagerAdapter(getSupportFragmentManager());
    this.viewPager.setAdapter(this.pagerAdapter);
    this.tabLayout.setupWithViewPager(this.viewPager);
    int itemsVisible = 0;

    // Counts existing favourites to size the limit: with 5 rows the limit is 12 - 5 = 7, and with
    // more than 12 rows it is negative, so trySelect refuses every pick.
    Cursor cursor = FavouritesDao.getInstance(getApplicationContext())
            .getDatabase().query("favourites_tbl", null, null, null, null, null, null);
    if (cursor != null) {
      itemsVisible = cursor.getCount();
      cursor.close();
    }


    this.selectionLimit = 12 - itemsVisible;

    new StringBuilder("Selection Limit : ").append(this.selectionLimit);
    this.selectedItems = new ArrayList<>();
    // Preloaded favourites are flagged hidden and seed selectedItems, so trySelect and
    // removeSelection can find them by indexOf.
    Shortcut[] list = FavouritesDao.getInstance(getApplicationContext()).getFavourites2();
    if (list != null) {

      for (int i = 0; i < list.length; i++) {
        list[i].hidden = true;
        this.selectedItems.add(list[i]);
      }
      this.initialCount = this.currentCount = this.selectedItems.size();
    }

    try {
      // The listener is set before load so results can come back through this activity's
      // ItemsCallback methods such as setEntries.
      FavouritesLoader.getInstance(getApplicationContext()).listener = this;
      FavouritesLoader.getInstance(getApplicationContext()).load(false, null, false);
    } catch (Exception e1) {
      e1.printStackTrace();
    }

    this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public final void onPageScrolled(int i, float v, int pixels) {
      }

      @Override
      public final void onPageSelected(int position) {
        String tagName;

        tagName = tag;
        new StringBuilder("onPageSelected : ").append(searchView.isIconified());

        // On a page change, the search view is iconified when its m flag is clear, then the newly
        // selected page is refreshed.
        if (searchView != null && !searchView.isIconified()) {
          searchView.setIconified(true);
        }
        ((FavouritesListFragment) pagerAdapter.getItem(position)).refresh();
      }

      @Override
      public final void onPageScrollStateChanged(int state) {
      }
    });

  }

  /**
   * searchView is null until this runs, which is why the page listener, onOptionsItemSelected and
   * onDestroy check it before use.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.fav_menu, menu);
    MenuItem item = menu.findItem(R.id.menu_search);
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    this.searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
    this.searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    this.searchView.setMaxWidth(Integer.MAX_VALUE);

    this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public final boolean onQueryTextSubmit(String query) {
        // Submitting only stores the query and hides the keyboard; listeners are told on each text
        // change instead.
        String tagName;

        tagName = tag;
        FavouritesActivity.this.searchQuery = query;
        FavouritesActivity.this.hideKeyboard();
        return true;
      }

      @Override
      public final boolean onQueryTextChange(String newText) {
        String tagName;

        tagName = tag;
        FavouritesActivity.this.searchQuery = newText;
        try {
          Iterator iterator = FavouritesActivity.this.listeners.iterator();
          while (iterator.hasNext()) {
            ((SearchQueryListener) iterator.next()).onSearch(newText);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return true;
      }
    });


    // Both handlers return true, so the search item is always allowed to expand and collapse.
    MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {
      @Override
      public final boolean onMenuItemActionExpand(MenuItem menuItem) {
        String tagName;
        tagName = tag;
        return true;
      }

      @Override
      public final boolean onMenuItemActionCollapse(MenuItem menuItem) {
        String tagName;
        tagName = tag;
        return true;
      }
    };

    MenuItemCompat.setOnActionExpandListener(item, expandListener);
    return true;
  }

  /**
   * While search is open, any item, home included, only collapses it; home navigates back only
   * once search is closed, and true is returned in every case.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    if (searchView != null && !searchView.isIconified()) {
      searchView.setIconified(true);
    } else if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return true;
  }


  @Override
  public void onDestroy() {
    super.onDestroy();

    // With a non-empty query SearchView's first setIconified(true) only clears the text and the
    // second collapses the view, hence the two calls.
    if (searchView != null) {
      if (!this.searchView.getQuery().toString().isEmpty()) {
        this.searchView.setIconified(true);
        this.searchView.setIconified(true);
      }
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume; unregistering a receiver that is not registered
    // throws, so the two must stay balanced.
    if (this.connectivityReceiver != null) {
      unregisterReceiver(this.connectivityReceiver);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    IntentFilter filter = new IntentFilter();
    // Network changes are watched only while the screen is in the foreground.
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    registerReceiver(this.connectivityReceiver, filter);
  }

  // Saves the selection: removed items are deleted, the rest are updated or inserted.
  @Override
  public void onClick(View v) {
    hideKeyboard();
    FavouritesDao dao = FavouritesDao.getInstance(getApplicationContext());
    List<Shortcut> items = this.selectedItems;
    try {
      SQLiteDatabase database = dao.getDatabase();
      // Items are written in list order; an exception stops the loop and is logged, but the
      // broadcast and finish below still run, so rows already written stay saved.
      for (Shortcut shortcut : items) {
        ContentValues values = new ContentValues();
        values.put("fav_item_id", Integer.valueOf(shortcut.id));
        values.put("fav_icon_url", shortcut.subtitle);
        values.put("fav_name", shortcut.title);
        values.put("fav_code", Integer.valueOf(shortcut.type));
        String action = shortcut.value;
        // An empty value is saved as the CODE command keyword.
        if (TextUtils.isEmpty(action)) {
          action = CommandSet.Command.CommandType.CODE.keyword;
        }
        values.put("fav_action", action);
        values.put("fav_package_name", shortcut.packageName);
        values.put("fav_category", Integer.valueOf(shortcut.keyCode));
        values.put("launch_type", Integer.valueOf(shortcut.order));
        values.put("launch_info", shortcut.extra);
        values.put("vendor_no", Integer.valueOf(shortcut.position));
        // Muted items are deleted and skip the update or insert; the values built above go unused
        // for them.
        if (shortcut.muted) {
          dao.removeFavourite(shortcut);
          continue;
        }
        // A row with the same item id and category is updated, otherwise one is inserted, so
        // saving twice adds no second row for that pair.
        Cursor cursor = database.query("favourites_tbl", null, "fav_item_id=? AND fav_category=?",
                new String[]{String.valueOf(shortcut.id), String.valueOf(shortcut.keyCode)}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
          database.update("favourites_tbl", values, "fav_item_id=? AND fav_category=?",
                  new String[]{String.valueOf(shortcut.id), String.valueOf(shortcut.keyCode)});
        } else {
          long result = database.insert("favourites_tbl", null, values);
          new StringBuilder("Insert Result : ").append(result);
        }
        if (cursor != null) {
          cursor.close();
        }
      }
    } catch (Exception e1) {
      Log.e("DbHelper", "Exception getFavourites() : ", e1);
    }
    // Net change in favourites: starting with 3, adding 2 and removing 1 gives currentCount 4 and
    // increment 1, sent as FAVORITES|UPDATE_FAV|click|1.
    int increment = this.currentCount - this.initialCount;
    FavouritesData.getInstance(this)
            .sendBroadcast("intent_button_action", "FAVORITES|UPDATE_FAV|click|".concat(String.valueOf(increment)));
    // Notifies the callback stored by FavouritesData.setListener before closing, so that callback
    // must already be set.
    this.favsData.listener.onPause();
    finish();
  }

  /**
   * A pick is accepted only while selectionLimit exceeds selectedCount: with limit 7 and 7 picks
   * it returns false and nothing changes. An item already in selectedItems, preloaded or earlier
   * removed, is unmuted instead of added again; then both counters rise and the button holder is
   * updated.
   */
  @Override
  public final boolean trySelect(Shortcut item) {
    new StringBuilder("onAddItem selectionLimit : ").append(this.selectionLimit).append(" Count : ")
            .append(this.selectedCount);
    hideKeyboard();
    if (this.selectionLimit > this.selectedCount) {
      if (this.selectedItems.contains(item)) {
        int newItemId = this.selectedItems.indexOf(item);
        if (newItemId != -1) {
          StringBuilder sb = new StringBuilder("Item : ");
          sb.append(this.selectedItems.get(newItemId).id).append(" Title : ")
                  .append(this.selectedItems.get(newItemId).title);
          this.selectedItems.get(newItemId).muted = false;
        }
      } else {
        this.selectedItems.add(item);
      }
      this.selectedCount++;
      this.currentCount++;
      updateButtonVisibility();
      return true;
    }
    return false;
  }

  /**
   * Marks the item muted rather than removing it so onClick deletes its row; an item that is not
   * in the list gives index -1, get throws, and the empty catch leaves every counter unchanged.
   */
  @Override
  public final void removeSelection(Shortcut item) {
    try {
      hideKeyboard();
      if (!this.selectedItems.isEmpty()) {
        int delId = this.selectedItems.indexOf(item);
        this.selectedItems.get(delId).muted = true;
        this.selectedCount--;
        if (this.currentCount > 0) {
          this.currentCount--;
        }
        updateButtonVisibility();
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Depends on list size, not on muted flags; since items are never taken out, the button holder
   * stays visible once the list has any item.
   */
  private void updateButtonVisibility() {
    int visibility;
    RelativeLayout relativeLayout;
    if (this.selectedItems.size() > 0) {
      relativeLayout = this.buttonHolder;
      visibility = View.VISIBLE;
    } else {
      relativeLayout = this.buttonHolder;
      visibility = View.GONE;
    }
    relativeLayout.setVisibility(visibility);
  }

  /**
   * Uses the coordinator's window token, so it must not run before onCreate sets coordinator.
   */
  private void hideKeyboard() {
    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(coordinator.getWindowToken(), 0);
  }

  /**
   * Hides the keyboard whenever a list reports scrolling.
   */
  @Override
  public final void onListScrolled() {
    this.hideKeyboard();
  }

  /**
   * This and the next two ItemsCallback methods have no work on this screen.
   */
  @Override
  public final void start() {
  }

  @Override
  public final void stop() {
  }

  @Override
  public final void setPlaylist(Shortcut item) {
  }

  /**
   * Receives the loaded groups and posts the work to the UI thread because it changes the pager.
   * For each group the shortcuts are copied into a new list stored in
   * FavouritesData.itemsByPosition under the group index, for takeItems to hand out once, and a
   * fragment and tab title are appended in group order.
   */
  @Override
  public final void setEntries(final List<ButtonGroup> entries) {
    this.runOnUiThread(new Runnable() {
      @Override
      public final void run() {
        FavouritesData favouritesData;
        int index;
        List<Shortcut> itemsByGroup;
        Shortcut shortcut;
        Iterator shortcutIterator;
        FavouritesPagerAdapter pagerAdapter;

        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {

          ButtonGroup group = (ButtonGroup) iterator.next();
          index = group.index;
          itemsByGroup = new ArrayList<>();

          shortcutIterator = group.shortcuts.iterator();

          while (shortcutIterator.hasNext()) {
            shortcut = (Shortcut) shortcutIterator.next();
            itemsByGroup.add(new Shortcut(shortcut));
          }

          favouritesData = favsData;
          // The map is created here on first use and kept in the singleton, so entries outlive
          // this screen until takeItems removes them.
          if (favouritesData.itemsByPosition == null) {
            favouritesData.itemsByPosition = new HashMap<>();
          }

          favouritesData.itemsByPosition.put(index, itemsByGroup);


          pagerAdapter = FavouritesActivity.this.pagerAdapter;
          // Every fragment gets the same selectionLimit, read when the groups arrive.
          FavouritesListFragment item = FavouritesListFragment.newInstance(group.index,
                  FavouritesActivity.this.selectionLimit, group.title);
          String title = group.title;
          pagerAdapter.fragments.add(item);
          pagerAdapter.titles.add(title);

        }
        // Notify the pager that its pages changed.
        PagerAdapter adapter = FavouritesActivity.this.pagerAdapter;
        // The pager throws if its adapter's item count changes without notifyDataSetChanged, so
        // this must follow the list updates above.
        synchronized (adapter) {
          adapter.notifyDataSetChanged();
        }
      }
    });
  }

  /**
   * Receives each search text change, but only if added to listeners.
   */
  public interface SearchQueryListener {
    void onSearch(String str);
  }
}
