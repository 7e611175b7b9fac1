/*
 * Shows the media files of one directory in a grid, lets the user select some, and hands the
 * selected files to a player screen through an action intent. onCreate reads the mode and
 * directory from the launch intent, then builds the views and an adapter over the shared
 * mediaItems list. Each onResume starts a LoadMediaTask that scans the directory on a background
 * thread; its onPostExecute replaces the list contents and carries earlier selections over.
 * selectedCount, allSelected and each item's selected flag are shared state kept in step by item
 * clicks, the select-all button and the reload. A DLNA state listener is added in onResume and
 * removed in onDestroy, and it closes the screen when the connection or availability changes.
 */
package com.torvonix.mediacast.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvonix.resources.AppResources;
import com.torvonix.mediacast.adapter.DlnaGridAdapter;
import com.torvonix.mediacast.controller.MediaCastController;
import com.torvonix.mediacast.dlna.DlnaManager;
import com.torvonix.mediacast.dlna.media.FileListHolder;
import com.torvonix.mediacast.dlna.media.ThumbnailLoader;
import com.torvonix.mediacast.media.MediaItem;
import com.torvonix.softcontroller.lib.core.prefs.Tags;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaListingActivity extends Activity implements View.OnClickListener
{
    /**
     * Toggled by the select-all button and reset to false on every onResume and before sharing, so
     * the next select-all press after either one selects rather than clears.
     */
    protected boolean allSelected = false;
    private Button shareButton;
    private Button exitButton;

    private List<MediaItem> mediaItems;
    private GridView gridView;
    private DlnaGridAdapter adapter;
    private ThumbnailLoader mediaManager;
    private String mediaMode;
    private String storageDir;
    private ImageView selectAllImage;
    private ImageView backButton;
    private ProgressBar progressBar;
    /**
     * Number of items whose selected flag is set; the bottom share panel is visible only while it
     * is above zero, and onPostExecute recounts it from the flags after every reload.
     */
    private int selectedCount = 0;
    private RelativeLayout bottomPanel;
    private TextView errorText;
    /**
     * Both are half the screen width minus the grid's vertical spacing, so cells are square; for
     * example, a 1080 px wide screen with 10 px spacing gives 540 - 10 = 530 px.
     */
    private int itemWidth, itemHeight;
    /**
     * Limit strings read from resources in onCreate and parsed as integers in fitsLimits; they are
     * set before onResume starts the first scan.
     */
    private String maxWidth = null;
    private String maxHeight = null;
    private String maxBitrate = null;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The listener is dropped so the manager stops calling into a finished screen, and the
        // thumbnail loader's bitmap cache is emptied to let its bitmaps go.
        DlnaManager.getInstance(getApplicationContext()).removeListener(dlnaListener);
        mediaManager.bitmapCache.evictAll();
    }

    /**
     * Called from onCreate and onNewIntent; a new ThumbnailLoader is built for the mode each time,
     * and the scan later takes its file-name regex from that loader.
     */
    private void readIntent(Intent intent)
    {
        mediaMode = intent.getStringExtra("media_mode");
        storageDir = intent.getStringExtra("media_dir");

        new StringBuilder("Step : 1 :: ").append(mediaMode).append(" sroragePath : ").append(storageDir);

        mediaManager = new ThumbnailLoader(this, mediaMode);
    }

    /**
     * Accepts a video only if width <= maxWidth, height <= maxHeight, duration > 0, bitrate <=
     * maxBitrate and the has-video key is "yes". For example, a 1920x1080 file checked against
     * 1280x720 limits fails. Any exception, including a parse of a missing (null) metadata value,
     * is caught and the method returns false.
     */
    private boolean fitsLimits(String filePath)
    {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try
        {
            metaRetriever.setDataSource(filePath);

            String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String bitrate = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String hasVideo = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);

            new StringBuilder("filepath: ").append(filePath).append("width: ").append(width).append("height: ").append(height)
                    .append("duration: ").append(duration).append("bitrate(mb): ").append(Integer.parseInt(bitrate) / 1048576)
                    .append("hasVideo: ").append(hasVideo);

            return Integer.parseInt(width) <= Integer.parseInt(maxWidth) && Integer.parseInt(height) <= Integer.parseInt(maxHeight)
                    && Integer.parseInt(duration) > 0 && Integer.parseInt(bitrate) <= Integer.parseInt(maxBitrate) && hasVideo.equals("yes");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The finally block runs on the success path too, so the retriever is released after
            // the return value is computed; a failure in release is only printed.
            try
            {
                metaRetriever.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Result code 3 with shouldExit false; a caller whose onActivityResult checks shouldExit, like
     * the one below, then stays open.
     */
    public final void finishWithResult()
    {
        Intent data = new Intent();
        data.putExtra("shouldExit", false);
        setResult(3, data);

        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a child result with request code 3 and shouldExit true closes this screen, and the
        // same data is passed on so every screen in the chain closes in turn.
        if (requestCode == 3 && data != null && data.getBooleanExtra("shouldExit", false))
        {
            setResult(3, data);
            this.finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        finishWithResult();
        // Unlike the toolbar back button, the system back key also broadcasts an exit click event.
        DlnaManager.getInstance(getApplicationContext()).sendLocalBroadcast(
                "intent_button_action", "SHARE_ON_TV|MEDIA_EXIT|click");
    }

    @Override
    public void onClick(View view)
    {
        // Share path: collect the selected files in list order, send them wrapped in a
        // FileListHolder with the first file as the current item at position 0, broadcast the
        // count, start the player and close this screen.
        if (view.getId() == AppResources.id.gridbutton)
        {
            MediaCastController.getInstance(getApplicationContext()).resume();

            try
            {
                // With nothing selected there is nothing to send, and this check also keeps the
                // read of selectedFileList[0] below within bounds.
                if (selectedCount == 0)
                    return;

                allSelected = false;
                String fileType = mediaManager.getFileTypeRegex();
                FilenameFilter filter = new PatternFilter(fileType);

                // The array length comes from selectedCount, and the loop fills it in mediaItems
                // order; an exception in this block is caught and printed, and the screen stays
                // open.
                File[] selectedFileList = new File[selectedCount];

                int counter = 0;

                for (MediaItem item : mediaItems)
                {
                    if (item.selected)
                    {
                        String path = item.path;
                        File file = new File(path);

                        // add file to the list handed to the player

                        selectedFileList[counter] = file;
                        counter++;
                    }
                }

                File firstFile = selectedFileList[0];

                Tags.getTag();
                // The intent is resolved by action and category, both built from the package name,
                // so it reaches only an activity whose filter declares both.
                Intent intent = new Intent(getPackageName() + ".action.MEDIACAST_ACTION");
                Tags.getTag();
                intent.addCategory(getPackageName());
                intent.putExtra("media_list", new FileListHolder(selectedFileList));
                intent.putExtra("media_mode", mediaMode);
                intent.putExtra("current_item", firstFile);
                intent.putExtra("current_position", 0);
                intent.putExtra("origin", "ShareOnTV");

                String counterString = String.valueOf(selectedFileList.length);

                DlnaManager.getInstance(getApplicationContext()).sendLocalBroadcast("intent_button_action", "SHARE_ON_TV|MEDIA_SHARE|click|" + counterString);

                startActivity(intent);

                // Finishing after startActivity removes this screen from the back stack, so
                // leaving the player does not return here.
                this.finish();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        else if (view.getId() == AppResources.id.gridExit)
        {
            onBackPressed();
        }

        else if (view.getId() == AppResources.id.selectAllBtn)
        {
            // Stays false when the list has no non-directory entries, in which case the panel is
            // hidden at the end.
            boolean changed = false;

            if (!allSelected)
            {
                allSelected = true;

                selectAllImage.setImageResource(com.torvonix.resources.AppResources.drawable.dlna_all_selected_icon);
                for (int iloop = 0; iloop < mediaItems.size(); iloop++)
                {
                    if (!mediaItems.get(iloop).isDirectory)
                    {
                        mediaItems.get(iloop).selected = true;
                        changed = true;
                    }
                }
                //bottom panel enable
                bottomPanel.setVisibility(View.VISIBLE);
                // Set to the list size rather than counted; the scan adds only non-directory
                // files, so this equals the number of flags just set.
                selectedCount = mediaItems.size();
            }
            else
            {
                allSelected = false;
                selectAllImage.setImageResource(com.torvonix.resources.AppResources.drawable.dlna_partial_selected_icon);
                for (int iloop = 0; iloop < mediaItems.size(); iloop++)
                {
                    if (!mediaItems.get(iloop).isDirectory)
                    {
                        mediaItems.get(iloop).selected = false;
                        changed = true;
                    }
                }
                //bottom panel disable
                bottomPanel.setVisibility(View.GONE);
                selectedCount = 0;
            }

            if (changed)
            {
                adapter.notifyDataSetChanged();
            }
            else
            {
                bottomPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setBackgroundColor(
                getResources().getColor(AppResources.color.bg_secondary_color));

        // Hide the navigation bar in sticky immersive mode; onResume applies the same flags again.
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);

        // Must run before the adapter is built below, because the adapter takes mediaMode.
        readIntent(getIntent());

        setContentView(com.torvonix.resources.AppResources.layout.dlna_media_content_selection);

        backButton = (ImageView) findViewById(com.torvonix.resources.AppResources.id.cystb_backButton);
        selectAllImage = (ImageView) findViewById(com.torvonix.resources.AppResources.id.selectAllBtn);
        bottomPanel = (RelativeLayout) findViewById(com.torvonix.resources.AppResources.id.bottomPanel);
        progressBar = (ProgressBar) findViewById(com.torvonix.resources.AppResources.id.progressBar_cyclic);
        errorText = (TextView) findViewById(com.torvonix.resources.AppResources.id.txtErrMsg);

        selectAllImage.setOnClickListener(this);

        gridView = (GridView) findViewById(com.torvonix.resources.AppResources.id.gridview);
        // Columns widen to fill leftover space.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        shareButton = (Button) findViewById(com.torvonix.resources.AppResources.id.gridbutton);
        exitButton = (Button) findViewById(com.torvonix.resources.AppResources.id.gridExit);

        bottomPanel.setVisibility(View.GONE);

        shareButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        maxWidth = getString(com.torvonix.resources.AppResources.string.maxVideoWidth);
        maxHeight = getString(com.torvonix.resources.AppResources.string.maxVideoHeight);
        maxBitrate = getString(com.torvonix.resources.AppResources.string.maxVideoBitrate);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Width and height use the same formula on purpose of the square grid cell; see the worked
        // number at the field.
        itemWidth = (metrics.widthPixels / 2) - gridView.getVerticalSpacing();
        itemHeight = (metrics.widthPixels / 2) - gridView.getVerticalSpacing();

        mediaItems = new ArrayList<MediaItem>();

        // The adapter wraps the same list object that onPostExecute clears and refills, so
        // notifyDataSetChanged is enough to show new results.
        adapter = new DlnaGridAdapter(MediaListingActivity.this, mediaItems, itemHeight, itemWidth, mediaMode);

        gridView.setOnItemClickListener(new GridView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Directories are ignored; a file click flips its flag, and the count is kept from
                // going below zero.
                if (!mediaItems.get(i).isDirectory)
                {
                    if (!mediaItems.get(i).selected)
                    {
                        mediaItems.get(i).selected = true;
                        selectedCount++;
                    }
                    else
                    {
                        mediaItems.get(i).selected = false;
                        if (selectedCount > 0)
                            selectedCount--;
                    }

                    adapter.notifyDataSetChanged();

                    // When the last selection is cleared, the panel hides and the select-all icon
                    // returns to its partial state.
                    if (selectedCount > 0)
                        bottomPanel.setVisibility(View.VISIBLE);
                    else
                    {
                        bottomPanel.setVisibility(View.GONE);
                        selectAllImage
                                .setImageResource(com.torvonix.resources.AppResources.drawable.dlna_partial_selected_icon);
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closes without the exit broadcast that the system back key sends.
                finishWithResult();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only the extras and the loader change here; the list is reloaded by the onResume that
        // follows.
        readIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        new StringBuilder("Step : 3 :: ").append(allSelected);

        // The directory is rescanned on every resume, so files added while away appear, and
        // selections are carried over in onPostExecute.
        new LoadMediaTask().execute(new String[0]);

        int ui_visibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;

        getWindow().getDecorView().setSystemUiVisibility(ui_visibility);

        DlnaManager.getInstance(getApplicationContext()).addListener(dlnaListener);

        allSelected = false;

        adapter.notifyDataSetChanged();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Without read permission on API 23 and later the screen closes; the scan already
            // started, and onPostExecute skips its UI work once the activity is finishing.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
            {
                this.finish();
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reports which screen is shown each time it becomes visible.
        DlnaManager.getInstance(getApplicationContext()).sendLocalBroadcast("intent_screen_display", "MediaListing");
    }

    /**
     * Returns a sorted List of MediaItem, or null when the directory cannot be listed or the scan
     * throws; a null result leaves the current list unchanged.
     */
    final class LoadMediaTask extends AsyncTask
    {

        @Override
        protected Object doInBackground(Object[] params)
        {
            try
            {
                new StringBuilder("in preparefile ").append(mediaItems.size());

                // The scan fills a list of its own; onPostExecute swaps it in on the UI thread.
                ArrayList<MediaItem> found = new ArrayList<MediaItem>();

                String fileType = mediaManager.getFileTypeRegex();

                FilenameFilter filter = new PatternFilter(fileType);

                // listFiles gives null when the path is not a readable directory, which ends the
                // task with null.
                File[] files = new File(storageDir).listFiles(filter);

                if (files == null)
                    return null;

                ArrayList<File> items = new ArrayList<File>(Arrays.asList(files));

                boolean modified = false;

                if (!items.isEmpty())
                {
                    for (File file : items)
                    {
                        if (!file.isDirectory())
                        {
                            // In video mode every file opens a metadata retriever via fitsLimits,
                            // so large directories scan slowly; other modes take every name the
                            // filter accepts.
                            if (!(mediaMode.equals("video")) || fitsLimits(file.getAbsolutePath()))
                            {
                                MediaItem item = new MediaItem();
                                item.isDirectory = file.isDirectory();
                                item.path = file.getAbsolutePath();
                                item.selected = false;
                                item.thumbnail = null;
                                item.dateAdded = file.lastModified();
                                item.name = file.getName();

                                // contains() compares by MediaItem.equals, so duplicates are
                                // judged by that method.
                                if (!found.contains(item))
                                {
                                    found.add(item);
                                    modified = true;
                                }
                            }
                        }
                    }
                }

                // Sorting relies on MediaItem's natural ordering and is skipped when nothing was
                // added.
                if (modified)
                    Collections.sort(found);

                return found;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            super.onPostExecute(o);

            // Touching views after the activity is destroyed or finishing is avoided, since the
            // task may finish late.
            if (!isDestroyed() && !MediaListingActivity.this.isFinishing())
            {
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                if (o != null)
                {
                    // A new item keeps its selection when any old selected item has the same path;
                    // for example, with a.mp4 selected before and a scan returning a.mp4 and
                    // b.mp4, a.mp4 stays selected and selectedCount becomes 1.
                    List<MediaItem> found = (List<MediaItem>) o;
                    selectedCount = 0;
                    for (MediaItem item : found)
                    {
                        for (MediaItem old : mediaItems)
                        {
                            if (old.selected && old.path.equals(item.path))
                                item.selected = true;
                        }
                        if (item.selected)
                            selectedCount++;
                    }
                    mediaItems.clear();
                    mediaItems.addAll(found);
                    bottomPanel.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);
                }

                // Setting the adapter again each time resets the grid to its first row.
                gridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // The error text shows whenever the list ends up empty, including when a null
                // result left an already empty list in place.
                errorText.setVisibility(mediaItems != null && mediaItems.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Rejects hidden files, then requires the whole name to match the regex, as String.matches
     * does; with a pattern such as .*\.mp4, "clip.mp4" passes but "clip.mp4.bak" does not.
     */
    final class PatternFilter implements FilenameFilter
    {
        private String pattern;

        public PatternFilter(String pattern)
        {
            this.pattern = pattern;
        }

        public boolean accept(File dir, String name)
        {

            if (new File(dir, name).isHidden())
            {
                return false;
            }

            return name.matches(pattern);
        }
    }

    /**
     * Status changes are ignored; any connection or availability change closes the screen,
     * whatever the new value.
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
            MediaListingActivity.this.finish();
        }

        @Override
        public void onAvailabilityChanged(boolean available)
        {
            MediaListingActivity.this.finish();
        }
    };
}
