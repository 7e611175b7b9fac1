/*
 * Checks the support screen's version label and its four buttons: one opens the contact page and
 * three open HTML pages. Each page button is followed to the intent it started. assertPage then
 * builds the page from that intent and checks its title, the asset URL its WebView loaded, and
 * that the asset's own text contains the title. Three buttons are pressed with a real touch
 * gesture and the privacy button with performClick.
 */
package com.torvonix.softcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** SupportsActivity and its pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreSupportTest {

    @Test
    public void supportShowsTheVersionAndOpensEachPage() throws Exception {
        Activity support = Robolectric.buildActivity(SupportsActivity.class).setup().get();
        assertEquals("1.0", ((TextView) support.findViewById(R.id.version_text)).getText().toString());

        assertEquals(ContactsActivity.class.getName(), tap(support, R.id.contactButton).getComponent().getClassName());
        assertPage(tap(support, R.id.faqButton), TroubleshootActivity.class, "Troubleshoot", "troubleshoot.html");
        assertPage(tap(support, R.id.touButton), TermsOfUseActivity.class, "Terms of Use", "termsofuse.html");
        support.findViewById(R.id.privacyButton).performClick();
        assertPage(shadowOf(support).getNextStartedActivity(), PrivacyPolicyActivity.class, "Privacy Policy", "privacypolicy.html");
    }

    /**
     * Sends a down event and an up event at (5, 5), 50 ms apart, so the press goes through the
     * view's touch handling rather than performClick. Returns the activity's next started intent,
     * or null if none was started.
     */
    private static Intent tap(Activity activity, int id) {
        View button = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertPage(Intent intent, Class<? extends Activity> page, String title, String asset) throws Exception {
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // The page is built from the very intent the button started, not from a fresh one.
        Activity shown = Robolectric.buildActivity(page, intent).setup().get();
        assertEquals(title, ((TextView) shown.findViewById(R.id.titleText)).getText().toString());
        WebView web = (WebView) shown.findViewById(R.id.webview);
        assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
        InputStream in = shown.getAssets().open(asset);
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one string.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertEquals(true, text.contains(title));
    }
}
