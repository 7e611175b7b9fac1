/*
 * Shows the app version and wires the support screen's buttons. Back finishes the screen, the
 * contact, FAQ and terms rows open their screens through a touch handler, and the privacy row
 * opens its screen on a normal click. The touch handlers dim a row while it is pressed, then
 * launch only on a lift that stayed within 10 pixels of the press point on both axes.
 */
package com.torvonix.softcontroller;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;

/**
 * Support screen with four entries: contact, FAQ (the troubleshoot page), terms of use and the
 * privacy policy.
 */
public class SupportsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_layout);

		TextView verTextView = (TextView) this.findViewById(R.id.version_text);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = info.versionName;
			
			// The vendor-supplied version string wins whenever it is non-null; otherwise the
			// package's versionName is shown.
			verTextView.setText( VendorProperties.getAppVersion() != null ? VendorProperties.getAppVersion(): version );
			
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version text is left blank.
			verTextView.setText("");
		}
		
		// Press at (100, 100), move to (105, 112): the vertical change of 12 exceeds 10, so the
		// lift only restores full opacity and opens nothing.
		this.findViewById(R.id.contactButton).setOnTouchListener(new OnTouchListener() {
			// Per-listener state: the press position and whether this press has moved too far.
			private float downX;
			private float downY;
			private boolean moved;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setAlpha(1);
					// A press that moved too far is dropped on lift, and the flag is cleared for
					// the next press.
					if (moved) {
						moved = false;
						return true;
					}
					Intent intentSendMail = new Intent(
							SupportsActivity.this, ContactsActivity.class);
					startActivity(intentSendMail);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					// A cancelled gesture restores the normal look without launching anything.
					v.setAlpha(1);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (Math.abs(event.getX() - downX) > 10
							|| Math.abs(event.getY() - downY) > 10) {
						moved = true;
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					moved = false;
					downX = event.getX();
					downY = event.getY();
					v.setAlpha((float) 0.5);
				}
				// Returning true for every event consumes the whole gesture, so the row never
				// receives a standard click.
				return true;
			}
		});
		
		this.findViewById(R.id.backButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// Same press, move and lift handling as the contact row, but the lift opens
		// TroubleshootActivity.
		this.findViewById(R.id.faqButton).setOnTouchListener(new OnTouchListener() {
			private float downX;
			private float downY;
			private boolean moved;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setAlpha(1);
					if (moved) {
						moved = false;
						return true;
					}
					Intent intentSendMail = new Intent(
							SupportsActivity.this, TroubleshootActivity.class);
					startActivity(intentSendMail);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setAlpha(1);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (Math.abs(event.getX() - downX) > 10
							|| Math.abs(event.getY() - downY) > 10) {
						moved = true;
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					moved = false;
					downX = event.getX();
					downY = event.getY();
					v.setAlpha((float) 0.5);
				}
				return true;
			}
		});
		
		// Same handling again, with the lift opening TermsOfUseActivity.
		this.findViewById(R.id.touButton).setOnTouchListener(new OnTouchListener() {
			private float downX;
			private float downY;
			private boolean moved;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setAlpha(1);
					if (moved) {
						moved = false;
						return true;
					}
					Intent intentSendMail = new Intent(
							SupportsActivity.this, TermsOfUseActivity.class);
					startActivity(intentSendMail);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setAlpha(1);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (Math.abs(event.getX() - downX) > 10
							|| Math.abs(event.getY() - downY) > 10) {
						moved = true;
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					moved = false;
					downX = event.getX();
					downY = event.getY();
					v.setAlpha((float) 0.5);
				}
				return true;
			}
		});

		// A plain click listener, so this row gets no dimming or movement check from this code.
		this.findViewById(R.id.privacyButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SupportsActivity.this, PrivacyPolicyActivity.class));
			}
		});
	}
	
	/**
	 * Logs the screen view on every start, including returns from the screens opened here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance();
		AnalyticsTracker.sendScreenView("Support Screen");
	}

}
