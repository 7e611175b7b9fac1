/*
 * Listener that DownloadManager calls on its worker thread with each response, or with null.
 */
package com.torvonix.utility.downloadlib;

public interface ResponseCallback {
    void onResponse(ResponseWrapper responseWrapper);
}
