/*
 * HTTP method kinds that DownloadManager uses to choose how a request runs.
 */
package com.torvonix.utility.downloadlib;

public enum MethodType {
    GET,
    POST,
    POST_MULTIPART,
    POST_OTHERS;
}
