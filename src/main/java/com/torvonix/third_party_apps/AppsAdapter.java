/*
 * Binds each app entry to a row with a title, a description, an icon and a button whose label and
 * action depend on the installed flag. The adapter keeps the list AppsActivity passes in, and that
 * activity changes the entries and calls notifyDataSetChanged. Clicking the button either launches
 * the installed app or opens its store listing by appUrl. Before either, it sends an
 * "intent_button_action" local broadcast through ThirdPartyAppsManager that names the action and
 * package.
 */
package com.torvonix.third_party_apps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.torvonix.third_party_apps.model.ThirdPartyApp;

import java.util.List;

/**
 * This class responsible to inflate app layout
 */
public final class AppsAdapter extends RecyclerView.Adapter {

    private String tag = "AppsAdapter";
    Activity activity;
    /**
     * This is the caller's list, held by reference, so the activity's changes to the entries
     * appear on the next bind.
     */
    List<ThirdPartyApp> apps;

    public AppsAdapter(Activity activity, List<ThirdPartyApp> apps) {
        this.activity = activity;
        this.apps = apps;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_row_layout, parent, false);
        // The holder looks up the row's child views once, so binds that reuse this row skip
        // findViewById.
        return new ViewHolder(v);
    }


    // Holder class for ui customization.
    final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView description;
        Button installButton;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            name = (TextView) itemView.findViewById(R.id.txt_app_name);
            description = (TextView) itemView.findViewById(R.id.txt_app_description);
            installButton = (Button) itemView.findViewById(R.id.btn_install);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder only returns this inner ViewHolder type.
        ViewHolder holder = (ViewHolder)viewHolder;
        try {
            final ThirdPartyApp app = apps.get(position);
            holder.name.setText(app.title);
            holder.description.setText(app.description);
            holder.installButton.setText(app.installed ? activity.getString(R.string.open_app) : activity.getString(R.string.install_app));
            // The icon is loaded only when a URL is present.
            if (!TextUtils.isEmpty(app.iconUrl)) {
                try {
                    Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
                    // The size is a share of the display, multiplied before the integer division.
                    // For a 1080×1920 display this gives 1080*18/100 = 194 wide and 1920*28/100 =
                    // 537 high.
                    int width = (defaultDisplay.getWidth() * 18)/100;
                    int height = (defaultDisplay.getHeight() * 28)/100;
                    Log.i(tag,"Width : "+width+" Height : "+height);
                    RequestOptions options = new RequestOptions();
                    options.diskCacheStrategy(DiskCacheStrategy.ALL);
                    options.override(width, height);
                    options.placeholder(R.drawable.app_placeholder);
                    RequestManager request = Glide.with(activity);
                    // The options become the request manager's defaults before the load. They
                    // cache on disk, resize to width×height and show app_placeholder until the
                    // image arrives.
                    request.applyDefaultRequestOptions(options);
                    request.load(app.iconUrl).into(holder.icon);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Setting a listener on each bind replaces the one left from this view's earlier
            // binding.
            holder.installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The installed flag is read from the list when the button is clicked, so
                        // a change the activity made after this bind is followed. The package name
                        // and URL still come from the entry captured at bind time.
                        ThirdPartyApp item = apps.get(position);
                        if (item.installed) {
                            ThirdPartyAppsManager.getInstance(activity).sendLocalBroadcast("intent_button_action", "THIRD_PARTY_APPS|APP_LAUNCHED|click|" + app.packageName);
                            // getLaunchIntentForPackage returns null when the package has no
                            // launcher activity, and then nothing is started.
                            // FLAG_ACTIVITY_NEW_TASK opens the app in its own task.
                            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(app.packageName);
                            if (intent != null) {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }

                        } else {
                            if (!TextUtils.isEmpty(app.appUrl)) {
                                String appUrl = app.appUrl;
                                ThirdPartyAppsManager.getInstance(activity).sendLocalBroadcast("intent_button_action", "THIRD_PARTY_APPS|APP_INSTALL|click|" + app.packageName);
                                try {
                                    // The market: scheme is tried first. If no activity handles
                                    // it, ActivityNotFoundException leads to the web page for the
                                    // same listing. Both use appUrl as the listing id and request
                                    // code 1001.
                                    activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appUrl)), 1001);
                                } catch (ActivityNotFoundException activityNotFoundException) {
                                    activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appUrl)), 1001);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
