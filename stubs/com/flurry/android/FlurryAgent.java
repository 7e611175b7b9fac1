// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which can't be had here:
// only the builder members the app calls. It records its settings; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    private static String apiKey;

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static class Builder {
        private boolean logEnabled;
        private boolean captureUncaughtExceptions;
        private long continueSessionMillis;
        private int logLevel;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            captureUncaughtExceptions = capture;
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            continueSessionMillis = millis;
            return this;
        }

        public Builder withLogLevel(int level) {
            logLevel = level;
            return this;
        }

        public void build(Context context, String key) {
            apiKey = key;
        }
    }
}
