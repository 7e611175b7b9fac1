/*
 * Lets the user browse media folders on a storage volume and open one of them in
 * MediaListingActivity. When storage read permission is available, LoadMediaTask recursively scans
 * storagePath with MediaFileFilter, which collects the parent folder of every file matching the
 * ThumbnailLoader regex. The folder paths become mediaItems and the sorted mediaPaths list, and
 * both feed GridAdapter. Each grid cell shows a thumbnail drawn from its folder's first media
 * file, found by findFirstMediaFile and memoised in pathCache. The back button, the back key and
 * DLNA listener events all finish with result code 3 and shouldExit false, while a child returning
 * shouldExit true makes this screen forward that result and close.
 */
package com.torvonix.mediacast.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.torvonix.common.AppResources;
import com.torvonix.mediacast.dlna.DlnaManager;
import com.torvonix.mediacast.dlna.media.FileComparators;
import com.torvonix.mediacast.dlna.media.ThumbnailLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MediaContentActivity extends Activity {

	/**
	 * One entry per folder, keyed by its path in mediaItems; the scan sets selected to true, and
	 * in this class only path is read back.
	 */
	final class MediaItem {
		String path;
		boolean selected = false;
		boolean loaded = false;
		Bitmap thumbnail = null;

		private MediaItem() {
		}
	}
	
	// Walks the storage tree and records the folder of every file matching the pattern
	final class MediaFileFilter implements FilenameFilter {

		/**
		 * Regular expression matched against bare file names, not full paths.
		 */
		private String pattern;

		public MediaFileFilter(String pattern) {
			this.pattern = pattern;
		
		}

		/**
		 * Returns false in every case, so the array built by listFiles is thrown away; the filter
		 * exists only for its side effects of recursing and filling scannedFiles.
		 */
		@Override
		public final boolean accept(File dir, String name) {
			File selectedFile = new File(dir, name);
			//Ignore all hidden files or directories
			if(selectedFile.isHidden()) 
				return false;
			//Ignore the Android directory
			if(selectedFile.isDirectory()) {
				// Skips only the Android folder directly under storagePath, not Android folders
				// nested deeper.
				if(selectedFile.getAbsolutePath().equals(new File(storagePath,"Android").getAbsolutePath())) {
					return false;
				}
				else {
					// Recursion runs depth-first through this same filter, so the whole subtree is
					// visited before the next sibling is checked.
					selectedFile.listFiles(this);
					return false;
				}
			}
			boolean shouldAccept = false;
			// A folder is added once for each matching file, e.g. three photos in DCIM/Camera add
			// that path three times; the mediaItems map later collapses the duplicates.
			if (name.matches(pattern)) {
				scannedFiles.add(dir.getAbsolutePath());
			}

			return shouldAccept;
		}
		
	}
	
	/**
	 * Folder path to MediaItem; its size is the adapter's item count, so it must hold the same
	 * keys as mediaPaths.
	 */
	private HashMap<String, MediaItem> mediaItems;
	private GridAdapter adapter;

	GridView gridView;
	private ProgressBar progressBar = null;
	/**
	 * Grid cells are square, and both sizes are set once in onCreate.
	 */
	private int itemWidth;
	private int itemHeight;

	private ImageView backButton;
	TextView emptyDirText;

	private Button gridButton;
	private ImageView selectAllButton;

	private String mediaMode;

	/**
	 * Root of the scan, also used to locate the Android folder the filter skips.
	 */
	private String storagePath;

	private ThumbnailLoader helper;

	/**
	 * Raw, possibly duplicated list of matching folders, refilled by each scan.
	 */
	private ArrayList<String> scannedFiles;

	/**
	 * Kept in a field so the OK button's listener can dismiss the dialog it belongs to.
	 */
	AlertDialog dlg;

	/**
	 * Maps a folder path to its first media file; only non-null lookups are stored, so folders
	 * with no match are listed again on every call.
	 */
	private HashMap<String, String> pathCache = new HashMap<String, String>();

	// Background task that scans the storage for media folders

	final class LoadMediaTask extends AsyncTask<Integer, Integer, Integer> {
		private LoadMediaTask() {
		}

		/**
		 * Runs off the UI thread, so every view change here is posted through runOnUiThread.
		 */
		@Override
		protected final Integer doInBackground(Integer... params) {
			try {

				// A fresh map replaces the old one, so a repeated scan never mixes in stale
				// folders.
				mediaItems = new HashMap<String, MediaItem>();
				mediaItems.clear();
				scannedFiles = new ArrayList<String>();
				MediaFileFilter fileFilter = new MediaFileFilter(helper.getFileTypeRegex());
				
				File storage = new File(storagePath);
			    storage.listFiles(fileFilter);
			    // With no matches it returns before mediaPaths is rebuilt; onPostExecute still
			    // attaches the adapter, which then reports zero items from the new empty map.
			    if (scannedFiles.size() == 0) {
			    	runOnUiThread(new Runnable() {
			    		@Override
			    		public final void run() {
						gridView.setVisibility(View.GONE);
						emptyDirText.setVisibility(View.VISIBLE);
						emptyDirText.setText(getString(AppResources.string.err_msg_supported_media_not_present));
			    		}
					});
					return null;
			    }
				if(scannedFiles.size() != 0) {
					
					runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							gridView.setVisibility(View.VISIBLE);
							emptyDirText.setVisibility(View.GONE);
						}
					});
				
					
					// Duplicate paths overwrite the same key, leaving exactly one MediaItem per
					// folder.
					for (String s: scannedFiles) {
						MediaItem item = new MediaItem();
						item.selected = true;
						item.path = s;
						item.loaded = false;
						item.thumbnail = null;
						mediaItems.put(s, item);
					}
				}
				if(mediaPaths == null)
					mediaPaths = new ArrayList<>();
				mediaPaths.clear();
				// mediaPaths is rebuilt from the map keys, so its positions match the adapter
				// count and getView can index it directly.
				for(String path: mediaItems.keySet()) {
					mediaPaths.add(path);
				}

				// Grid order comes from PathModifiedComparator, since HashMap key order is
				// unspecified.
				Collections.sort(mediaPaths,new FileComparators.PathModifiedComparator());
			} catch (Exception ex) {
				// Any scan failure is only logged, and the grid shows whatever was gathered before
				// it.
				ex.printStackTrace();
			}


			return null;
		}

		/**
		 * Runs on the UI thread after the scan, even when it returned early or threw.
		 */
		@Override
		protected final void onPostExecute(Integer arg) {
			super.onPostExecute(arg);
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			// set grid view adapter
			
			gridView.setAdapter(adapter);
			adapter.notifyDataSetChanged();



		}
	}
	
	/**
	 * Grid position to folder path, used by the click listener and by getView.
	 */
	protected ArrayList<String> mediaPaths = new ArrayList<String>();

	/**
	 * Removes the listener that onResume registers and empties the shared thumbnail bitmap cache.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DlnaManager.getInstance(getApplicationContext()).removeListener(dlnaListener);
		helper.bitmapCache.evictAll();
	}
	
	/**
	 * Returns the first matching file in the order set by FileModifiedComparator, or null when the
	 * folder holds no matching file.
	 */
	public final String findFirstMediaFile(String path) {
		//Check if path is present in cache
		String cachedPath = pathCache.get(path);
		if(cachedPath != null) {
			return cachedPath;
		}
		// Lists files only and skips subfolders, so the thumbnail always comes from the folder
		// itself.
		FilenameFilter fileFilter = new FilenameFilter() {

			@Override
			public final boolean accept(File dir, String name) {
				File f = new File(dir, name);
				if(f.isDirectory())
					return false;
				else {
				if(name.matches(helper.getFileTypeRegex())) {
					return true;
				}
				else
					return false;
				}
			}
			
		};
		File currentDirectory = new File(path);
		File[] mediaFiles = currentDirectory.listFiles(fileFilter);
		// Sorting an empty array is harmless, so the length check can come after the sort.
		Arrays.sort(mediaFiles, new FileComparators.FileModifiedComparator());
		if(mediaFiles.length == 0)
			return null;
		String lastModifiedPath = mediaFiles[0].getAbsolutePath();
		
		pathCache.put(path, lastModifiedPath);
		
		return lastModifiedPath;
	}
	
	/**
	 * Result code 3 with shouldExit false tells the caller to stay open.
	 */
	final void finishWithResult() {
		Intent i = new Intent();
		i.putExtra("shouldExit", false);
		setResult(3, i);
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 3 is the MediaListingActivity launch; only shouldExit true is passed up, so
		// an exit request travels through every screen in the chain.
		if (requestCode == 3) {
			if (data != null) {
				boolean result = data.getBooleanExtra("shouldExit", false);
				if (result == true) {
					setResult(3, data);
					finish();
				}
			}
		}

	}
	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		i.putExtra("shouldExit", false);
		setResult(3, i);
		super.onBackPressed();

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(AppResources.color.bg_secondary_color));
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		mediaMode = getIntent().getStringExtra("mode");
		storagePath = getIntent().getStringExtra("storagePath");
		helper = new ThumbnailLoader(this,mediaMode);

		setContentView(AppResources.layout.dlna_media_content_selection);

		backButton = (ImageView)findViewById(AppResources.id.cystb_backButton);
		gridButton = (Button)findViewById(AppResources.id.gridbutton);
		gridButton.setVisibility(View.GONE);
		emptyDirText = (TextView)findViewById(AppResources.id.emptydirbutton);
		emptyDirText.setVisibility(View.INVISIBLE);

		selectAllButton = (ImageView)findViewById(AppResources.id.selectAllBtn);
		selectAllButton.setVisibility(View.INVISIBLE);
		gridView = (GridView)findViewById(AppResources.id.gridview);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);    
		progressBar = (ProgressBar)findViewById(AppResources.id.progressBar_cyclic);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Two columns per row, e.g. widthPixels 1080 and spacing 10 give 1080 / 2 − 10 = 530 px
		// per side.
		itemHeight = itemWidth = (metrics.widthPixels / 2) - gridView.getVerticalSpacing();


		adapter = new GridAdapter();

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				final Intent intent = new Intent(MediaContentActivity.this, MediaListingActivity.class);
				// mediaPaths and the adapter share positions, so the tapped position picks the
				// same folder the cell shows.
				intent.putExtra("media_dir", mediaPaths.get(position));
				intent.putExtra("media_mode", mediaMode);
				startActivityForResult(intent, 3);

			}
		});


		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent i = new Intent();
                i.putExtra("shouldExit", false);
                setResult(3, i);
				finish();
			}
		});

		// Only API 23 and above grant permissions at runtime; older devices have it from install
		// and scan at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                String[] PERMISSIONS_STORAGE = {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                requestPermissions(
                        PERMISSIONS_STORAGE,
                        1);
                // The scan is deferred to onRequestPermissionsResult.
                return;
            }
        }

        new LoadMediaTask().execute();
	}

	@Override
	protected void onPause () {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Case 1 matches the request code passed to requestPermissions in onCreate.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_DENIED) {

					boolean isPermissionPermanentlyDenied = false;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// After a denial, a false rationale flag is treated as "don't ask again",
						// so the user is sent to Settings instead of the screen just closing.
						isPermissionPermanentlyDenied = !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
					}

					if (isPermissionPermanentlyDenied) {

						String alertText = "Allow access to Storage by going to:\nSettings->Apps->" + this.getString(AppResources.string.app_name) + "->Permissions";
						AlertDialog.Builder builder;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							  builder = new AlertDialog.Builder(MediaContentActivity.this, android.R.style.Theme_Material_Dialog_Alert);
						}
						else {
							builder = new AlertDialog.Builder(MediaContentActivity.this);
						}

						dlg = builder.setMessage(alertText)
								.create();


						dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										dlg.dismiss();
										finishWithResult();
									}
								});
						// Not cancelable, so the OK button is the only way out and it always
						// finishes the activity.
						dlg.setCancelable(false);
						dlg.show();
					}
					else {
						finishWithResult();
					}

				} else {
					// Any result other than a non-empty denial starts the scan.
					new LoadMediaTask().execute();
				}
				break;
			}

			default:
				break;

		}
	}
    @Override
    protected void onResume() {
        super.onResume();
		// Immersive sticky mode exists only from KitKat on; older versions get the default flags.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
		else
			getWindow().getDecorView().setSystemUiVisibility(0);
        // Registered on every resume and removed in onDestroy; while registered, any connection or
        // availability change closes this screen.
        DlnaManager.getInstance(getApplicationContext()).addListener(dlnaListener);
    }
    
    private DlnaManager.StateListener dlnaListener = new DlnaManager.StateListener() {
        
        @Override
        public final void onStatusChanged(int status) {  }
        
        @Override 
        public final void onConnectionChanged(boolean connected) {
			Intent i = new Intent();
			i.putExtra("shouldExit", false);
			setResult(3, i);
            finish();
        }
        
        @Override
        public final void onAvailabilityChanged(boolean available) {
			Intent i = new Intent();
			i.putExtra("shouldExit", false);
			setResult(3, i);
            finish();
        }
    };

	@Override
	protected void onStart() {
		super.onStart();
		// Announces this screen through DlnaManager each time it becomes visible.
		DlnaManager.getInstance(getApplicationContext())
				.sendLocalBroadcast("intent_screen_display","MediaContent");
	}
	
	@Override
	protected void onStop (){
		super.onStop();    
	}

	final class GridAdapter extends BaseAdapter {

        final class ViewHolder {
			public ImageView selectImage;
			public TextView  gridText;
			public ImageView gridImage;

			private ViewHolder() {
			}
		}

		private GridAdapter() {
		}


		@Override
		public final int getCount() {
			// Matches mediaPaths.size() once a scan finishes, because both are built from the same
			// keys.
			return mediaItems.size();
		}


		@Override
		public final Object getItem(int index) {
			return mediaItems.get(index);
		}

		@Override
		public final long getItemId( int index) {
			return index;
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Inflates and sizes a cell only when no recycled view exists; recycled views reuse
			// the ViewHolder kept in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(AppResources.layout.dlna_grid_media_content_item, null);
				holder.gridImage = (ImageView)convertView.findViewById(AppResources.id.gridimage);
				holder.selectImage = (ImageView)convertView.findViewById(AppResources.id.selectimage);
				holder.gridText = (TextView)convertView.findViewById(AppResources.id.gridtext);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemHeight);
				convertView.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}


			// Every entry is a folder recorded by the scan, so the directory branch below normally
			// runs; a folder deleted since the scan gets no image request, only its label.
			File imgFile = new File(mediaPaths.get(position));
			
			holder.selectImage.setVisibility(View.GONE);
			if(imgFile.isDirectory()) {
				RequestOptions options = new RequestOptions();
			    
				RequestBuilder<Drawable> request;
				if(mediaMode.equals("video")) {
					options.placeholder(AppResources.drawable.dlna_videos_icon);
					String thumbnailPath = findFirstMediaFile(mediaItems.get(mediaPaths.get(position)).path);
					// Video thumbnails load from the path ThumbnailLoader derives from the first
					// file's URI, showing the video icon until Glide finishes.
					String localPath = ThumbnailLoader.getPathFromUri(getApplicationContext(), Uri.fromFile(new File(thumbnailPath)));
					
					
					request = Glide.with(getApplicationContext())
					.load(localPath)
					.apply(options).clone();
					request.into(holder.gridImage);
				}   
				else if(mediaMode.equals("audio")) {
					// Audio cells use album art for the folder's first track, with the audio icon
					// as placeholder.
					Uri thumbnailUri = ThumbnailLoader.getAlbumArtUri(getApplicationContext(), findFirstMediaFile(mediaItems.get(mediaPaths.get(position)).path));
					options.placeholder(AppResources.drawable.dlna_audios_icon);
					request = Glide.with(getApplicationContext()).load(thumbnailUri)
				            .apply(options)
				            .clone();
					request.into(holder.gridImage);
				}   
				else {
					// In any other mode the first media file is itself loaded as the image.
					String thumbnailPath = findFirstMediaFile(mediaItems.get(mediaPaths.get(position)).path);
					Uri thumbnailUri = Uri.fromFile(new File(thumbnailPath));
					options.placeholder(AppResources.drawable.dlna_images_icon);
					if(thumbnailUri != null) {
						request = Glide.with(getApplicationContext())
						.load(thumbnailUri)
						.clone()
						.apply(options);
						request.into(holder.gridImage);
					
					}
					
				}
				
			}
			

			// The label is the last path segment, e.g. "/storage/emulated/0/DCIM/Camera" shows
			// "Camera".
			String filename = mediaPaths.get(position).substring(mediaPaths.get(position).lastIndexOf("/") + 1);
			holder.gridText.setText(mediaPaths.get(position).substring(mediaPaths.get(position).lastIndexOf("/") + 1));

			return convertView;
		}
    }
}
