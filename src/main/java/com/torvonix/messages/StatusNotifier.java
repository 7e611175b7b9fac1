/*
 * Turns numeric status codes into calls on the ControlCallback held by the StreamManager
 * singleton. Both methods fetch the manager and its callback once, then switch on the code. When
 * either the manager or the callback is null, every case does nothing. Codes without a case are
 * ignored silently.
 */
package com.torvonix.messages;

public final class StatusNotifier {

    /**
     * Handles codes 1 to 7 and 14. Codes 8 to 13 and any others fall out of the switch with no
     * effect.
     */
    public static void showError(int code) {
        // getInstance may return null, so controlCallback is read only after the null check below.
        StreamManager srcObj = StreamManager.getInstance();
        ControlCallback callback = null;
        if (srcObj != null) {
            callback = srcObj.controlCallback;
        }
        switch (code) {
            // Codes 1 and 2 share one branch and both report onStartFailed.
            case 1:
            case 2: {
                if (srcObj != null && callback != null) {
                    String s = srcObj.context.getString(ResourceIds.StringIds.err_start_fail);
                    callback.onStartFailed();
                }
                break;
            }

            // Codes 3, 6 and 14 all send the same network title and message pair through
            // onStatusUpdate. Code 5 sends that same pair through onUnreachable instead.
            case 3: {
                if (srcObj != null && callback != null) {
                    String title = srcObj.context.getString(ResourceIds.StringIds.err_network_title);
                    String msg = srcObj.context.getString(ResourceIds.StringIds.err_network);
                    callback.onStatusUpdate(title, msg);
                }
                break;
            }

            // Code 4 reports onStreamStopped.
            case 4: {
                if (srcObj != null && callback != null) {
                    String s = srcObj.context.getString(ResourceIds.StringIds.err_streaming);
                    callback.onStreamStopped();
                }
                break;
            }

            case 6: {
                if (srcObj != null && callback != null) {
                    String title = srcObj.context.getString(ResourceIds.StringIds.err_network_title);
                    String msg = srcObj.context.getString(ResourceIds.StringIds.err_network);
                    callback.onStatusUpdate(title, msg);
                }
                break;
            }

            case 14: {
                if (srcObj != null && callback != null) {
                    String title = srcObj.context.getString(ResourceIds.StringIds.err_network_title);
                    String msg = srcObj.context.getString(ResourceIds.StringIds.err_network);
                    callback.onStatusUpdate(title, msg);
                }
                break;
            }

            case 5: {
                if (srcObj != null && callback != null) {
                    String title = srcObj.context.getString(ResourceIds.StringIds.err_network_title);
                    String msg = srcObj.context.getString(ResourceIds.StringIds.err_network);
                    callback.onUnreachable(title, msg);
                }
                break;
            }
            // Code 7 reports onConnected.
            case 7: {
                if (srcObj != null && callback != null) {
                    String s = srcObj.context.getString(ResourceIds.StringIds.err_network);
                    callback.onConnected();
                }
                break;
            }

        }
    }
    /**
     * Code 16 passes the localized progress message to onProgress, and code 17 signals
     * onProgressDone. Every other code is ignored.
     */
    public static void showProgress(int code) {

        StreamManager srcObj = StreamManager.getInstance();
        ControlCallback callback = null;
        if (srcObj != null) {
            callback = srcObj.controlCallback;
        }

        switch (code) {
            case 16: {
                if (srcObj != null && callback != null) {
                    String s = srcObj.context.getString(ResourceIds.StringIds.msg_progress);
                    callback.onProgress(s);
                }
                break;
            }

            case 17: {
                if (srcObj != null && callback != null) {
                    callback.onProgressDone();
                }
                break;
            }
        }
    }
}
