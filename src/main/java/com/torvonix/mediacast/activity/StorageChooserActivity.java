/*
 * Shows a screen for choosing internal or removable storage, then passes the chosen root path to
 * MediaModeSelectionActivity with request code 3. On Android M and later, onCreate first asks for
 * the storage read permission. Once the permission is held, or after onRequestPermissionsResult
 * reports a grant, setupStorageOptions reads removable roots from getExternalStoragePaths and
 * wires the two tiles. The DlnaManager listener is added in onResume and removed in onDestroy.
 * When the child returns, onActivityResult reads the paths again and may close this screen.
 */
package com.torvonix.mediacast.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.torvonix.resources.AppResources;
import com.torvonix.mediacast.dlna.DlnaManager;

import java.io.File;
import java.util.ArrayList;

public class StorageChooserActivity extends Activity {
    private final String TAG = "StorageChooserActivity";
    private View internalLayout;
    private View removableLayout;
    private ImageView backButton;
    AlertDialog dialog;
    /**
     * Any connection or availability change, in either direction, finishes this screen unless it
     * is already finishing, while status changes are ignored.
     */
    private DlnaManager.StateListener dlnaListener = new DlnaManager.StateListener() {
        @Override
        public void onStatusChanged(int status) {
        }

        @Override
        public void onConnectionChanged(boolean isConnected) {
            if (!StorageChooserActivity.this.isFinishing())
                finish();
        }

        @Override
        public void onAvailabilityChanged(boolean isAvailable) {
            if (!StorageChooserActivity.this.isFinishing())
                finish();
        }
    };

    @SuppressWarnings({"NewApi", "deprecation"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A "shouldExit" extra closes the activity before any layout is set, so such a launch
        // shows nothing.
        if (getIntent().getBooleanExtra("shouldExit", false)) {
            finish();
            return;
        }
        DlnaManager.getInstance(this).ready = true;
        setContentView(AppResources.layout.dlna_storage_chooser);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(AppResources.color.bg_secondary_color));
        // Unlike "shouldExit", the "exit" extra is checked only after the DlnaManager ready flag
        // and the layout have been set.
        if (getIntent().getBooleanExtra("exit", false)) {
            finish();
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        removableLayout = findViewById(AppResources.id.removableLayout);
        internalLayout = findViewById(AppResources.id.internalLayout);
        backButton = (ImageView) findViewById(AppResources.id.cystb_backButton);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Below M the permission is granted at install, so the options are wired at once;
        // otherwise they wait for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat
                .checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Must match the 1001 checked in onRequestPermissionsResult, or a grant would never
            // wire the storage tiles.
            int permissionRequestId = 1001;
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestId);
        } else {
            setupStorageOptions();
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Only the first removable root is offered. For example, if getExternalFilesDirs gives
     * ".../emulated/0/Android/data/pkg/files" and "/storage/X/Android/data/pkg/files", paths is
     * ["/storage/X"] and the removable tile opens the child with that path.
     */
    private void setupStorageOptions() {
        try {
            final ArrayList<String> paths = getExternalStoragePaths();
            if (paths.size() > 0) {
                if (!TextUtils.isEmpty(paths.get(0))) {
                    removableLayout.setVisibility(View.VISIBLE);
                    removableLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(StorageChooserActivity.this, MediaModeSelectionActivity.class);
                            intent.putExtra("storageType", "external");
                            intent.putExtra("storagePath", paths.get(0));
                            startActivityForResult(intent, 3);
                        }
                    });
                }
                if (paths.size() > 1) {
                }
            } else {
                // INVISIBLE hides the removable tile but keeps its space in the layout.
                removableLayout.setVisibility(View.INVISIBLE);
            }
            final String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // With no removable root there is nothing to choose, so internal storage is opened at
            // once without a tap; the internal tile below is still wired for when the user comes
            // back.
            if (paths.size() == 0) {
                Intent intent = new Intent(StorageChooserActivity.this, MediaModeSelectionActivity.class);
                intent.putExtra("storageType", "internal");
                intent.putExtra("storagePath", absolutePath);
                startActivityForResult(intent, 3);
            }

            internalLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(StorageChooserActivity.this, MediaModeSelectionActivity.class);
                    i.putExtra("storageType", "internal");
                    i.putExtra("storagePath", absolutePath);
                    startActivityForResult(i, 3);
                }
            });
        } catch (Exception e) {
            // An exception here leaves any tiles not yet wired inert and is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Before KitKat this returns the app's own external files directory, and only if that
     * directory already holds files. From KitKat on, each directory from getExternalFilesDirs that
     * contains "/Android/data/" and not "emulated" is cut back to its volume root. On any
     * exception, such as a null appFilesDir, the list gathered so far is returned.
     */
    private ArrayList<String> getExternalStoragePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        try {
            File appFilesDir = getExternalFilesDir(null);
            File[] files = appFilesDir.listFiles();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                if (files != null && files.length > 0) {
                    paths.add(appFilesDir.getAbsolutePath());
                }
            } else {
                File[] externalFilesDirs = getExternalFilesDirs(null);
                for (int i = 0; i < externalFilesDirs.length; i++) {
                    // getExternalFilesDirs returns null entries for volumes that are not currently
                    // available.
                    if (externalFilesDirs[i] != null) {
                        String rootPath = externalFilesDirs[i].getAbsolutePath();
                        int index = rootPath.indexOf("/Android/data/");
                        if (index >= 0 && index <= rootPath.length() && !rootPath.contains("emulated")) {
                            // Keeps only the part before "/Android/data/", which gives the volume
                            // root rather than this app's private folder.
                            rootPath = rootPath.substring(0, index);
                            paths.add(rootPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paths;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every launch of MediaModeSelectionActivity from this screen uses request code 3.
        if (requestCode == 3) {
            // A result with no data, such as a child finished without setting a result, keeps this
            // screen open.
            if (data != null) {
                // A child asking to exit closes this screen too. Paths are read again on return; if
                // there is still no removable volume, this screen has nothing to offer and closes.
                if (data.getBooleanExtra("shouldExit", false) || getExternalStoragePaths().size() == 0) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the application context, matching the instance the listener was added to in
        // onResume.
        DlnaManager.getInstance(getApplicationContext()).removeListener(dlnaListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for request 1001 runs the setup. Every other outcome falls through,
        // including an empty grantResults from an interrupted request.
        if (requestCode == 1001 && grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupStorageOptions();
                return;
            }
        }
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A true rationale means the user can still be asked again later, so the screen simply
        // closes without pointing to settings.
        if (shouldShowRationale) {
            finish();
            return;
        }
        // Permission permanently denied: point the user to the system settings
        try {
            String message = "Allow access to storage by going to:\nSettings->Apps->" + getString(AppResources.string.app_name) + "->Permissions";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                        .setMessage(message)
                        .setCancelable(false)
                        .create();
            } else {
                dialog = new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setCancelable(false)
                        .create();
            }
            // The dialog is not cancelable, so this button is the only way out, and it closes the
            // screen as well as the dialog.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int sumthin) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips an activity already closing, for example after an early finish in onCreate, so the
        // listener is not added.
        if (isFinishing())
            return;
        int uiOptions = 0;
        // The immersive flags exist only from KitKat on; on older versions 0 clears all flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        DlnaManager.getInstance(getApplicationContext()).addListener(dlnaListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Announces this screen's name on every start, including each return from the child.
        DlnaManager.getInstance(getApplicationContext()).sendLocalBroadcast("intent_screen_display", "Storage Chooser");
    }
}
