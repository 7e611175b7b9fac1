package com.torvonix.search;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.torvonix.softcontroller.lib.core.SoftController;

/**
 * The remote's search button: opens the box's search by sending the search key.
 */
public class SearchManager {
    public static SearchManager instance;
    private final FragmentActivity activity;

    public SearchManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public void startSearch() {
        SoftController.getInstance(activity).sendKey(KeyEvent.KEYCODE_SEARCH);
    }
}
