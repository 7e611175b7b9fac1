/*
 * Single-method callback signalling that some watched data has changed.
 */
package com.torvonix.softcontroller.listener;

public interface RefreshListener {
    void onChanged();
}
