/*
 * Shows the contacts layout with a back button that finishes the activity, and reports a "Contacts
 * Screen" view to analytics in onStart, so every return to the screen counts.
 */
package com.torvonix.softcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;

public class ContactsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_layout);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AnalyticsTracker.getInstance().sendScreenView("Contacts Screen");
    }
}
