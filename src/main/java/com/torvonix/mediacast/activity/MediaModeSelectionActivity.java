/*
 * Lets the user choose to browse images, videos or audio in a storage path, offering video only
 * when the connected renderer reports a high enough protocol version. onCreate hides all three
 * choices, then either shows them at once using a version cached in DlnaManager.lastError or runs
 * ProtocolInfoTask, which queries the selected device's ConnectionManager service in the
 * background and shows them when it finishes. Each choice opens MediaContentActivity with request
 * code 3, and a result carrying shouldExit true is passed up so the whole chain closes. Back
 * actions and DLNA connection or availability changes finish this screen with result 3 and
 * shouldExit false.
 */
package com.torvonix.mediacast.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvonix.resources.AppResources;
import com.torvonix.mediacast.dlna.DlnaManager;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public class MediaModeSelectionActivity extends Activity
{

    private ImageView backButton;
    private ProgressDialog progressDialog;
    private String storagePath;
    private View videoLayout = null;
    private View imageLayout = null;
    private View audioLayout = null;
    /**
     * Parsed from a resource only when the version check is enabled; ProtocolInfoTask compares the
     * reported version against it.
     */
    private int minVideoVersion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setBackgroundColor(
                getResources().getColor(AppResources.color.bg_secondary_color));

        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        String storageType = getIntent().getStringExtra("storageType");

        // The storageType extra must be present, since calling equals on a missing one throws.
        if (storageType.equals("external"))
        {
            if (Environment.isExternalStorageRemovable())
            {
                storagePath = (getExternalFilesDirs(null).length > 1 ?
                        getExternalFilesDirs(null)[1] :
                        Environment.getExternalStorageDirectory()).getAbsolutePath();
            }
        }
        else
        {
            storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // The storagePath extra is what the choices pass on; it replaces whatever value the branch
        // above assigned.
        storagePath = getIntent().getStringExtra("storagePath");

        setContentView(AppResources.layout.dlna_media_mode_selection);

        backButton = (ImageView) findViewById(AppResources.id.cystb_backButton);
        findViewById(AppResources.id.images);
        findViewById(AppResources.id.videosImage);
        findViewById(AppResources.id.audiosImage);
        imageLayout = findViewById(AppResources.id.imagelayout);
        audioLayout = findViewById(AppResources.id.audiolayout);
        videoLayout = findViewById(AppResources.id.videolayout);

        imageLayout.setVisibility(View.GONE);
        audioLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);

        RelativeLayout dummyLayout = (RelativeLayout) findViewById(AppResources.id.audiolayout1);

        // INVISIBLE keeps the placeholder's space in the layout while not drawing it.
        dummyLayout.setVisibility(View.INVISIBLE);

        if (getString(AppResources.string.dmrVersionCheckNeeded).equals("true"))
        {
            // lastError holds the cached protocol version; -1 is treated as no version fetched
            // yet.
            int protocolVersion = DlnaManager.getInstance(this).lastError;

            minVideoVersion = Integer.parseInt(getString(AppResources.string.dmrVersionForVideo));

            if (protocolVersion == -1)
            {
                progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
                // The dialog cannot be dismissed by the user; ProtocolInfoTask shows it in
                // onPreExecute and dismisses it in onPostExecute.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(com.torvonix.resources.AppResources.string.progress_msg));
                new ProtocolInfoTask().execute(new Void[0]);
            }
            else
            {
                showLayouts();

                // For example, a cached version of 3 with a minimum of 5 keeps the video choice
                // hidden while image and audio show.
                if (protocolVersion < minVideoVersion)
                    videoLayout.setVisibility(View.GONE);
                else
                    videoLayout.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            showLayouts();
            videoLayout.setVisibility(View.VISIBLE);
        }

        imageLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Every choice sends the same storagePath with its own mode, using request code 3
                // so onActivityResult recognizes the result.
                Intent intent = new Intent(MediaModeSelectionActivity.this, MediaContentActivity.class);
                intent.putExtra("storagePath", storagePath);
                intent.putExtra("mode", "image");
                startActivityForResult(intent, 3);
            }
        });

        videoLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(MediaModeSelectionActivity.this, MediaContentActivity.class);
                intent.putExtra("storagePath", storagePath);
                intent.putExtra("mode", "video");
                startActivityForResult(intent, 3);
            }
        });

        audioLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(MediaModeSelectionActivity.this, MediaContentActivity.class);
                intent.putExtra("storagePath", storagePath);
                intent.putExtra("mode", "audio");
                startActivityForResult(intent, 3);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent data = new Intent();
                data.putExtra("shouldExit", false);
                setResult(3, data);
                MediaModeSelectionActivity.this.finish();
            }
        });
    }

    private void showLayouts()
    {
        imageLayout.setVisibility(View.VISIBLE);
        audioLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3 && data != null && data.getBooleanExtra("shouldExit", false))
        {
            setResult(3, data);
            this.finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        Intent data = new Intent();
        data.putExtra("shouldExit", false);
        setResult(3, data);
        // The result is set first because super.onBackPressed finishes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        DlnaManager.getInstance(getApplicationContext()).removeListener(dlnaListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        int ui_visibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;

        getWindow().getDecorView().setSystemUiVisibility(ui_visibility);

        // Added on every resume and removed only in onDestroy.
        DlnaManager.getInstance(getApplicationContext()).addListener(dlnaListener);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        DlnaManager.getInstance(getApplicationContext()).sendLocalBroadcast("intent_screen_display", "Media Mode Selection");
    }

    /**
     * Fetches the renderer's protocol version string off the UI thread; null or empty means no
     * version was obtained.
     */
    final class ProtocolInfoTask extends AsyncTask
    {

        @Override
        protected Object doInBackground(Object[] params)
        {
            return queryProtocolInfo();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object o)
        {
            String version = (String) o;
            super.onPostExecute(version);

            try
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                showLayouts();
                // With no version, image and audio still show and video stays hidden. A
                // non-numeric version throws in parseInt, which is caught after the layouts are
                // shown, so video stays hidden and nothing is cached. For example, "5" with a
                // minimum of 3 shows video.
                if (!TextUtils.isEmpty(version))
                {
                    if (Integer.parseInt(version) >= minVideoVersion)
                        videoLayout.setVisibility(View.VISIBLE);
                    // The cache is written only while it still holds -1, so an earlier value is
                    // kept.
                    if (DlnaManager.getInstance(getApplicationContext()).lastError == -1)
                    {
                        DlnaManager.getInstance(getApplicationContext()).lastError = Integer.parseInt(version);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Returns null when the manager, selected device, ConnectionManager service or
         * GetProtocolInfo action is missing, "" when DLNA is disabled or disconnected, and
         * otherwise the Source argument after a successful control call; an exception leaves the
         * value null.
         */
        private String queryProtocolInfo()
        {
            String version = null;

            try
            {
                DlnaManager dlnaManager = DlnaManager.getInstance(getApplicationContext());

                if (dlnaManager == null)
                    return version;

                if (!dlnaManager.enabled || !dlnaManager.connected)
                    return "";

                Device mediaReceiverDevice = dlnaManager.session.deviceListManager.getSelectedDevice();

                if (mediaReceiverDevice == null)
                    return version;

                Service service = mediaReceiverDevice.getService("urn:schemas-upnp-org:service:ConnectionManager:1");

                if (service == null)
                    return version;

                Action action = service.getAction("GetProtocolInfo");

                if (action == null)
                    return version;

                if (action.postControlAction())
                {
                    version = action.getArgumentValue("Source");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return version;
        }
    }

    /**
     * Either change closes this screen with shouldExit false, so the caller stays open.
     */
    private DlnaManager.StateListener dlnaListener = new DlnaManager.StateListener()
    {

        @Override
        public void onStatusChanged(int status)
        {

        }

        @Override
        public void onConnectionChanged(boolean connected)
        {
            Intent data = new Intent();
            data.putExtra("shouldExit", false);
            setResult(3, data);
            MediaModeSelectionActivity.this.finish();
        }

        @Override
        public void onAvailabilityChanged(boolean available)
        {
            Intent data = new Intent();
            data.putExtra("shouldExit", false);
            setResult(3, data);
            MediaModeSelectionActivity.this.finish();
        }
    };
}
