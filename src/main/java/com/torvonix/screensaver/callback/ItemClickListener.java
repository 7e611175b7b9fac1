package com.torvonix.screensaver.callback;

/**
 * Callback interface for GridView item click events
 */

public interface ItemClickListener {

    /**
     * GridAdapter passes the position captured when the item was bound.
     */
    void onItemClick(int position);
}
