/*
 * Shows a list of apps read from a JSON file in the app's files directory and keeps each entry's
 * installed flag current. onCreate parses the file through AppsJsonParser into the apps list and
 * hands that same list to an AppsAdapter. onResume re-checks every entry against the package
 * manager, and a package-added receiver marks single entries as installed; both then refresh the
 * adapter. The receiver is registered in onCreate and unregistered in onDestroy, and onStart
 * reports the screen through a local broadcast.
 */
package com.torvonix.third_party_apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.torvonix.third_party_apps.model.ThirdPartyApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is responsible to list down apps
 *
 */

public class AppsActivity extends android.support.v7.app.AppCompatActivity {

    private String tag = "AppsActivity";
    private RecyclerView recyclerView;
    private AppsAdapter adapter;
    /**
     * The adapter gets this same list instance, so changes made to the entries here show up in the
     * rows once notifyDataSetChanged is called.
     */
    private List<ThirdPartyApp> apps = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Taps on the up arrow enabled here reach onOptionsItemSelected with the id
        // android.R.id.home.
        if(getDelegate().getSupportActionBar() != null) {
            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getDelegate().getSupportActionBar().setHomeButtonEnabled(true);
            getDelegate().getSupportActionBar().setTitle(getString(R.string.app_name_apps));
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        // Package broadcasts carry a package: URI as their data, and a filter with no data scheme
        // would match none of them.
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);


        String path = getApplicationContext().getFilesDir().getAbsolutePath()+"/third_party_apps.json";
        File file = new File(path);
        // If the file is missing or parsing returns null, no adapter is set and apps stays empty,
        // so onResume and the receiver both return early.
        if(file.exists()) {
           ThirdPartyApp[] thirdPartyApps = AppsJsonParser.parseApps(getApplicationContext(),path);

            if(thirdPartyApps != null) {
                apps.addAll(Arrays.asList(thirdPartyApps));
                adapter = new AppsAdapter(this,apps);
                recyclerView.setAdapter(adapter);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        //Check whether application is installed or not.
        if(!apps.isEmpty()) {
            try {
                // Every entry is re-checked because apps may have been installed or removed while
                // this screen was in the background.
                for (int i = 0; i < apps.size(); i++) {
                    if (isAppInstalled(apps.get(i).packageName)) {
                        apps.get(i).installed = true;
                    } else {
                        apps.get(i).installed = false;
                    }
                }
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Returns true when the package manager finds the package and its flags differ from 16777216.
     * An unknown package makes getApplicationInfo throw NameNotFoundException, which is caught and
     * yields false. AppsJsonParser.isInstalled runs the same check.
     */
    private boolean isAppInstalled(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            if(applicationInfo != null && applicationInfo.flags != 16777216) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

   // Marks listed apps as installed when their package gets added.
   private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    // Check if you have any apps and not empty.
                    if(apps == null || apps.isEmpty())
                        return;

                    // Get data of the intent.
                    String data = intent.getData().toString();
                    final Bundle extras = intent.getExtras();
                    // EXTRA_REPLACING is true when an already installed package is being updated;
                    // if it is absent, false is used.
                    final boolean replacing = extras.getBoolean(Intent.EXTRA_REPLACING, false);
                    // Skip broadcasts for package updates.
                    if(!replacing) {
                        // For data "package:com.example.app", splitting on ":" gives
                        // "com.example.app" at index 1.
                        String packageName = data.split(":")[1];

                        boolean isExists = false;
                        // The loop does not stop at the first match, so every entry with this
                        // package name is marked.
                        for (int i=0; i < apps.size(); i++) {
                            if(apps.get(i).packageName.equals(packageName)) {
                                apps.get(i).installed = true;
                                isExists = true;
                            }
                        }

                        // Notify adapter if package exists in the list.
                        if(isExists) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    // Unregister Receivers.
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is set when the activity is constructed and registered in onCreate, so it is
        // the receiver that gets unregistered here.
        if(packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
    }

    // Home Button to go back.
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // After going back, the item is still passed on to the superclass.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start sends "intent_screen_display" with this screen name. getInstance also
        // re-sends the side-menu broadcast whenever the JSON file exists.
        ThirdPartyAppsManager.getInstance(getApplicationContext()).sendLocalBroadcast("intent_screen_display","Third Party Apps");

    }
}
