/*
 * Shows the privacy policy bundled with the app in a WebView, under a title bar whose back button
 * closes the screen.
 */
package com.torvonix.softcontroller;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;

public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webcontent_layout);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView titleTextView = (TextView) findViewById(R.id.titleText);
        titleTextView.setText("Privacy Policy");

        WebView webView = (WebView) findViewById(R.id.webview);
        // The transparent background lets the layout's own background show behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Loads the page from the app's assets through the android_asset file path, so no network
        // is needed.
        webView.loadUrl("file:///android_asset/privacypolicy.html");
    }
}
