/*
 * Sends Google Analytics screen views and categorized events, each tagged with the same set of
 * device and app details as custom dimensions. init stores the application context and reads the
 * app's version name. It has to run before the first hit, because getTracker lazily builds the
 * shared Tracker from that context and keeps it in a static field. Every send method fetches the
 * tracker, sets the app version, attaches dimensions 1 to 8 and sends the hit inside a try block,
 * so a failure drops the hit without reaching the caller.
 */
package com.torvonix.softcontroller.analytics;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class AnalyticsTracker {

    /**
     * Shared by all static send methods; getTracker creates it once and reuses it, and it stays
     * null until a creation attempt succeeds.
     */
    public static Tracker tracker = null;
    /**
     * Set by init and passed to GoogleAnalytics.getInstance in getTracker, so it must be set
     * before the first hit is sent.
     */
    static Context appContext;
    /**
     * Only touched by getInstance; none of the static send methods use it.
     */
    private static AnalyticsTracker instance;
    /**
     * Concatenating with an empty string turns the int API level into text, e.g. 30 becomes "30",
     * since the custom dimension setters take strings.
     */
    private static String sdkVersion = "" + Build.VERSION.SDK_INT;
    /**
     * Like the other Build values below, read once when the class loads and sent unchanged with
     * every hit.
     */
    private static String deviceModel = Build.MODEL;
    private static String deviceProduct = Build.PRODUCT;     // will return the name of the overall product
    /**
     * Sent as custom dimension 5 on every hit; nothing in this class assigns it another value.
     */
    private static String defaultValue = "NA";
    private static String deviceManufacturer = Build.MANUFACTURER;
    private static String deviceBrand = Build.BRAND;//Product brand /trademark associated with the product.
    private static String deviceHardware = Build.HARDWARE;//name of the hardware
    /**
     * Empty until init runs, then the package version name or a fixed message if the lookup
     * throws; it feeds both setAppVersion and dimension 8.
     */
    private static String appVersion = "";

    /**
     * Synchronized on the class, so concurrent first calls see the null check one at a time and
     * only one tracker is built.
     */
    private synchronized static Tracker getTracker() {
        try {

            if (tracker == null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
                new StringBuilder().append("getTracker analytics object = ").append(analytics).toString();

                tracker = analytics.newTracker("UA-00000000-0");
                new StringBuilder().append("getTracker tracker object = ").append(tracker).toString();

                // Turns on reporting of uncaught exceptions as soon as the tracker is created.
                tracker.enableExceptionReporting(true);
            }
        } catch (Exception e) {
            new StringBuilder().append("Error in getTracker = ").append(e).toString();
        }
        // Null if creation threw on this or an earlier call; the exception is swallowed, and the
        // next call tries again because tracker is still null.
        return tracker;
    }

    /**
     * Lazily creates one instance on the first call and returns that same object afterwards.
     */
    public static AnalyticsTracker getInstance() {

        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    //context for analytics
    public static void init(Context context) {
        // Stored before the version lookup, so the context is kept even if that lookup fails.
        appContext = context;
        try {
            // Flag 0 requests no extra package details; only versionName is read from the result.
            appVersion = context.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A failed lookup is recorded as this text, which is then sent as the app version and
            // as dimension 8 in every hit.
            appVersion = "couldnt obtain app version";
        }
    }

    /**
     * The screen name is set on the shared tracker itself, so it stays set for later hits from
     * that tracker, not just this screen view.
     */
    public static void sendScreenView(String screenName) {
        try {
            Tracker t = getTracker();
            // A second getTracker call retries creation once; if it still returns null, the next
            // line throws a NullPointerException, the catch swallows it and nothing is sent.
            if (t == null) {
                t = getTracker();
            }

            t.setAppVersion(appVersion);
            t.setScreenName(screenName);
            // Dimensions 1 to 8 are filled in the same order by every send method: model, product,
            // hardware, brand, the NA filler, manufacturer, API level and app version.
            t.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, deviceModel)
                    .setCustomDimension(2, deviceProduct)
                    .setCustomDimension(3, deviceHardware)
                    .setCustomDimension(4, deviceBrand)
                    .setCustomDimension(5, defaultValue)
                    .setCustomDimension(6, deviceManufacturer)
                    .setCustomDimension(7, sdkVersion)
                    .setCustomDimension(8, appVersion)
                    .build());
        } catch (Exception e) {
            new StringBuilder().append("Error in sendScreenNameEvent = ").append(e).toString();
        }
    }

    /**
     * Uses the same "connectivity" category as sendConnectivityLayoutEvent, so hits from the two
     * methods differ only in their action text.
     */
    public static void sendConnectivityEvent(String event) {
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                tracker = getTracker();
            }

            tracker.setAppVersion(appVersion);
            // Every event method sets this again on each send, although getTracker already enabled
            // it when the tracker was created.
            tracker.enableExceptionReporting(true);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("connectivity")
                    .setAction(event)
                    .setCustomDimension(1, deviceModel)
                    .setCustomDimension(2, deviceProduct)
                    .setCustomDimension(3, deviceHardware)
                    .setCustomDimension(4, deviceBrand)
                    .setCustomDimension(5, defaultValue)
                    .setCustomDimension(6, deviceManufacturer)
                    .setCustomDimension(7, sdkVersion)
                    .setCustomDimension(8, appVersion)
                    .build());
        } catch (Exception e) {
            new StringBuilder().append("Error in sendCustomEvent wth event.vale= ").append(e).toString();
        }
    }

    /**
     * Uses the same text for category and action, so these hits are identified by either.
     */
    public static void sendAppClosedEvent() {
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                tracker = getTracker();
            }

            tracker.setAppVersion(appVersion);
            tracker.enableExceptionReporting(true);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("app closed")
                    .setAction("app closed")
                    .setCustomDimension(1, deviceModel)
                    .setCustomDimension(2, deviceProduct)
                    .setCustomDimension(3, deviceHardware)
                    .setCustomDimension(4, deviceBrand)
                    .setCustomDimension(5, defaultValue)
                    .setCustomDimension(6, deviceManufacturer)
                    .setCustomDimension(7, sdkVersion)
                    .setCustomDimension(8, appVersion)
                    .build());
        } catch (Exception e) {
            new StringBuilder().append("Error in sendCustomEvent wth event.vale= ").append(e).toString();
        }
    }

    /**
     * The int code is sent as its decimal text, e.g. 2 becomes the action "2".
     */
    public static void sendGamepadLayoutEvent(int event) {
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                tracker = getTracker();
            }

            tracker.setAppVersion(appVersion);
            tracker.enableExceptionReporting(true);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("gamepad layout")
                    .setAction(String.valueOf(event))
                    .setCustomDimension(1, deviceModel)
                    .setCustomDimension(2, deviceProduct)
                    .setCustomDimension(3, deviceHardware)
                    .setCustomDimension(4, deviceBrand)
                    .setCustomDimension(5, defaultValue)
                    .setCustomDimension(6, deviceManufacturer)
                    .setCustomDimension(7, sdkVersion)
                    .setCustomDimension(8, appVersion)
                    .build());
        } catch (Exception e) {
            new StringBuilder().append("Error in sendCustomEvent wth event.vale= ").append(e).toString();
        }
    }

    /**
     * Category "asset bundle" with the caller's text as the action; null or failure handling
     * matches the other send methods.
     */
    public static void sendAssetBundleEvent(String event) {
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                tracker = getTracker();
            }

            tracker.setAppVersion(appVersion);
            tracker.enableExceptionReporting(true);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("asset bundle")
                    .setAction(event)
                    .setCustomDimension(1, deviceModel)
                    .setCustomDimension(2, deviceProduct)
                    .setCustomDimension(3, deviceHardware)
                    .setCustomDimension(4, deviceBrand)
                    .setCustomDimension(5, defaultValue)
                    .setCustomDimension(6, deviceManufacturer)
                    .setCustomDimension(7, sdkVersion)
                    .setCustomDimension(8, appVersion)
                    .build());
        } catch (Exception e) {
            new StringBuilder().append("Error in sendCustomEvent wth event.vale= ").append(e).toString();
        }
    }

    /**
     * Category "server notification", with the caller's text passed through unchanged as the
     * action.
     */
    public static void sendServerNotificationEvent(String event) {
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                tracker = getTracker();
            }

            tracker.setAppVersion(appVersion);
            tracker.enableExceptionReporting(true);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("server notification")
                    .setAction(event)
                    .setCustomDimension(1, deviceModel)
                    .setCustomDimension(2, deviceProduct)
                    .setCustomDimension(3, deviceHardware)
                    .setCustomDimension(4, deviceBrand)
                    .setCustomDimension(5, defaultValue)
                    .setCustomDimension(6, deviceManufacturer)
                    .setCustomDimension(7, sdkVersion)
                    .setCustomDimension(8, appVersion)
                    .build());
        } catch (Exception e) {
            new StringBuilder().append("Error in sendCustomEvent wth event.vale= ").append(e).toString();
        }
    }

    /**
     * The button name goes into custom dimension 10, which only this method sets, while event
     * becomes the action under category "button info".
     */
    public static void sendButtonInfoEvent(String btnName, String event) {
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                tracker = getTracker();
            }

            tracker.setAppVersion(appVersion);
            tracker.enableExceptionReporting(true);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("button info")
                    .setAction(event)
                    .setCustomDimension(1, deviceModel)
                    .setCustomDimension(2, deviceProduct)
                    .setCustomDimension(3, deviceHardware)
                    .setCustomDimension(4, deviceBrand)
                    .setCustomDimension(5, defaultValue)
                    .setCustomDimension(6, deviceManufacturer)
                    .setCustomDimension(7, sdkVersion)
                    .setCustomDimension(8, appVersion)
                    .setCustomDimension(10, btnName)
                    .build());
        } catch (Exception e) {
            new StringBuilder().append("Error in sendCustomEvent wth event.vale= ").append(e).toString();
        }
    }

    /**
     * Category "app layout" with the caller's text as the action and no extra dimensions beyond 1
     * to 8.
     */
    public static void sendAppLayoutEvent(String event) {
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                tracker = getTracker();
            }

            tracker.setAppVersion(appVersion);
            tracker.enableExceptionReporting(true);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("app layout")
                    .setAction(event)
                    .setCustomDimension(1, deviceModel)
                    .setCustomDimension(2, deviceProduct)
                    .setCustomDimension(3, deviceHardware)
                    .setCustomDimension(4, deviceBrand)
                    .setCustomDimension(5, defaultValue)
                    .setCustomDimension(6, deviceManufacturer)
                    .setCustomDimension(7, sdkVersion)
                    .setCustomDimension(8, appVersion)
                    .build());
        } catch (Exception e) {
            new StringBuilder().append("Error in sendCustomLayoutEvent wth event.vale= ").append(e).toString();
        }
    }

    /**
     * Category "failure case"; as elsewhere, an exception while sending is swallowed, so a failure
     * report can itself be lost silently.
     */
    public static void sendFailureEvent(String event) {
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                tracker = getTracker();
            }

            tracker.setAppVersion(appVersion);
            tracker.enableExceptionReporting(true);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("failure case")
                    .setAction(event)
                    .setCustomDimension(1, deviceModel)
                    .setCustomDimension(2, deviceProduct)
                    .setCustomDimension(3, deviceHardware)
                    .setCustomDimension(4, deviceBrand)
                    .setCustomDimension(5, defaultValue)
                    .setCustomDimension(6, deviceManufacturer)
                    .setCustomDimension(7, sdkVersion)
                    .setCustomDimension(8, appVersion)
                    .build());
        } catch (Exception e) {
            new StringBuilder().append("Error in sendCustomLayoutEvent wth event.vale= ").append(e).toString();
        }
    }

    /**
     * Same category and dimensions as sendConnectivityEvent, so the two methods send identical
     * hits for the same event text.
     */
    public static void sendConnectivityLayoutEvent(String event) {
        try {
            Tracker tracker = getTracker();
            if (tracker == null) {
                tracker = getTracker();
            }

            tracker.setAppVersion(appVersion);
            tracker.enableExceptionReporting(true);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("connectivity")
                    .setAction(event)
                    .setCustomDimension(1, deviceModel)
                    .setCustomDimension(2, deviceProduct)
                    .setCustomDimension(3, deviceHardware)
                    .setCustomDimension(4, deviceBrand)
                    .setCustomDimension(5, defaultValue)
                    .setCustomDimension(6, deviceManufacturer)
                    .setCustomDimension(7, sdkVersion)
                    .setCustomDimension(8, appVersion)
                    .build());
        } catch (Exception e) {
            new StringBuilder().append("Error in sendCustomLayoutEvent wth event.vale= ").append(e).toString();
        }

    }
}
