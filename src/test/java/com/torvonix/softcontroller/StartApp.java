package com.torvonix.softcontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (Robolectric): the launcher opens LoadingScreen, its 3 s timer runs, and
 * MainActivity shows the remote screen connected to the stand-in box of stubs/ (the box saved by an
 * earlier run, which the splash reconnects to). Each screen passed is saved as a PNG in
 * target/screenshots (or -Dscreenshots.dir). Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final CoreHost host = new CoreHost();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void start() throws Exception {
        host.boxInRange().saveBox();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, LoadingScreen.class);
        Activity splash = Robolectric.buildActivity(LoadingScreen.class, launcher).setup().get();
        host.serveBoxWhenAppConnects();
        CoreHost.screenshot(splash, "1-splash");

        Activity main = host.followTimerToMainActivity(splash);
        host.waitUntilReady();
        CoreHost.idle(1000);
        CoreHost.screenshot(main, "2-remote");
        assertTrue(host.controller().isDeviceReady());
    }
}
