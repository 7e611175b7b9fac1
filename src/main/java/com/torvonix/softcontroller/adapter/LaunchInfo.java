/*
 * Describes how a menu entry launches: an Intent, a visibility flag, and a kind drawn from
 * LaunchType's constants.
 */
package com.torvonix.softcontroller.adapter;

import android.content.Intent;

public final class LaunchInfo {

    public Intent intent;

    public boolean visible;

    public int kind;

    public static final class LaunchType {
        protected LaunchType() { /* Nothing to do */ }

        public static final int PRIMARY = 1;

        public static final int SECONDARY = 2;

        private static final int[] ALL = new int[]{PRIMARY, SECONDARY};

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared array.
            return ALL.clone();
        }
    }
}
