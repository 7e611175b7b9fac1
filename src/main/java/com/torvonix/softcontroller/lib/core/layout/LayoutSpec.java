package com.torvonix.softcontroller.lib.core.layout;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Menu model of the gamepad screen: the drawer's buttons and the actions bound to the link icon
 * and to the connection status texts.
 */
public class LayoutSpec {

    /**
     * What an entry does: REMOTE leaves the gamepad for the remote, KEYBOARD opens the soft
     * keyboard, ACTIVITY starts (or broadcasts) the entry's intent.
     */
    public static final class Kind {
        public static final int REMOTE = 0;
        public static final int KEYBOARD = 1;
        public static final int ACTIVITY = 2;
    }

    /** A drawer button. */
    public static class LaunchInfo {
        public CharSequence text;
        public Drawable icon;
        public int action;
        public Intent intent;
        public boolean launchActivity;
        public boolean finishAfter;

        public LaunchInfo(CharSequence text, Drawable icon, int action, Intent intent, boolean launchActivity, boolean finishAfter) {
            this.text = text;
            this.icon = icon;
            this.action = action;
            this.intent = intent;
            this.launchActivity = launchActivity;
            this.finishAfter = finishAfter;
        }
    }

    /** An action bound by name ("link-icon-click", "connection-click") to a view of the screen. */
    public static class ClickEvent {
        public String name;
        public boolean longClick;
        public int action;
        public Intent intent;
        public boolean launchActivity;
        public boolean finishAfter;

        public ClickEvent(String name, int action, Intent intent) {
            this.name = name;
            this.action = action;
            this.intent = intent;
            this.launchActivity = action == Kind.ACTIVITY && intent != null;
        }
    }

    public ArrayList<LaunchInfo> buttons = new ArrayList<LaunchInfo>();
    public ArrayList<ClickEvent> linkClicks = new ArrayList<ClickEvent>();
    public ArrayList<ClickEvent> connectionClicks = new ArrayList<ClickEvent>();

    public LayoutSpec add(LaunchInfo entry) {
        buttons.add(entry);
        return this;
    }
}
