/*
 * Shows an on-screen gamepad whose button and stick input goes to a connected device as
 * two-integer messages. It also runs a sliding drawer of launch buttons and a pair of
 * connection-status texts. Which layout is shown depends on the static fields layoutId, groupId,
 * layoutInfo and accelerometerPresent. onCreate, onNewIntent, onIntentReceived and the broadcast
 * receiver set these fields and then call refreshLayout. refreshLayout picks a JSON layout and
 * hands it to attachLayout, which builds the view through LayoutController and puts it into the
 * root frame. Touches on the built buttons go to touchListener, which resolves an InputCode;
 * inputListener sends each code through SoftController's deviceClient.
 */
package com.torvonix.softcontroller.lib.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvonix.protocol.message.TwoIntResponse;
import com.torvonix.softcontroller.lib.R;
import com.torvonix.softcontroller.lib.core.layout.GenericScreenLayout;
import com.torvonix.softcontroller.lib.core.layout.InputCallback;
import com.torvonix.softcontroller.lib.core.layout.InputCode;
import com.torvonix.softcontroller.lib.core.layout.LayoutController;
import com.torvonix.softcontroller.lib.core.layout.LayoutIds;
import com.torvonix.softcontroller.lib.core.layout.LayoutKey;
import com.torvonix.softcontroller.lib.core.layout.LayoutSpec;
import com.torvonix.softcontroller.lib.core.layout.SlidingDrawer;
import com.torvonix.softcontroller.lib.core.layout.TouchpadListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Doubles as the click listener for the EPG button, which onCreate registers with
 * setOnClickListener(this); that is the only view in this class that uses it.
 */
public class GamepadActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Set by onResume, and only when it is still null; onStop clears it. onIntentReceived
     * refreshes this activity when it is set and starts a new activity when it is null.
     */
    private static GamepadActivity instance;
    private final String logTag = "GamepadActivity";
    /**
     * Static, so the value lasts across activity instances. -1 means unset; each intent handler
     * turns -1 into 0 when the intent gives no layout. 15 is set on a finish request and by
     * onStop, and onStop, onDestroy and refreshLayout each treat it as a special case.
     */
    protected static int layoutId = -1;
    /**
     * Values above 0 send refreshLayout down its group branch. -1 is forced whenever the device is
     * not ready. onBackPressed acts only when this is 0 or the device is primary.
     */
    public static int groupId;
    /**
     * JSON that refreshLayout passes to attachLayout directly when DynamicAssetManager reports its
     * assets present. Otherwise the asset mapping from loadGroupJson is used instead.
     */
    public static String layoutInfo = "";
    /**
     * Refreshed from every incoming intent (default false) and passed through to
     * LayoutController.createLayout.
     */
    public static boolean accelerometerPresent;
    /**
     * Obtained in onCreate; onStop uses it only to dismiss a showing download dialog.
     */
    GenericScreenLayout gamepadLayout;
    /**
     * SoftController singleton used for device readiness, the current LayoutSpec, the
     * layoutChanged flag and sending messages. Most methods dereference it without a null check,
     * so it must be set in onCreate before anything else runs.
     */
    private SoftController connectionManager;
    FrameLayout rootLayout = null;
    private ImageButton epgButton;
    private RelativeLayout disableLayout;
    private View overlayView;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private TextView connectedStatusText, connectedStatusMessageText;
    /**
     * Pattern for Vibrator.vibrate(long[], -1): wait 0 ms, vibrate 50 ms, pause 0 ms. The -1
     * repeat index plays it once.
     */
    private long[] vibrationPattern = {0, 50, 0};
    /**
     * Its public opened flag is read by the drawer buttons, the gamepad touch handler,
     * onBackPressed and onPause to decide whether to close it first.
     */
    SlidingDrawer slidingDrawer;
    private View gamepadView;

    private boolean paused = false;
    private boolean launchingOtherActivity = false;

    /**
     * Shown by showMenu while the soft keyboard is up, so that a tap outside the keyboard reaches
     * its click listener. Hidden by hideMenu and by hideOverlayListener.
     */
    private View emptyOverlayView;

    LayoutController layoutController;

    Vibrator vibrator;

    /**
     * The overlay lies over the gamepad while the drawer is open. Any touch on it closes the
     * drawer, and returning true consumes the event so the gamepad underneath never sees it.
     */
    private View.OnTouchListener overlayTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            slidingDrawer.animateClose();
            return true;
        }
    };

    /**
     * On open, dismisses the keyboard and overlay menu and dims the gamepad at alpha 0.7. The
     * click vibration fires only in debug mode with a ready device.
     */
    private SlidingDrawer.OnDrawerOpenListener drawerOpenListener = new SlidingDrawer.OnDrawerOpenListener() {
                @Override
                public void onDrawerOpened() {
                    hideMenu();
                    overlayView.setVisibility(View.VISIBLE);
                    overlayView.setAlpha(.7f);
                    if (SoftController.isDebugMode() && connectionManager.isDeviceReady()) {
                        vibrator.vibrate(vibrationPattern, -1);
                    }
                }
            };

    /**
     * Hiding the overlay on close lets touches reach the gamepad again.
     */
    private SlidingDrawer.OnDrawerCloseListener drawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
                @Override
                public void onDrawerClosed() {
                    overlayView.setVisibility(View.GONE);
                }
            };

    private SlidingDrawer.OnAnimationProgressChangeListener drawerProgressListener = new SlidingDrawer.OnAnimationProgressChangeListener() {
                @Override
                public void onAnimationProgressChanged(float progress) {
                    // Made visible on the first animation frame, so the dimming shows while
                    // dragging even before the open callback fires.
                    if (overlayView.getVisibility() == View.GONE) {
                        overlayView.setVisibility(View.VISIBLE);
                    }
                    // Progress is clamped to 0.3..1.0 and then inverted into alpha. For example,
                    // 0.1 becomes 0.3 and gives alpha 0.7, the same as the open state; 0.8 gives
                    // 0.2; 1.0 gives 0, fully clear.
                    if (progress < 0.3f) {
                        progress = 0.3f;
                    }
                    if (progress > 1.0f) {
                        progress = 1.0f;
                    }
                    progress = Math.abs((float) (1.0 - progress));
                    overlayView.setAlpha(progress);
                }
            };
    /**
     * Registered in onCreate and unregistered in onDestroy. Only the finish-request and
     * connection-state actions have effects here; the other registered actions fall through every
     * branch.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals("INTENT_ACTION_GAMEPAD_FINISH_REQUESTED")) {
                // Setting 15 before finish makes onStop skip its mode-button press and layout
                // switch, and makes onDestroy keep connectionManager.currentLayoutType.
                GamepadActivity.layoutId = 15;
                finish();
            } else if (intent.getAction().equals("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED")) {
                // A missing state extra is read as DISCONNECTED. The value is kept final so the
                // Runnable below can read it.
                final Integer stateCode = intent.getIntExtra("INTENT_EXTRA_DEVICE_STATE", DeviceInfo.ConnectionState.DISCONNECTED.code);
                intent.getStringExtra("INTENT_EXTRA_DEVICE_ADDRESS");
                // View work is posted to the UI thread; if onReceive is already on it,
                // runOnUiThread runs the Runnable at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the primary device rebuilds its layout. When it is not ready, ids
                        // are reset so refreshLayout takes its 0..2 case. Trace: layoutId 0 and
                        // groupId -1 give attachLayout(-1, mapping entry at index 1).
                        if (connectionManager.isPrimaryDevice()) {
                            if (!connectionManager.isDeviceReady()) {
                                GamepadActivity.layoutId = 0;
                                GamepadActivity.groupId = -1;
                              }
                            refreshLayout();
                        }
                        // The status texts update on every device, whether or not it is primary.
                        updateConnectionStatus(DeviceInfo.ConnectionState.fromValue(stateCode));
                    }
                });
            } else if (intent.getAction().equals("intent_multi_device_change_info")) {
            }
        }
    };

    /**
     * Registered afresh for LayoutIds.GAMEPAD each time attachLayout builds a view.
     */
    private LayoutController.HideOverlayListener hideOverlayListener = new LayoutController.HideOverlayListener() {
        @Override
        public void onHideOverlay() {
            emptyOverlayView.setVisibility(View.GONE);
        }
    };

    /**
     * Replaces the shown gamepad with a freshly built one. All children of flRoot are removed only
     * when an earlier view exists, and removal happens before the new view is created. So if
     * createLayout returns null, the frame stays empty, and the listener and icon binding below
     * are skipped. Any exception is printed and swallowed.
     */
    private void attachLayout(int groupid,String json, boolean accelerometerPresent) {
        try{
            if (rootLayout == null) {
                rootLayout = (FrameLayout) findViewById(R.id.flRoot);
              }
            if (gamepadView != null) {
                rootLayout.removeAllViews();
              }
            // touchListener handles button touches in the new view and inputListener forwards the
            // codes it reports.
            gamepadView = layoutController.createLayout(touchListener, inputListener,groupid, json,accelerometerPresent);
            if (gamepadView == null) {
                return;
              }
            // The view is tagged and moved to the front so it draws above the other frame
            // children.
            gamepadView.setTag("scg_view");
            rootLayout.addView(gamepadView);
            rootLayout.bringChildToFront(gamepadView);

            layoutController.setHideOverlayListener(LayoutIds.GAMEPAD, hideOverlayListener);

            // Runs only after the view exists, because bindLinkIcons reads
            // layoutController.screenLayout.connectionIcon. updateDisableView may then cover the
            // new view for a secondary device.
            bindLinkIcons();
            applyImmersiveMode();
            updateDisableView();
        }catch(NullPointerException  e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     *
     * Handles a gamepad intent.
     * <p/>
     * If a gamepad isn't shown, starts it; otherwise takes the layout extras
     * of the intent and refreshes the shown layout.
     *
     * @param intent  intent received.
     * @param context application context.
     */

    public static synchronized void onIntentReceived(Intent intent, Context context) {
        GamepadActivity inst;
        if ((inst = instance) != null) {
            // Unlike onNewIntent, a group id of 0 or less here resets groupId to 0 and clears
            // layoutInfo. This method also sends no layout broadcast and does not update the
            // status. Example: group 3 with layout 2 gives groupId 3 and layoutId 2, and
            // refreshLayout then takes its group branch.
            int layoutIdExtra = intent.getIntExtra("INTENT_EXTRA_GAMEPAD_LAYOUT", -1);
            accelerometerPresent = intent.getBooleanExtra("intent_accelerometer_prsent", false);
            int groupIdExtra = intent.getIntExtra("INTENT_EXTRA_KEY_GROUPID", 0);
            if (groupIdExtra > 0) {
                GamepadActivity.groupId = groupIdExtra;
                try {
                    // A missing string extra becomes "", so refreshLayout never receives null
                    // layoutInfo from here.
                    layoutInfo = intent.getStringExtra("app_layout_info") != null
                            ? intent.getStringExtra("app_layout_info") : "";
                } catch (Exception e) {
                    layoutInfo = "";
                }
            } else {
                GamepadActivity.groupId = 0;
                layoutInfo = "";
            }
            // -1 means the intent names no layout; the current id is kept unless it is still
            // unset.
            if (layoutIdExtra == -1) {
                if (GamepadActivity.layoutId == -1) {
                    GamepadActivity.layoutId = 0;
                }
            } else {
                GamepadActivity.layoutId = layoutIdExtra;
            }
            // refreshLayout dereferences connectionManager, so it is obtained here if needed.
            if (inst.connectionManager == null) {
                inst.connectionManager = SoftController.getInstance(inst);
            }
            inst.refreshLayout();
        } else {
            // Reached when no instance is resumed: before the first onResume or after onStop. A
            // context that is not an Activity needs the intent to carry FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(intent);
        }
    }

    /**
     * Passes the connection state on to the shown layout.
     */
    private void setLayoutConnected(boolean connected) {
        // Does nothing until attachLayout has produced a view.
        if (gamepadView != null) {
            layoutController.setConnected(connected);
        }
    }

    /**
     * Wires the connection icon to each "link-icon-click" entry of the current LayoutSpec, as a
     * click or a long click. A view holds one listener of each kind, so a later matching entry
     * replaces an earlier one of the same kind.
     */
    private void bindLinkIcons() {
        SoftController softController = connectionManager;
        LayoutSpec currentLayout = softController.currentLayout;
        // A layout spec without link entries leaves the icon without listeners.
        if (currentLayout == null) return;

        ArrayList<LayoutSpec.ClickEvent> layoutEntries = currentLayout.linkClicks;
        if (layoutEntries == null) return;
        for(final LayoutSpec.ClickEvent link:layoutEntries)
        {
            if(link.name.equals("link-icon-click"))
            {
                if(link.longClick)
                {
                    final LayoutController layoutController1 = layoutController;
                    android.view.View.OnLongClickListener longClickListener = new android.view.View.OnLongClickListener() {
                        @Override
                        public final boolean onLongClick(View view) {
                            handleLinkAction(link);
                            // Returning false leaves the long press unconsumed, so a click
                            // listener on the icon can still run on release.
                            return false;
                        }
                    };
                    GenericScreenLayout genericScreenLayout = layoutController1.screenLayout;
                    if(link.name.equals("link-icon-click") && genericScreenLayout.connectionIcon != null)
                    {
                          genericScreenLayout.connectionIcon.setOnLongClickListener(longClickListener);
                    }
                }else
                {
                    final LayoutController layoutController1 = layoutController;
                    android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            handleLinkAction(link);
                        }
                    };
                    GenericScreenLayout genericScreenLayout = layoutController1.screenLayout;
                    if(link.name.equals("link-icon-click") && genericScreenLayout.connectionIcon != null)
                    {
                        genericScreenLayout.connectionIcon.setOnClickListener(clickListener);
                    }
               }
            }
        }
    }

    /**
     * Dispatches a link by its kind: REMOTE finishes the gamepad, KEYBOARD opens the keyboard
     * menu, and ACTIVITY starts or broadcasts the link's intent. Every other kind does nothing.
     * layoutChanged is set before each finish or launch.
     */
    private void handleLinkAction(LayoutSpec.ClickEvent link) {


        switch(link.action) {

            case LayoutSpec.Kind.REMOTE:
                this.connectionManager.layoutChanged = true;
                this.finish();
                break;

            case LayoutSpec.Kind.KEYBOARD:
                showMenu();
                break;

            case LayoutSpec.Kind.ACTIVITY:
                // Closes the drawer at once, without animation, and forces a redraw and relayout
                // so it is shut before the intent goes out.
                if (this.slidingDrawer.opened) {
                    SlidingDrawer drawer = this.slidingDrawer;
                    drawer.close();
                    drawer.invalidate();
                    drawer.requestLayout();


                }

                // The same intent is either started as an activity or sent as a broadcast, chosen
                // by launchActivity.
                if (link.launchActivity) {
                    this.connectionManager.layoutChanged = true;
                    this.launchingOtherActivity = true;
                    this.startActivity(link.intent);

                } else {
                    this.sendBroadcast(link.intent);
                }

                // finishAfter applies in both cases, so a broadcast link can also close the
                // gamepad.
                if (link.finishAfter) {
                    this.connectionManager.layoutChanged = true;
                    this.finish();
                }

            default:
                break;
        }
    }

    /**
     * Looks up the status texts, wires the drawer listeners and rebuilds the drawer's button row
     * from currentLayout.buttons. onCreate calls it once. The later onResume call to
     * updateConnectionStatus depends on the two texts found here. A null spec or button list
     * throws after the row has been cleared; the exception is caught, which leaves the row empty
     * and skips the final drawer close.
     */
    private void buildButtonPanel() {
        try {
            connectedStatusText = (TextView) findViewById(R.id.connectedStatusText);
            connectedStatusMessageText = (TextView) findViewById(R.id.connectedStatusMessageText);

            slidingDrawer.setDrawingCacheEnabled(true);
            slidingDrawer.setDrawingCacheQuality(SlidingDrawer.DRAWING_CACHE_QUALITY_HIGH);
            slidingDrawer.setOnDrawerOpenListener(drawerOpenListener);
            slidingDrawer.setOnDrawerCloseListener(drawerCloseListener);
            slidingDrawer.setAnimationProgressChangeListener(drawerProgressListener);

            SoftController softController = this.connectionManager;
            LayoutSpec currentLayout = softController.currentLayout;

            LinearLayout panel = (LinearLayout) findViewById(R.id.buttonPanel);
            // Cleared first so that rebuilding never duplicates buttons.
            panel.removeAllViews();

            ArrayList<LayoutSpec.LaunchInfo> entries = currentLayout.buttons;

            new StringBuilder().append("Size :: ").append(entries.size());

            for (final LayoutSpec.LaunchInfo entry:entries) {
                            final TextView buttonView = new TextView(this);

                            buttonView.setText(entry.text);
                            // The entry's icon is drawn above its text.
                            buttonView.setCompoundDrawablesWithIntrinsicBounds(null,entry.icon, null, null);
                            buttonView.setGravity(Gravity.CENTER);
                            // The text is 16 dp. The padding below is in raw pixels.
                            buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);

                            // Width 0 with weight 1 gives every button an equal share of the row.
                            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.CENTER_VERTICAL;
                            params.weight  = 1.0f;
                            buttonView.setPadding(10, 10, 10, 10);
                            buttonView.setLayoutParams(params);
                            buttonView.setTextColor(getResources().getColor(R.color.gamepad_text_color));

                            panel.addView(buttonView);
                            // Fires an entry only on a tap made while the drawer is open. A press
                            // that starts with the drawer closed marks the gesture as moved, so
                            // its later UP is ignored. DOWN records the start point; CANCEL, or a
                            // MOVE of more than 20 px on either axis, marks it moved. Example:
                            // down at (100,50), move to (115,65) still counts as a tap; a move to
                            // (125,50) does not.
                            buttonView.setOnTouchListener(new android.view.View.OnTouchListener() {
                                private float downY;
                                private float downX;
                                private boolean moved= false;
                                @Override
                                public final boolean onTouch(View view, MotionEvent event) {
                                    boolean opened = true;
                                    if (!slidingDrawer.opened)
                                    {
                                        // Resets any alpha left on the button while the drawer is
                                        // closed.
                                        view.setAlpha(1.0f);
                                        moved = true;
                                        return opened;
                                    }
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        downX = event.getX();
                                        downY = event.getY();
                                        moved = false;
                                    } else if (event.getAction() == MotionEvent.ACTION_UP)
                                    {
                                        if (moved)
                                          return true;

                                        // Same dispatch as handleLinkAction, except that ACTIVITY
                                        // closes the drawer with animation here.
                                        switch(entry.action) {

                                            case LayoutSpec.Kind.REMOTE:
                                                connectionManager.layoutChanged = true;
                                                finish();
                                                break;

                                            case LayoutSpec.Kind.KEYBOARD:
                                                showMenu();
                                                break;

                                            case LayoutSpec.Kind.ACTIVITY:
                                                if (slidingDrawer.opened) {
                                                   slidingDrawer.animateClose();
                                                  }

                                                if (entry.launchActivity) {
                                                    connectionManager.layoutChanged = true;
                                                    launchingOtherActivity = true;

                                                    startActivity(entry.intent);
                                                } else {
                                                    sendBroadcast(entry.intent);
                                                }

                                                if (entry.finishAfter) {
                                                    connectionManager.layoutChanged = true;
                                                    finish();
                                                  }

                                            default:
                                                break;
                                        }

                                    } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) || ((event.getAction() == MotionEvent.ACTION_MOVE) && (Math.abs(event.getX() - downX) > 20.0f || Math.abs(event.getY() - downY) > 20.0f))) {
                                        moved = true;
                                    }

                                    return true;

                                }
                            });
                        }

            // Leaves the drawer closed after a rebuild.
            if (slidingDrawer.opened) {
                slidingDrawer.animateClose();
              }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    // Shows the connection state in the status texts.
    private void updateConnectionStatus(DeviceInfo.ConnectionState connectionState) {
        // The device name comes from the live device status, then from the saved "mDeviceName"
        // preference, then from a fixed label. A null name throws at isEmpty, and the catch then
        // leaves the texts and touch listeners unchanged; a null state does the same at the
        // switch.
        try{
            String deviceName;
            if (connectionManager.getDeviceStatus() != null) {
                deviceName = connectionManager.getDeviceStatus().name;
              } else {
                SharedPreferences sharedPrefs = getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
                deviceName = sharedPrefs.getString("mDeviceName", "");
              }
            if (deviceName.isEmpty()) {
                deviceName = "set-Top-Box";
              }
            switch (connectionState) {
                case CONNECTED:
                    // CONNECTED updates the texts only when the device is both connected and
                    // ready; otherwise the previous texts stay.
                    if (connectionManager.isDeviceConnected()) {
                        if (connectionManager.isDeviceReady()) {
                            Drawable drawable = getResources().getDrawable(R.drawable.x18p_status_connected_icon);
                            if (deviceName != null) {
                                String message;
                                // Long names are cut to 20 characters plus "...". Example: a
                                // 25-character name shows its first 20 characters, 23 characters
                                // in all.
                                if (deviceName.length() > 20) {
                                    message = deviceName.substring(0, 20) + "...";
                                } else {
                                    message = deviceName;
                                }
                                connectedStatusMessageText.setText(String.format(getString(R.string.connectedStatusMessageText), message));
                            }
                            connectedStatusText.setText(getString(R.string.connected_text));
                            connectedStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                            setLayoutConnected(true);
                        }
                    }
                    break;
                case CONNECTING:
                    // CONNECTING updates only while the device is connected; DISCONNECTED below
                    // always updates.
                    if (connectionManager.isDeviceConnected()) {
                        Drawable drawable = getResources().getDrawable(R.drawable.x18p_status_not_connected_icon);
                        if (!TextUtils.isEmpty(deviceName)) {
                            String message = deviceName;
                            if (deviceName.length() > 20) {
                                message = deviceName.substring(0, 20) + "...";
                            }
                            connectedStatusMessageText.setText(String.format(getString(R.string.connectingStatusMessageText), message));
                        }
                        connectedStatusText.setText(getString(R.string.connecting_text));
                        connectedStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        setLayoutConnected(false);
                    }
                    break;
                case DISCONNECTED:
                    Drawable drawable = getResources().getDrawable(R.drawable.x18p_status_not_connected_icon);
                    connectedStatusMessageText.setText(getString(R.string.disconnectedStatusMessageText).toString());
                    connectedStatusText.setText(getString(R.string.not_connected_text));
                    connectedStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    setLayoutConnected(false);
                    break;
                default:
                    break;
            }

            // Both status texts run every "connection-click" entry, but only on ACTION_UP. Each
            // call sets new listeners, so the last matching entry wins. Returning true consumes
            // the whole gesture.
            for (final LayoutSpec.ClickEvent link : connectionManager.currentLayout.connectionClicks) {
                if (link.name.equals("connection-click")) {
                    connectedStatusText.setOnTouchListener(new android.view.View.OnTouchListener() {
                        @Override
                        public final boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                handleLinkAction(link);
                            }
                            return true;
                        }
                    });
                    connectedStatusMessageText.setOnTouchListener(new android.view.View.OnTouchListener() {
                        @Override
                        public final boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                handleLinkAction(link);
                            }
                            return true;
                        }
                    });
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            gamepadLayout = GenericScreenLayout.getInstance(this);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            connectionManager = SoftController.getInstance(this);
            applyImmersiveMode();
            connectionManager.layoutChanged = false;
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // With a layout extra, groupId is taken from the intent even when it is 0. With no
            // layout extra, it is taken only when above 0; otherwise the old static value stays.
            // Example: layout 2 with no group gives groupId 0 and layoutId 2, and a layout
            // broadcast is sent.
            int layoutIdExtra = getIntent().getIntExtra("INTENT_EXTRA_GAMEPAD_LAYOUT", -1);
            accelerometerPresent = getIntent().getBooleanExtra("intent_accelerometer_prsent",false);
            int groupIdExtra = getIntent().getIntExtra("INTENT_EXTRA_KEY_GROUPID", 0);
            if (layoutIdExtra != -1) {
                GamepadActivity.groupId = groupIdExtra;
                try{
                    // getExtras() can return null; the catch then turns layoutInfo into "".
                    layoutInfo = getIntent().getExtras().getString("app_layout_info") != null
                            ? getIntent().getExtras().getString("app_layout_info") : "";
                } catch (Exception e){
                    layoutInfo = "";
                }

            } else if (groupIdExtra > 0) {
                GamepadActivity.groupId = groupIdExtra;

                try{
                 // In this branch, a missing string extra keeps the earlier layoutInfo rather than
                 // clearing it.
                 if(getIntent().getExtras().getString("app_layout_info") != null)
                     layoutInfo =  getIntent().getExtras().getString("app_layout_info");
                }catch(Exception e)
                {
                layoutInfo = "";
                }
            }
            if (layoutIdExtra == -1) {
               if (GamepadActivity.layoutId == -1) {
                 GamepadActivity.layoutId = 0;
                }
            } else {
                GamepadActivity.layoutId = layoutIdExtra;
                sendLayoutBroadcast();
            }
            // A device that is not ready always gets layout 0 with group -1, whatever the intent
            // asked for.
            if (!connectionManager.isDeviceReady()) {
                GamepadActivity.layoutId = 0;
                GamepadActivity.groupId = -1;
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("INTENT_ACTION_DEVICE_CONNECTION_STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            intentFilter.addAction("INTENT_ACTION_GAMEPAD_FINISH_REQUESTED");
            intentFilter.addAction("com.torvonix.intent.ACTION_LAUNCHING_INVITER_SCREEN");
            intentFilter.addAction("intent_multi_device_change_info");
            registerReceiver(receiver, intentFilter);
            ToastOverlay.getInstance().init(getApplicationContext());


            layoutController = LayoutController.getInstance(this);
            // The content view must be set before any findViewById below.
            setContentView(R.layout.x18p_softcontroller_main);

            rootLayout = (FrameLayout) findViewById(R.id.flRoot);
            slidingDrawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
            overlayView = findViewById(R.id.overlayView);
            // The overlay starts fully transparent; the drawer listeners raise its alpha.
            overlayView.setAlpha(0.0f);
            overlayView.setOnTouchListener(overlayTouchListener);

            disableLayout = (RelativeLayout) findViewById(R.id.disable_layout);
            epgButton = (ImageButton) findViewById(R.id.btnEpg);
            epgButton.setOnClickListener(this);

            emptyOverlayView = findViewById(R.id.empty_overlay_view);
            // Tapping outside the keyboard hides it and restores fullscreen and immersive mode,
            // which the keyboard may have disturbed.
            emptyOverlayView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideMenu();
                    GamepadActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    applyImmersiveMode();
                }
            });

            refreshLayout();

            buildButtonPanel();

            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Created here, acquired in onResume and released in onPause. Wake locks are
            // reference-counted by default, so each acquire needs its matching release. If
            // onCreate failed before this line, both callbacks skip the lock.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {

        // Readiness is re-checked on every resume, because the device may have dropped while the
        // activity was in the background.
        super.onResume();
        if (!connectionManager.isDeviceReady()) {
            GamepadActivity.layoutId = 0;
            GamepadActivity.groupId = -1;
          }

        connectionManager.layoutChanged = false;
        this.paused = false;
        // onStop clears this, so it is set again after every stop.
        if (instance == null) {
            instance = this;
          }

        // Records the requested layout in SoftController only for real ids (not -1 or 0) while no
        // gamepad session is active.
        if (GamepadActivity.layoutId != -1 && (GamepadActivity.layoutId != 0) && (connectionManager != null) && (!SoftController.isGamepadActive())) {
            connectionManager.currentLayoutType = GamepadActivity.layoutId;
          }

        if (wakeLock != null) {
            wakeLock.acquire();
          }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyImmersiveMode();

        // A ready device is shown as CONNECTED. Otherwise the gamepad session is marked inactive
        // and the manager's own state is shown.
        DeviceInfo.ConnectionState connectionState = null;
        if (connectionManager.isDeviceReady()) {
            connectionState = DeviceInfo.ConnectionState.CONNECTED;
        } else {
            SoftController.setGamepadActive(false);
            connectionState = connectionManager.getConnectionState();
        }
        this.updateConnectionStatus(connectionState);
        this.refreshLayout();
    }
    @Override
    public void onStop() {
        try {
            connectionManager.layoutChanged = true;
            GenericScreenLayout gamepadLayout = this.gamepadLayout;
            try {
                if (gamepadLayout.downloadDialog != null) {
                    if (gamepadLayout.downloadDialog.isShowing()) {
                        gamepadLayout.downloadDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            instance = null;
            // onPause, which always runs first, resets layoutDirty to false; the flag skips this
            // only if it was set again between the two callbacks.
            if (GamepadActivity.layoutId != 15 && !GenericScreenLayout.layoutDirty) {
                inputListener.onInput(InputCode.INPUT_GAMEPAD_BUTTON_MODE, 1, true);
                inputListener.onInput(InputCode.INPUT_GAMEPAD_BUTTON_MODE, 0, false);
                GamepadActivity.layoutId = 15;
                refreshLayout();
            }
        } catch (Exception exc) {
            Log.e("GamepadActivity", exc.toString());
        }
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (GamepadActivity.layoutId != 15) {
            connectionManager.currentLayoutType = 0;
          }
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
        }
    }
    @Override
    public void onBackPressed() {
        if (GamepadActivity.groupId == 0 || connectionManager.isPrimaryDevice()) {
            if (slidingDrawer.opened) {
                slidingDrawer.animateClose();
            } else {
                boolean dismissed = false;
                GenericScreenLayout screenLayout = layoutController.screenLayout;
                if (screenLayout.accelerometerView != null && screenLayout.accelerometerView.getVisibility() == View.VISIBLE) {
                    screenLayout.accelerometerView.setVisibility(View.GONE);
                    dismissed = true;
                }
                if (!dismissed) {
                    connectionManager.layoutChanged = true;
                    super.onBackPressed();
                }
              }
        }
    }

    /**
     * Does nothing while the device is not ready, so visibility keeps its last value. A primary
     * device never shows the disable layer. A secondary device shows it over everything while a
     * game is playing, with the screenshot on the EPG button, and hides it otherwise.
     */
    private void updateDisableView() {

        new StringBuilder().append("showDisableView() :: ").append(connectionManager.isPrimaryDevice()).append(" IsConnected :").append(connectionManager.isDeviceReady());

        if (!connectionManager.isDeviceReady()) {
            return;
        }
        if (connectionManager.isPrimaryDevice()) {
            disableLayout.setVisibility(View.GONE);
            return;
        }

        if (connectionManager.gamePlaying)
        {
            final Intent intent;
            epgButton.setImageBitmap(connectionManager.screenshot);
            disableLayout.setVisibility(View.VISIBLE);
            disableLayout.bringToFront();
            intent = new Intent("intent_button_action");
            intent.putExtra("name", "GAMEPAD|GAMEPLAY_PROGRESS|click");
            // Sent through LocalBroadcastManager, so only in-process receivers registered there
            // get it, unlike the system broadcasts elsewhere in this class.
            android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
       } else {
            disableLayout.setVisibility(View.GONE);
       }
        hideMenu();
    }

    @Override
        public void onClick(View v) {
            if (connectionManager.isDeviceReady()) {
                connectionManager.sendSosKey();
            } else {
                try {
                    for (final LayoutSpec.ClickEvent link : connectionManager.currentLayout.connectionClicks) {
                        if (link.name.equals("connection-click")) {
                            handleLinkAction(link);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    /**
     * API 19 and later hide the navigation bar with sticky immersive mode; older versions set no
     * flags. setSystemUiVisibility replaces the whole flag set, so it is called again after each
     * layout attach, resume and keyboard dismissal.
     */
    final void applyImmersiveMode() {
        int flags = Build.VERSION.SDK_INT >= 19
                ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    protected final void showMenu() {
        // Opens the keyboard, closes the drawer and raises the catch-all overlay, so a tap outside
        // the keyboard reaches its click listener.
        GenericScreenLayout genericScreenLayout = layoutController.screenLayout;
        genericScreenLayout.showKeyboard();
        slidingDrawer.animateClose();
        emptyOverlayView.setVisibility(View.VISIBLE);
    }

    protected final void hideMenu() {
        // Needs layoutController.screenLayout with its activity and root view set. Those come from
        // the attached layout.
        GenericScreenLayout gamepadLayout = layoutController.screenLayout;
        InputMethodManager inputMethodManager = (InputMethodManager) gamepadLayout.activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(gamepadLayout.rootLayout.getWindowToken(), 0);

        emptyOverlayView.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only defers to the superclass; no layout rebuild happens here.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Handles a new intent for the running activity. The values come from the parameter,
        // because getIntent() is not updated here. Unlike onIntentReceived, a group id of 0 or
        // less keeps the current groupId and layoutInfo. An explicit layout sends the tracker
        // broadcast before the status and layout refresh.
        super.onNewIntent(intent);

        int layoutIdExtra = intent.getIntExtra("INTENT_EXTRA_GAMEPAD_LAYOUT", -1);
        accelerometerPresent = intent.getBooleanExtra("intent_accelerometer_prsent",false);
        int groupIdExtra = intent.getIntExtra("INTENT_EXTRA_KEY_GROUPID", 0);

        if (groupIdExtra > 0) {
            GamepadActivity.groupId = groupIdExtra;
            try{
                layoutInfo = intent.getStringExtra("app_layout_info") != null
                        ? intent.getStringExtra("app_layout_info") : "";
             } catch(Exception e){
                layoutInfo = "";
            }
          }

        if (layoutIdExtra == -1) {
            if (GamepadActivity.layoutId == -1) {
                GamepadActivity.layoutId = 0;
              }
        } else {
            GamepadActivity.layoutId = layoutIdExtra;
            sendLayoutBroadcast();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DeviceInfo.ConnectionState connectionState;
        // Same status choice as onResume.
        if (connectionManager.isDeviceReady())
          {
            connectionState = DeviceInfo.ConnectionState.CONNECTED;
          } else
          {
            SoftController.setGamepadActive(false);
            connectionState = connectionManager.getConnectionState();
          }

        updateConnectionStatus(connectionState);
        refreshLayout();
    }

    @Override
    public void onPause() {
        // Closes the drawer and releases the wake lock taken in onResume; exceptions are only
        // logged.
        try {
            super.onPause();
            this.paused = true;
            if (slidingDrawer.opened) {
                slidingDrawer.animateClose();
            }
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e(this.logTag, "Exception", e);
        }
        // Outside the try, so the dirty flag is cleared even when the steps above fail.
        GenericScreenLayout.layoutDirty = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Announces each start, including a return from the background.
        Intent intent = new Intent("INTENT_ACTION_TRACKER_GAMEPAD_LAUNCHED");
        sendBroadcast(intent);
    }

    /**
     * Forwards the listed stick, button and d-pad codes as one TwoIntResponse each, with major set
     * to the code and minor to the value; all other codes are ignored. Example: pressing A gives
     * onInput(A, 1, true), which sends (A.code, 1) and, in debug mode with a ready device,
     * vibrates once.
     */
    private final InputCallback inputListener = new InputCallback() {

                @Override
                public void onInput(InputCode inputCode, int value, boolean fromClick) {
                    switch (inputCode) {
                        case INPUT_GAMEPAD_THUMBL_XY:
                        case INPUT_GAMEPAD_THUMBL_X:
                        case INPUT_GAMEPAD_THUMBL_Y:
                        case INPUT_GAMEPAD_THUMBR_XY:
                        case INPUT_GAMEPAD_THUMBR_X:
                        case INPUT_GAMEPAD_THUMBR_Y:
                        case INPUT_GAMEPAD_BUTTON_Y:
                        case INPUT_GAMEPAD_BUTTON_X:
                        case INPUT_GAMEPAD_BUTTON_A:
                        case INPUT_GAMEPAD_BUTTON_B:
                        case INPUT_GAMEPAD_BUTTON_START:
                        case INPUT_GAMEPAD_BUTTON_MODE:
                        case INPUT_GAMEPAD_BUTTON_BACK:
                        case INPUT_GAMEPAD_BUTTON_LT:
                        case INPUT_GAMEPAD_BUTTON_LB:
                        case INPUT_GAMEPAD_BUTTON_RT:
                        case INPUT_GAMEPAD_BUTTON_RB:
                        case INPUT_GAMEPAD_DPAD_LEFT:
                        case INPUT_GAMEPAD_DPAD_RIGHT:
                        case INPUT_GAMEPAD_DPAD_UP:
                        case INPUT_GAMEPAD_DPAD_DOWN:
                            // Only click-originated input vibrates, so releases and stick moves
                            // stay silent.
                            if (fromClick) {
                                if (SoftController.isDebugMode() && connectionManager.isDeviceReady()) {
                                    vibrator.vibrate(vibrationPattern, -1);
                                }
                            }
                            SoftController conMger = connectionManager;
                            int code = inputCode.code;
                            new StringBuilder("Code : ").append(code).append(" Value:").append(value);
                            TwoIntResponse keyEvent = new TwoIntResponse();
                            keyEvent.major = code;
                            keyEvent.minor = value;
                            conMger.deviceClient.sendMessage(keyEvent);
                            break;
                        default:
                            break;
                    }
                }
            };


    /**
     * Handles each touch on a built gamepad control. It first closes the drawer and shrinks an
     * expanded touchpad. It then reads the third comma-separated field of the view's tag: either a
     * numeric InputCode or the name of an option button. A tag that is missing or has fewer than
     * three fields throws, and the catch logs it and returns false.
     */
    private final TouchHandler touchListener = new TouchHandler()
    {
         @Override
         public final boolean onMultiTouch(View view, MotionEvent event)
         {
            boolean handled = true;

            try{
                if (slidingDrawer.opened) {
                    slidingDrawer.animateClose();
                  }

                LayoutController controller = layoutController;

                InputCode inputCode;
                GenericScreenLayout screenLayout = controller.screenLayout;

                if (TouchpadListener.isExpanded(screenLayout.touchpadLayout)) {
                    new StringBuilder().append(screenLayout.touchpadLayout.getTag().toString()).append("jxjxjxjx");
                    screenLayout.shrinkTouchpad();
                }

                String[] tagInfo = view.getTag().toString().split(",");
                // The fifteen button and d-pad codes are matched by their numeric text, ignoring
                // case. Stick codes are not matched here, and unmatched tags are consumed without
                // action.
                if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_BUTTON_Y.code)))
                {
                    inputCode = InputCode.INPUT_GAMEPAD_BUTTON_Y;
                } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_BUTTON_X.code)))
                {
                    inputCode = InputCode.INPUT_GAMEPAD_BUTTON_X;
                } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_BUTTON_A.code)))
                {
                    inputCode = InputCode.INPUT_GAMEPAD_BUTTON_A;
                } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_BUTTON_B.code)))
                {
                    inputCode = InputCode.INPUT_GAMEPAD_BUTTON_B;
                } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_BUTTON_START.code)))
                {
                    inputCode = InputCode.INPUT_GAMEPAD_BUTTON_START;
                } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_BUTTON_BACK.code)))
                {
                    inputCode = InputCode.INPUT_GAMEPAD_BUTTON_BACK;
                } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_BUTTON_MODE.code)))
                {
                    inputCode = InputCode.INPUT_GAMEPAD_BUTTON_MODE;
                } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_BUTTON_LT.code)))
                {
                    inputCode = InputCode.INPUT_GAMEPAD_BUTTON_LT;
                } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_BUTTON_LB.code)))
                 {
                    inputCode = InputCode.INPUT_GAMEPAD_BUTTON_LB;
                 } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_BUTTON_RT.code)))
                 {
                    inputCode = InputCode.INPUT_GAMEPAD_BUTTON_RT;
                 } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_BUTTON_RB.code)))
                 {
                    inputCode = InputCode.INPUT_GAMEPAD_BUTTON_RB;
                 } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_DPAD_LEFT.code)))
                 {
                    inputCode = InputCode.INPUT_GAMEPAD_DPAD_LEFT;
                 } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_DPAD_RIGHT.code)))
                 {
                    inputCode = InputCode.INPUT_GAMEPAD_DPAD_RIGHT;
                 } else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_DPAD_UP.code)))
                 {
                    inputCode = InputCode.INPUT_GAMEPAD_DPAD_UP;
                 }else if (tagInfo[2].equalsIgnoreCase(String.valueOf(InputCode.INPUT_GAMEPAD_DPAD_DOWN.code)))
                 {
                    inputCode = InputCode.INPUT_GAMEPAD_DPAD_DOWN;
                 }else if (tagInfo[2].equalsIgnoreCase("playpauseButton"))
                 {
                  // Option buttons are ignored on layout type -1 with a ready device. DOWN shows
                  // the pressed shape, vibrates and presses the mapped button. UP or CANCEL
                  // restores the images, releases the button and sends a tracker broadcast. Any
                  // other action is consumed as is.
                  if (screenLayout.layoutType == -1 && screenLayout.softController.isDeviceReady()) {
                      return handled;
                      } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                      screenLayout.playPauseButton.setBackgroundResource(R.drawable.x18p_gamepad_options_button_pressed_shape);
                      screenLayout.vibrate();
                      screenLayout.inputCallback.onInput(InputCode.INPUT_GAMEPAD_BUTTON_MODE, 1, true);
                      return handled;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                      screenLayout.playPauseButton.setImageResource(R.drawable.x18p_playpause_unpressed);
                      screenLayout.playPauseButton.setBackgroundResource(R.drawable.x18p_gamepad_options_remote_button_shape);
                      screenLayout.inputCallback.onInput(InputCode.INPUT_GAMEPAD_BUTTON_MODE, 0, false);
                      Intent intent = new Intent("INTENT_ACTION_TRACKER_GAMEPAD_BUTTON");
                      intent.putExtra("INTENT_EXTRA_GAMEPAD_BUTTON_NAME", "gamepad|playpause");
                      screenLayout.activity.sendBroadcast(intent);
                      return handled;
                     } else {
                      return handled;
                     }
                 }else if (tagInfo[2].equalsIgnoreCase("exitButton"))
                 {
                    if (screenLayout.layoutType == -1 && screenLayout.softController.isDeviceReady()) {
                     return handled;
                 } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                     screenLayout.exitButton.setBackgroundResource(R.drawable.x18p_gamepad_options_button_pressed_shape);
                     screenLayout.vibrate();
                     screenLayout.inputCallback.onInput(InputCode.INPUT_GAMEPAD_BUTTON_BACK, 1, true);
                     return handled;
                 } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                     screenLayout.exitButton.setImageResource(R.drawable.x18p_exit_new_unpressed);
                     screenLayout.exitButton.setBackgroundResource(R.drawable.x18p_gamepad_options_remote_button_shape);
                     screenLayout.inputCallback.onInput(InputCode.INPUT_GAMEPAD_BUTTON_BACK, 0, false);
                     Intent intent = new Intent("INTENT_ACTION_TRACKER_GAMEPAD_BUTTON");
                     intent.putExtra("INTENT_EXTRA_GAMEPAD_BUTTON_NAME", "gamepad|exit");
                     screenLayout.activity.sendBroadcast(intent);
                     return handled;
                 } else {
                     return handled;
                 }
                 }else if(tagInfo[2].equalsIgnoreCase("backButton"))
                  {
                     if (screenLayout.layoutType == -1 && screenLayout.softController.isDeviceReady()) {
                       return handled;
                     } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        screenLayout.backButton.setBackgroundResource(R.drawable.x18p_gamepad_options_button_pressed_shape);
                         screenLayout.vibrate();
                         // The back option sends the remote back key on DOWN only; its release
                         // sends only the tracker broadcast.
                         screenLayout.softController.sendLayoutKey(LayoutKey.INPUT_REMOTE_BACK);
                         return handled;
                       } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                         screenLayout.backButton.setImageResource(R.drawable.x18p_back_unpressed);
                         screenLayout.backButton.setBackgroundResource(R.drawable.x18p_gamepad_options_remote_button_shape);
                         Intent intent = new Intent("INTENT_ACTION_TRACKER_GAMEPAD_BUTTON");
                         intent.putExtra("INTENT_EXTRA_GAMEPAD_BUTTON_NAME", "gamepad|back");
                         screenLayout.activity.sendBroadcast(intent);
                         return handled;
                       } else {
                         return handled;
                        }
               }else
                return handled;

                // Reached only for the numeric codes; the screen layout handles the press state
                // and reporting for the matched code.
                screenLayout.onButtonTouch(view, event, inputCode, tagInfo);
              }
                catch (Exception e)
               {
                  Log.e(logTag, "exception in onMultiTouch", e);
                  handled = false;
               }
                return handled;
            }
    };

    // Picks the entry of the asset group mapping that belongs to the layout id.
    private String loadGroupJson(int groupid){
        String groupsArray = "";
        String groupsJson = "";

        try {
            InputStream in = getAssets().open("groups_assets_mapping.json");
            byte[] buffer;
            try {
                // The buffer is sized from available() and filled by one read call.
                int size = in.available();
                buffer = new byte[size];
                in.read(buffer);
            } finally {
                in.close();
            }
            groupsArray = new String(buffer, "UTF-8");
            JSONObject jObject = new JSONObject(groupsArray.toString());
            JSONArray interactionsObjArry = jObject.getJSONArray("groupIDsArray");
            JSONObject groupObj = null;
            for (int i = 0; i < interactionsObjArry.length(); i++) {
                // Ids 0 and 1 take index 1, 2 takes index 0, 15 takes index 2 and 4 takes index 3.
                // Example: id 2 stores the object at index 0. An array shorter than the needed
                // index leaves groupObj null, so "" is returned.
                if (groupid == 1 || groupid == 0) {
                    if (i == 1) {
                        groupObj = interactionsObjArry.getJSONObject(i);
                        continue;
                    }
                }
                if(groupid == 2){
                    if (i == 0) {
                        groupObj = interactionsObjArry.getJSONObject(i);
                        continue;
                    }
                }

                if(groupid == 15){
                    if (i == 2) {
                        groupObj = interactionsObjArry.getJSONObject(i);
                        continue;
                    }
                  }
                if(groupid == 4){
                    if (i == 3) {
                        groupObj = interactionsObjArry.getJSONObject(i);
                        continue;
                    }
                }
            }
            if (groupObj != null) {
                groupsJson =  "[" + groupObj.toString() + "]";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return groupsJson;
    }

    /**
     * Reads the static layoutId, so callers set it first; onCreate and onNewIntent do.
     */
    private void sendLayoutBroadcast() {
        Intent intent = new Intent("INTENT_ACTION_TRACKER_GAMEPAD_LAYOUT");
        intent.putExtra("INTENT_EXTRA_GAMEPAD_LAYOUT_ID", GamepadActivity.layoutId);
        sendBroadcast(intent);
    }

    /**
     * Chooses the layout JSON and group. A group above 0 (when the layout is not 15) uses
     * layoutInfo if its assets are present, and otherwise the mapping for layoutId with a retry
     * flagged. Layout 4 always uses mapping index 3. Layouts 0..2 use their own mapping entry with
     * the current group. Layout 15 depends on device state. Any other id returns and leaves the
     * current view in place.
     */
    private void refreshLayout() {
        int layoutGroupId, jsonLayoutId;

        if ((GamepadActivity.groupId > 0) && (GamepadActivity.layoutId != 15)) {
            if (DynamicAssetManager.areAssetsPresent(GamepadActivity.layoutInfo))
              {
                attachLayout(GamepadActivity.groupId,GamepadActivity.layoutInfo,accelerometerPresent);
                return;
              }
            // Marks the layout to check its assets again, because the bundled mapping is shown in
            // place of the missing dynamic assets.
            GenericScreenLayout.pendingAction= "verifyOnceMore";
            attachLayout(GamepadActivity.groupId, loadGroupJson(GamepadActivity.layoutId),accelerometerPresent);
            return;
        }else if (GamepadActivity.layoutId == 4)
        {
                attachLayout(GamepadActivity.groupId, loadGroupJson(GamepadActivity.layoutId),accelerometerPresent);
                return;
            }

        switch (GamepadActivity.layoutId) {
            case 0:
            case 1:
            case 2:
                layoutGroupId = GamepadActivity.groupId;
                jsonLayoutId = GamepadActivity.layoutId;
                break;
                case 15:
                    // A ready, active, unsuppressed gamepad on layout 15 gets mapping index 2 with
                    // group -1, and any pending retry is cleared.
                    if (connectionManager.isDeviceReady() && SoftController.isGamepadActive() && !SoftController.layoutSuppressed)
                    {
                        GenericScreenLayout.pendingAction = "";
                        layoutGroupId = -1;
                        jsonLayoutId = GamepadActivity.layoutId;
                        break;
                    }
                    // A suppressed layout, or a device that is not ready, falls back to layout 1's
                    // mapping, which is index 1. A ready device with no active gamepad returns
                    // without changing the view.
                    if (SoftController.layoutSuppressed || !connectionManager.isDeviceReady())
                    {
                        layoutGroupId = GamepadActivity.groupId;
                        jsonLayoutId = 1;
                        break;
                    }
                    return;
                default:
                  return;
            }

        // Example: groupId 0 with layoutId 2 gives attachLayout(0, the mapping entry at index 0).
        attachLayout(layoutGroupId, loadGroupJson(jsonLayoutId),accelerometerPresent);
    }
}
