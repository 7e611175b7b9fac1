/*
 * Gathers the revision number, title and buttons parsed from the remote config; the list starts
 * empty so adds need no null check.
 */
package com.torvonix.softcontroller.screenwidget;

import java.util.ArrayList;
import java.util.List;

public final class NotificationData {

    int revisionNo;
    String title;
    List<NotificationButton> buttons;

    public NotificationData() {
        this.buttons = new ArrayList<>();
    }
}
