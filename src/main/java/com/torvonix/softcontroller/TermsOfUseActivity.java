/*
 * Shows the bundled terms-of-use HTML from the app's assets in a WebView under a "Terms of Use"
 * title, with a back button that finishes the screen and a screen view reported on each start.
 */
package com.torvonix.softcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;

public class TermsOfUseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.getDecorView().setBackgroundColor(
				getResources().getColor(R.color.bg_color));
		setContentView(R.layout.webcontent_layout);
		
		this.findViewById(R.id.backButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		((TextView)findViewById(R.id.titleText)).setText("Terms of Use");
		

		WebView wv = (WebView) findViewById(R.id.webview);
		// An ARGB value with zero alpha is fully transparent, so the window background set above
		// shows through the page.
		wv.setBackgroundColor(0x000000);
		// Loads the page from the APK's assets folder, so it needs no network access.
		wv.loadUrl("file:///android_asset/termsofuse.html");
		wv.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

	}
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance();
		// Sent on every start, so returning to this screen counts again.
		AnalyticsTracker.sendScreenView("Terms of Use Screen");
	}

}
