/*
 * Lists the device's images newest first in a two-column grid, lets the user pick up to
 * maxSelection of them, and hands the picks to a background TransferTask on the DataChannel
 * singleton when Share is pressed. onCreate wires the views, asks for storage read permission when
 * it is needed and otherwise loads the images at once, then registers two callback objects on the
 * ScreensaverManager and starts the channel's connect thread. Selection state lives in three
 * places that the grid listener and toggleSelectAll keep in step: each Item's selected flag, the
 * selectedItems list and the selectedCount counter. Every non-empty connection or transfer
 * callback moves its UI work onto the main thread with runOnUiThread, and several of them end by
 * sending a status broadcast and finishing the activity.
 */
package com.torvonix.screensaver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvonix.screensaver.adapter.GridAdapter;
import com.torvonix.screensaver.callback.ItemClickListener;
import com.torvonix.screensaver.callback.ScreensaverListener;
import com.torvonix.screensaver.callback.ServiceCallback;
import com.torvonix.screensaver.model.Item;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements View.OnClickListener for the share, exit and select-all controls, and
 * InstructionDialog.DismissListener so that closing the instruction dialog also closes this
 * screen.
 */
public class GalleryActivity extends AppCompatActivity implements View.OnClickListener, InstructionDialog.DismissListener {

    /**
     * Grid cell size passed to GridAdapter. Both values come from the screen width: on a
     * 1080-pixel-wide screen the cell is 1080 / 2 = 540 wide and 1080 / 3 = 360 high, which gives
     * two columns of 3:2 cells.
     */
    private int itemWidth;
    private int itemHeight;
    private RelativeLayout bottomPanel;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private ArrayList<Item> items;
    /**
     * Holds the same Item instances as items, in the order they were picked; Share sends this
     * list, not the items whose flags are set.
     */
    private ArrayList<Item> selectedItems;
    private GridAdapter adapter;
    private Button shareButton;
    private Button exitButton;
    private ImageView selectAllIcon;
    private InstructionDialog defaultServiceDialog;
    /**
     * Kept in step with the size of selectedItems by both selection paths, and never raised past
     * maxSelection; every limit check reads this counter, not the list.
     */
    private int selectedCount = 0;
    /**
     * Set by select-all, or when a tap brings the count to maxSelection. It decides whether the
     * select-all control selects or clears.
     */
    private boolean allSelected = false;
    /**
     * Set from the array length when Share starts a transfer, and read by the transfer callbacks
     * when they post progress updates.
     */
    private int pendingFileCount = 0;
    /**
     * Upper limit on picked images, enforced in toggleSelectAll and in the grid click listener,
     * and also inserted into the err_max_selection message.
     */
    private int maxSelection = 20;
    /**
     * Built only when permission is refused and no rationale is due; its OK button finishes the
     * activity.
     */
    AlertDialog permissionDialog;
    /**
     * Created on the first onTransferStarted and reused by later transfers in this activity; the
     * error callbacks dismiss it.
     */
    CustomDialog transferDialog;
    /**
     * Manager fetched in onCreate. Share reads its service name and connection flags, and both
     * callback objects are registered on it.
     */
    private ScreensaverManager tracker = null;

    /**
     * Builds the UI, then either requests storage permission or loads the images right away. The
     * answer to the request arrives in onRequestPermissionsResult under request code 1005.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tracker = ScreensaverManager.getInstance(this);

        if (getDelegate().getSupportActionBar() != null) {
            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getDelegate().getSupportActionBar().show();

            getDelegate().getSupportActionBar().setTitle(getString(R.string.activity_name));
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        shareButton = (Button) findViewById(R.id.btnShare);
        exitButton = (Button) findViewById(R.id.btnExit);
        selectAllIcon = (ImageView) findViewById(R.id.selectAllBtn);
        bottomPanel = (RelativeLayout) findViewById(R.id.bottomPanel);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Non-cancelable dialog that connectionCallback.onStarted shows; most of the later
        // callbacks dismiss it if it is still showing.
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(getString(R.string.progress_message));
        progressDialog.setCancelable(false);

        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        recyclerView.addItemDecoration(new SpacingDecoration());

        shareButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        selectAllIcon.setOnClickListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.itemWidth = displayMetrics.widthPixels / 2;
        this.itemHeight = displayMetrics.widthPixels / 3;

        // Its dismissListener is this activity, so dismissing the dialog calls onDismissed, which
        // finishes the activity.
        defaultServiceDialog = new InstructionDialog(this);
        defaultServiceDialog.setCancelable(false);
        defaultServiceDialog.dismissListener = this;

        items = new ArrayList<>();
        selectedItems = new ArrayList<>();
        adapter = new GridAdapter(items, getApplicationContext(), itemWidth, itemHeight, selectionListener);
        recyclerView.setAdapter(adapter);

        // The runtime permission check applies only on Android 6.0 (M) and later. Older versions
        // grant the permission at install time and go straight to loading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1005);
        } else {
            loadImages();
        }

        // Both callbacks are registered before the connect thread starts, so they are already in
        // place for anything it reports.
        tracker.setListener(connectionCallback);
        tracker.setCallback(transferCallback);

        DataChannel.getInstance().startConnectThread();

    }



    /**
     * Selects all when allSelected is false and clears all when it is true. Selecting walks items
     * in list order and flags unpicked ones until selectedCount reaches maxSelection: with 30
     * images of which 5 are picked, it adds the first 15 unpicked ones and stops at 20; with 8
     * images it picks all 8 and still sets allSelected. Clearing unflags every item, removes each
     * one from selectedItems, resets the count to 0 and hides the bottom panel.
     */
    private void toggleSelectAll() {
        try {
            if (!allSelected) {
                // At the limit, select-all could not add anything, so it shows a warning and
                // leaves the state unchanged.
                if (selectedCount == maxSelection) {
                    Toast.makeText(getApplicationContext(), getString(R.string.err_max_selection, Integer.toString(maxSelection)), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    allSelected = true;
                    selectAllIcon.setImageResource(R.drawable.screensaver_select_all_icon);

                    for (int index = 0; index < items.size(); index++) {

                        // Checked before each item so that the loop stops exactly at the limit,
                        // even partway through the list.
                        if (selectedCount == maxSelection)
                            break;

                        if (!items.get(index).selected) {
                            items.get(index).selected = true;
                            selectedItems.add(items.get(index));
                            selectedCount++;
                        }
                    }

                    bottomPanel.setVisibility(View.VISIBLE);
                }
            } else {
                allSelected = false;
                for (int index = 0; index < items.size(); index++) {
                    items.get(index).selected = false;
                    selectedItems.remove(items.get(index));
                }
                bottomPanel.setVisibility(View.GONE);
                selectAllIcon.setImageResource(R.drawable.screensaver_partial_selected_icon);
                selectedCount = 0;
            }

            // Refreshes the whole grid, because any number of cells may have changed.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads image file paths from MediaStore into items, newest modified first. It falls back from
     * the external to the internal table when the external query is skipped or fails. It runs on
     * the calling thread, and the finally block closes the cursor even if reading a row throws.
     */
    private void loadImages() {
        Cursor cursor = null;
        try {

            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }

            if (isExternalStorageMounted()) {
                cursor = queryImages(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }

            // A null cursor means storage was not mounted, the query threw and was caught, or the
            // resolver returned null; in each case the internal table is tried next.
            if (cursor == null) {
                cursor = queryImages(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            }

            if (cursor != null) {
                // getColumnIndexOrThrow throws if the DATA column is missing; the catch below then
                // leaves items with whatever had been added so far.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {

                        String path = cursor.getString(columnIndex);
                        File file = new File(path);
                        // MediaStore can still list entries whose file is gone or empty. Such rows
                        // are skipped, so items can end up shorter than getCount().
                        if (file.exists() && file.length() > 0) {
                            Item item = new Item();
                            item.path = path;
                            items.add(item);
                        }
                    }

                    if (!items.isEmpty()) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Dispatches the three controls by view id. Any exception is logged rather than thrown out of
     * the click handler.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.btnShare) {
                // Share needs both a resolved service name and an active, connected network.
                // Without either one it shows the err_ip toast and sends nothing.
                boolean isServiceResolved = !TextUtils.isEmpty(tracker.serviceName);
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null ? activeNetwork.isConnected() : false;

                if (isServiceResolved && isConnected) {

                    // toArray copies the current picks into a new array, so the transfer thread
                    // works on a fixed list even if the selection changes afterwards.
                    Item[] fileList = selectedItems.toArray(new Item[selectedItems.size()]);
                    if (fileList.length > 0) {
                        // Reports the Share click with the file count appended to the payload; for
                        // example, three files give a payload ending in click|3.
                        ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_button_action", "SCREENSAVER|ACTION_SET|click|" + fileList.length);
                        // onFileSent compares each reported index with this count to detect the end.
                        // For example, with 3 files, onFileSent(1) and onFileSent(2) update the
                        // progress, and onFileSent(3) shows success and closes the screen.
                        pendingFileCount = fileList.length;
                        DataChannel driver = DataChannel.getInstance();
                        boolean failedConnection = tracker.connectionFailed;
                        boolean stoppedConnection = tracker.connectionStopped;
                        boolean stoppedChannel = !driver.connected;

                        // Restarts the manager when its last connection failed, or when it was
                        // stopped and the channel is not connected. A stopped manager with a live
                        // channel is left as it is.
                        if (failedConnection || (stoppedConnection && stoppedChannel)) {
                            tracker.start();
                        }

                        // only one transfer may run at a time
                        if (driver.fileTransferInProgress) {
                            // Code 1 is the value that onSessionOngoing below turns into the single-user
                            // session message.
                            driver.callback.onSessionOngoing(1);
                            return;
                        }
                        // Set on the UI thread before the thread starts, so a second Share press
                        // during the transfer takes the ongoing-session path above.
                        driver.fileTransferInProgress = true;
                        driver.stopped = false;
                        // Any earlier thread object is interrupted and dropped before a new
                        // TransferTask thread replaces it.
                        if (driver.transferThread != null) {
                            driver.transferThread.interrupt();
                            driver.transferThread = null;
                        }
                        driver.transferThread = new Thread(new TransferTask(driver, fileList));
                        driver.transferThread.start();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.err_ip), Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.btnExit) {
                ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_button_action", "SCREENSAVER|ACTION_EXIT|click");
                finish();
            } else if (v.getId() == R.id.selectAllBtn) {
                toggleSelectAll();
            }
        } catch (Exception e) {
            Log.e("DD:GalleryActivity", "", e);
        }
    }

    /**
     * Toggles one cell per tap. Unpicking lowers the count, but not below 0, and removes the item;
     * picking is refused with a toast once the count has reached maxSelection. Only the tapped
     * cell is redrawn. Afterwards the bottom panel shows whenever anything is picked, and
     * allSelected and the icon follow whether the count now equals maxSelection: the 20th pick
     * sets it, and unpicking one of 20 clears it.
     */
    ItemClickListener selectionListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            if (items.get(position).selected) {
                if (selectedCount > 0) {
                    selectedCount--;
                }
                items.get(position).selected = false;
                selectedItems.remove(items.get(position));
                adapter.notifyItemChanged(position);
            } else {
                if (selectedCount >= maxSelection) {
                    Toast.makeText(GalleryActivity.this, getString(R.string.err_max_selection, Integer.toString(maxSelection)), Toast.LENGTH_LONG).show();
                } else {
                    selectedCount++;
                    items.get(position).selected = true;
                    selectedItems.add(items.get(position));
                    adapter.notifyItemChanged(position);
                }
            }

            if (selectedCount > 0) {
                bottomPanel.setVisibility(View.VISIBLE);
            } else {
                bottomPanel.setVisibility(View.GONE);
                selectAllIcon.setImageResource(R.drawable.screensaver_partial_selected_icon);
            }

            if (selectedCount == maxSelection) {
                allSelected = true;
                selectAllIcon.setImageResource(R.drawable.screensaver_select_all_icon);
            } else {
                allSelected = false;
                selectAllIcon.setImageResource(R.drawable.screensaver_partial_selected_icon);
            }
        }
    };

    /**
     * Queries one MediaStore images table for the file path and bucket name, newest DATE_MODIFIED
     * first. It returns null instead of throwing, so loadImages can try the other table.
     */
    private Cursor queryImages(Uri uri) {
        try {
            String[] projection = new String[]{
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            };
            return getContentResolver().query(uri, projection, null, null, "DATE_MODIFIED DESC");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only for read-write media; storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY
     * and fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Called when the instruction dialog is dismissed. runOnUiThread lets the finish happen
     * correctly whichever thread makes the call.
     */
    @Override
    public final void onDismissed() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                finish();
            }
        });
    }

    /**
     * Reacts to connection progress reported by the manager: onStarted shows the progress dialog,
     * and onConnected, onSuccess and onError close it.
     */
    ServiceCallback connectionCallback = new ServiceCallback() {
        @Override
        public void onStarted() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Returns early when the dialog is already up, so repeated start reports
                        // do not show it twice.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            return;
                        }
                        progressDialog.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (defaultServiceDialog != null) {
                            // Shows the instruction dialog and sends a search-timeout failure
                            // broadcast. Dismissing that dialog then finishes the activity through
                            // onDismissed.
                            defaultServiceDialog.show();
                            ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_failure_action", "SCREEN_SAVER|NSD_SEARCH_TIMEOUT");
                        }


                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onError(Throwable e, final int code) {
            if (e != null) {
                e.printStackTrace();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Codes 19, 5 and 6 each send their own failure broadcast along with a toast.
                    // Any other code only shows the retry toast and sends no broadcast.
                    switch (code) {
                        case 19:
                            Toast.makeText(GalleryActivity.this, getString(R.string.err_connect), Toast.LENGTH_SHORT).show();
                            ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_failure_action", "SCREENSAVER|ERR_UNABLE_TO_CONNECT_TO_STB");
                            break;
                        case 5:
                            Toast.makeText(GalleryActivity.this, getString(R.string.err_ip), Toast.LENGTH_SHORT).show();
                            ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_failure_action", "SCREENSAVER|STB_UNREACHABLE");
                            break;
                        case 6:
                            Toast.makeText(GalleryActivity.this, getString(R.string.err_ip), Toast.LENGTH_SHORT).show();
                            ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_failure_action", "SCREENSAVER|STB_IP_UNAVAILABLE");
                            break;
                        default:
                            Toast.makeText(GalleryActivity.this, getString(R.string.err_retry), Toast.LENGTH_SHORT).show();
                            break;
                    }


                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    };

    ScreensaverListener transferCallback = new ScreensaverListener() {
        // Code 1 selects the single-user message and any other code the general session-ongoing
        // one. In both cases the progress dialog is closed and a session-ongoing broadcast is
        // sent.
        @Override
        public void onSessionOngoing(final int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = null;

                    if (code == 1) {
                        message = getString(R.string.err_singleuser_session_ongoing);
                    } else {
                        message = getString(R.string.err_session_ongoing);
                    }

                    Toast.makeText(GalleryActivity.this, message, Toast.LENGTH_SHORT).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_failure_action", "SCREENSAVER|ERROR_SESSION_ONGOING");
                }
            });
        }

        @Override
        public void onNetworkError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The transfer dialog is closed, its cancelled flag reset and the retry toast
                    // shown only when that dialog exists. The progress dialog is closed and the
                    // broadcast sent in either case.
                    if (transferDialog != null) {
                        transferDialog.dismiss();
                        transferDialog.cancelled = false;
                        Toast.makeText(GalleryActivity.this, "Network error, retry again", Toast.LENGTH_SHORT).show();
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_failure_action", "SCREENSAVER|ERROR_NETWORK");
                }
            });
        }

        @Override
        public void onTransferStarted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This inner runOnUiThread is already on the UI thread, so Android runs it
                        // at once. transferDialog is therefore created and shown before the
                        // statusText check below.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (transferDialog == null) {

                                    transferDialog = new CustomDialog(GalleryActivity.this);
                                    transferDialog.setCancelable(false);
                                }
                                transferDialog.show();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (transferDialog != null && transferDialog.statusText != null) {
                        // Queues the first progress update, 0 of pendingFileCount files, on the
                        // main looper behind the dialog's show.
                        new Handler().post(new StatusUpdate(transferDialog, 0, pendingFileCount));
                    }
                }
            });
        }

        @Override
        public void onFileSent(final int currentIndex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only an exact match with pendingFileCount counts as completion; an index
                    // past it falls into the progress branch and posts another StatusUpdate.
                    if (pendingFileCount == currentIndex) {
                        Toast.makeText(GalleryActivity.this, getString(R.string.msg_success), Toast.LENGTH_SHORT).show();

                        try {
                            if (transferDialog != null) {
                                transferDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_button_action", "SCREENSAVER|SUCCESS");
                        finish();
                    } else {
                        if (transferDialog != null && transferDialog.statusText != null) {
                            new Handler().post(new StatusUpdate(transferDialog, currentIndex, pendingFileCount));
                        }
                    }
                }
            });
        }

        // A disk-space failure sends a broadcast, shows a toast and closes the screen, so the
        // current selection is lost with the activity.
        @Override
        public void onNoDiskSpace() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_failure_action", "SCREENSAVER|ERROR_DISKSPACE");
                    Toast.makeText(GalleryActivity.this, getString(R.string.err_diskspacce), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }

        @Override
        public void onServiceDefault() {
        }

        // Works like onNetworkError but shows the generic message, and sends the file-transfer
        // broadcast only when a transfer dialog exists. The stack trace is printed on the calling
        // thread after the UI work has been posted.
        @Override
        public void onError(Throwable e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (transferDialog != null) {
                        transferDialog.dismiss();
                        transferDialog.cancelled = false;
                        Toast.makeText(GalleryActivity.this, getString(R.string.err_generic), Toast.LENGTH_SHORT).show();
                        ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_failure_action", "SCREENSAVER|ERROR_FILE_TRANSFER");
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
            if (e != null) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceNotDefault() {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same dialog as in onSuccess, but with the service-not-default broadcast;
                        // closing it ends the activity through onDismissed.
                        if (defaultServiceDialog != null) {
                            defaultServiceDialog.show();
                            ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_failure_action", "SCREEN_SAVER|SERVICE_NOT_DEFAULT");
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("DD:GalleryActivity", "Exception : ", e);
            }
        }

        @Override
        public void onServiceFound() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear the reference so later onSuccess or onServiceNotDefault callbacks skip showing this dialog
        // after the activity is gone.
        defaultServiceDialog = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A grant counts only with the matching request code and a non-empty result array; an
        // empty array counts as a refusal.
        if (requestCode == 1005 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {

            // When a rationale is due, the user refused but can still be asked again, so the
            // activity simply closes. Otherwise, as after choosing not to be asked again, a dialog
            // points the user to the app's permission settings.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                finish();
            } else {
                try {

                    String message = "Allow access to storage by going to:\nSettings->Apps->" + getString(R.string.app_name) + "->Permissions";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        permissionDialog = new AlertDialog.Builder(GalleryActivity.this, android.R.style.Theme_Material_Dialog_Alert).setMessage(message).setCancelable(false).create();
                    } else {
                        permissionDialog = new AlertDialog.Builder(GalleryActivity.this).setMessage(message).setCancelable(false).create();
                    }

                    // The dialog is not cancelable, so OK is the only way out of it; it closes
                    // both the dialog and the activity.
                    permissionDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionDialog.dismiss();
                            finish();
                        }
                    });

                    permissionDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, including returns from the background, not only when the activity
        // is first created.
        ScreensaverManager.getInstance(getApplicationContext()).sendBroadcast("intent_screen_display", "ScreenSaver Activity");
    }
}
