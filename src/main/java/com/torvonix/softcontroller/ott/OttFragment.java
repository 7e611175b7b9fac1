/*
 * Drives a phone remote-control screen for a set-top box. Touches on a custom-drawn dial, layout
 * buttons, panel tabs, number pad, favorites grid and side menu become key codes, characters, text
 * or layout actions, all sent through the shared SoftController instance. The buttons come from
 * merging the controller's base layout with an app-specific MediaGroup, which RemoteLoader
 * delivers to remoteEventListener.onLayoutLoaded; applyLayout then renders icons and queues a
 * redraw. Drawing of the dial happens in DpadRenderer, run by the main-looper Handler from
 * getHandler: touch code posts messages carrying the Anchor to highlight, and both sides share the
 * centre, radii, seek angle and media fields. Voice search, voice streaming, favorites storage,
 * screensaver discovery and media casting report back through listener objects built in the
 * constructor, which post to the UI thread before touching views.
 */
package com.torvonix.softcontroller.ott;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvonix.airtel.softgamepad.R;
import com.torvonix.channel.ChannelInfo;
import com.torvonix.favorites.FavouritesData;
import com.torvonix.favorites.FavouritesLoader;
import com.torvonix.mediacast.controller.PlaybackListener;
import com.torvonix.mediacast.controller.MediaCastController;
import com.torvonix.mediacast.controller.DisplayState;
import com.torvonix.mediacast.dlna.media.FileListHolder;
import com.torvonix.mediacast.dlna.media.ThumbnailLoader;
import com.torvonix.screensaver.InstructionDialog;
import com.torvonix.screensaver.ScreensaverManager;
import com.torvonix.screensaver.callback.ServiceCallback;
import com.torvonix.screensaver.callback.ScreensaverListener;
import com.torvonix.search.SearchManager;
import com.torvonix.softcontroller.AppSettings;
import com.torvonix.softcontroller.CommandBuilder;
import com.torvonix.softcontroller.DeviceDiscoveryActivity;
import com.torvonix.softcontroller.VendorProperties;
import com.torvonix.softcontroller.MainActivity;
import com.torvonix.softcontroller.SettingsActivity;
import com.torvonix.softcontroller.SupportsActivity;
import com.torvonix.softcontroller.adapter.FavoritesAdapter;
import com.torvonix.softcontroller.adapter.SideBarMenuAdapter;
import com.torvonix.softcontroller.adapter.MenuEntry;
import com.torvonix.softcontroller.adapter.LaunchInfo;
import com.torvonix.softcontroller.adapter.ButtonAdapter;
import com.torvonix.softcontroller.adapter.ButtonItem;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;
import com.torvonix.softcontroller.callback.ItemsCallback;
import com.torvonix.softcontroller.callback.PlaybackCallback;
import com.torvonix.softcontroller.customview.CircularButton;
import com.torvonix.softcontroller.customview.CircularPowerButton;
import com.torvonix.softcontroller.customview.FavoriteDialog;
import com.torvonix.softcontroller.db.FavouritesDao;
import com.torvonix.softcontroller.decoration.SpacingDecoration;
import com.torvonix.softcontroller.lib.core.DeviceInfo;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.lib.core.layout.LayoutKey;
import com.torvonix.softcontroller.lib.core.layout.MyEditText;
import com.torvonix.softcontroller.lib.core.layout.TouchpadListener;
import com.torvonix.softcontroller.listener.SourceListener;
import com.torvonix.softcontroller.listener.DeviceListener;
import com.torvonix.softcontroller.listener.ControllerListener;
import com.torvonix.softcontroller.listener.RefreshListener;
import com.torvonix.softcontroller.messagingservice.config.AppConfig;
import com.torvonix.softcontroller.model.CommandSet;
import com.torvonix.softcontroller.model.SourceType;
import com.torvonix.softcontroller.model.Settings2;
import com.torvonix.softcontroller.model.ButtonGroup;
import com.torvonix.softcontroller.model.Shortcut;
import com.torvonix.softcontroller.ui.Anchor;
import com.torvonix.softcontroller.ui.Favorite;
import com.torvonix.softcontroller.ui.MediaGroup;
import com.torvonix.softcontroller.action.ActionListener;
import com.torvonix.softcontroller.action.ActionProcessor;
import com.torvonix.softcontroller.action.ActionFactory;
import com.torvonix.softcontroller.action.MediaCastAction;
import com.torvonix.softcontroller.action.Action;
import com.torvonix.softcontroller.action.RemoteLoader;
import com.torvonix.softcontroller.action.VoiceSearchAction;
import com.torvonix.softcontroller.action.NoOpAction;
import com.torvonix.utility.downloadlib.ResponseCallback;
import com.torvonix.utility.downloadlib.ResponseWrapper;
import com.torvonix.messages.ControlCallback;
import com.torvonix.messages.StreamManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Remote control screen: a drawn d-pad that doubles as a media seek ring, sixteen layout-driven
 * buttons, and number pad, touchpad, menu and favorites panels. The host must be a MainActivity,
 * because onCreate casts to it, and must implement RefreshListener, or onAttach throws. Many
 * callbacks assume getActivity() is not null; when it is, the surrounding try block swallows the
 * exception.
 */
public final class OttFragment extends Fragment implements View.OnClickListener, ResponseCallback {
    /**
     * Static, so it outlives this instance and is shared with any other OttFragment; onCreate
     * fills it from the application's "vendorId" manifest meta-data, trimmed of surrounding
     * spaces.
     */
    private static String vendorId;
    /**
     * Static dial size in pixels, measured by layoutListener only while either value is still 0,
     * so later instances reuse the first measurement. DpadRenderer allocates its bitmap at exactly
     * this size, and the adapters built in layoutListener receive it as their cell area.
     */
    private static int dpadWidth;
    private static int dpadHeight;
    /**
     * Voice search overlay; onCreateView gives it a touch listener that consumes every touch, so
     * nothing underneath reacts while it is shown.
     */
    ViewGroup speechOverlay;
    private ImageButton remoteButton11;
    private ImageButton remoteButton12;
    private ImageButton remoteButton13;
    private ImageButton remoteButton14;
    private ImageButton remoteButton15;
    private ImageButton remoteButton16;
    private View dpadView;
    private View touchpadLayout;
    private CircularPowerButton powerButton;
    private CircularButton searchButton;
    private ImageView connectIcon;
    /**
     * Shared SoftController from getInstance. Keys, characters, layout keys and launch requests
     * leave the fragment through it, and its deviceClient id names the app currently running on
     * the box.
     */
    SoftController gamepadManager;
    private Vibrator vibrator;
    private TextView speechInfoText;
    private TextView speechPreviewText;
    private ImageView speechIcon;
    AlertDialog alertDialog;
    private ImageButton remoteButton1;
    private ImageButton remoteButton2;
    private ImageButton remoteButton3;
    private ImageButton remoteButton4;
    private ImageButton remoteButton5;
    private ImageButton remoteButton6;
    private ImageButton remoteButton7;
    private ImageButton remoteButton8;
    private ImageButton remoteButton9;
    private ImageButton remoteButton10;
    VoiceSearchAction speechAction;
    /**
     * Read only by flipRunnable: when it is 1, each tick picks a 30000 ms delay while text is on
     * the dial and 5000 ms while the thumbnail is.
     */
    int flipMode;
    private RelativeLayout disableLayout;
    private ImageButton epgButton;
    /**
     * Self-rescheduling runnable from startFlipRunnable that alternates thumbnail and text on the
     * media dial; it is removed from the handler when casting starts or stops, when the app
     * changes and when the fragment pauses.
     */
    private Runnable flipRunnable;
    /**
     * Text drawn alone in the middle of the media dial; when set it takes precedence over
     * overlayIcon, titleText and the position line.
     */
    String centerText;
    private AnimationDrawable connectAnimation;
    private RecyclerView menuRecycler;
    private RecyclerView favoriteRecycler;
    private SideBarMenuAdapter menuAdapter;
    private AlertDialog bluetoothDialog;
    private RecyclerView numberRecycler;
    /**
     * Package name last reported through onAppSelected. A repeat of the same name is ignored
     * there, and onDisconnected and onResume keep the current layout while it names a listed
     * package.
     */
    private String currentApp;
    private View rootView;
    /**
     * Host activity seen as RefreshListener, set in onAttach and cleared in onDetach; hideKeyboard
     * notifies it through onChanged.
     */
    private RefreshListener remoteInterface;
    private View overlayView;
    /**
     * Non-null while media shared to the TV is being driven; seek commits, startFlipRunnable,
     * onAppSelected and onCastStopped test it.
     */
    MediaCastController castController;
    /**
     * Dial centre, written by DpadRenderer as half of dpadWidth and dpadHeight. Touch handling
     * reads these values, so they are 0 until the first redraw has run.
     */
    private int centerX;
    private int centerY;
    /**
     * Media title drawn in the middle of the dial when no thumbnail is shown; drawing it sets
     * showingText.
     */
    String titleText;
    private TextPaint textPaint;
    protected MyEditText keyboardInput;
    /**
     * Thread started by the d-pad touch listener to resend a held direction; stopRepeat interrupts
     * it and clears the field.
     */
    private Thread repeatThread;
    /**
     * Time of the last DOWN on a layout button. An UP within 200 ms of it counts as a short press
     * and sends the main command; a later UP sends the long-press command instead.
     */
    private long pressStartTime;
    private HandlerThread handlerThread;
    private FavoritesAdapter favoritesAdapter;
    private SearchManager searchManager;
    AlertDialog permissionDialog;
    private AppSettings appPreferences;
    private RelativeLayout parentContainer;
    private ProgressDialog screensaverProgress;
    private InstructionDialog screensaverDialog;
    private FavoriteDialog favoriteDialog;
    private int requestCode = -1001;
    /**
     * -1 marks the seek marker as not yet placed; DpadRenderer then parks it at the top of the
     * ring the first time the seek bar is drawn.
     */
    private float markerX = -1.0F;
    private float markerY = 0.0F;
    /**
     * Played with repeat index -1, this pattern vibrates once for 50 ms with no delay before it.
     */
    private long[] vibratePattern = {0L, 50L, 0L};
    private boolean layoutApplied = false;
    /**
     * Set when a corner button of the dial is pressed so that the following UP or CANCEL also
     * stops the command repeat and marks the command as released.
     */
    private boolean cornerPressed = false;
    private boolean initialized = false;
    private Bitmap iconBitmap = null;
    /**
     * Density bucket name used as the icon sub-folder in assets and in the downloaded Remote
     * folder; onCreate replaces the default with the value SoftController reports.
     */
    private String densityFolder = "xhdpi";
    /**
     * Maps an icon file name, such as a button's artist plus ".png" or "_pressed.png", to an
     * asset-relative or absolute path. Later puts win, so layout icons override default icons with
     * the same name, and icons delivered with a loaded layout are added on top.
     */
    private HashMap<String, String> iconPaths = new HashMap<>();
    /**
     * The layout actually shown, rebuilt by applyLayout from baseLayout with an optional app
     * layout merged on top. baseLayout is the controller's extraData, re-read on every
     * applyLayout.
     */
    private MediaGroup currentLayout = null;
    private MediaGroup baseLayout = null;
    /**
     * Matches the second parameter passed to SeekTask, which doInBackground returns as its result.
     */
    private final String seekTaskTag;
    /**
     * Canvas angles run clockwise from three o'clock, so -90 starts the progress arc at twelve
     * o'clock.
     */
    private int startAngle;
    /**
     * Arc sweep in degrees between -360 and 0; being negative, the arc grows counter-clockwise
     * from the top. A seek commit turns it back into a position with sweepAngle / -360 * duration.
     */
    private float sweepAngle;
    /**
     * Last touch point on the dial, -1 until set; DpadRenderer moves it to the dial centre if it
     * is still unset when the media dial is drawn.
     */
    private int touchX;
    private int touchY;
    Bitmap thumbnail;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * True while the seek ring and its marker should be drawn; resetMediaState clears it.
     */
    boolean seekbarVisible;
    /**
     * Media length and current position in the same unit, used only as a ratio for the arc;
     * MediaCastController.formatTime turns progress into the text stored in seekTime.
     */
    float duration;
    int progress;
    private boolean seeking;
    /**
     * Radius of the inner disc, 95 percent of centerY as set by DpadRenderer, or centerY - 10 when
     * the ring band would be thinner than 10 px. Touch tests, the inner ring and the seek radius
     * are derived from it.
     */
    double dialRadius;
    /**
     * Thumbnail already clipped to the dial circle; kept until resetMediaState clears it, so
     * DpadRenderer clips each image only once.
     */
    Bitmap roundThumbnail;
    Bitmap overlayIcon;
    String durationText;
    String positionText;
    /**
     * Handler message codes: what 1 makes DpadRenderer flip between thumbnail and text, 2 only
     * redraws. Touch code posts literal values instead, including 0 for a centre press, which also
     * only redraws.
     */
    private final int flipMessage;
    private final int toggleMessage;
    private final int drawMessage;
    /**
     * Whether the media dial shows the thumbnail (true) or text; every what 1 message inverts it.
     */
    boolean showThumbnail;
    /**
     * Delay in ms before the next thumbnail/text flip; resetMediaState restores 5000.
     */
    int flipTime;
    /**
     * Set when the title text was last drawn and cleared when the thumbnail was, so flipRunnable
     * can give the text a longer turn.
     */
    private boolean showingText;
    /**
     * Radius on which the seek marker travels, -1 until first needed. It is the middle of the ring
     * band, centerY - (centerY - dialRadius) / 2, e.g. 195 for centerY 200 and dialRadius 190.
     */
    private double seekRadius;
    /**
     * Only its width matters: half of it is the gap kept between corner-button rectangles and the
     * dial's centre lines.
     */
    private Bitmap arrowBitmap;
    /**
     * Formatted seek target handed from the UP handler to SeekTask, which clears it after seeking.
     */
    private String seekTime;
    /**
     * Position of the last committed seek and position when a drag moved; both return to -1 in
     * resetMediaState.
     */
    int lastSeekPosition;
    int pendingSeekPosition;
    /**
     * Set true at the end of onCreateView so the first onResume skips the layout reload that
     * onCreateView has just requested.
     */
    private boolean firstCreate;
    /**
     * The layout button whose command type is stream voice, remembered on its first touch so
     * resetVoiceButton and setVoiceButtonPressed can restyle it later.
     */
    private ImageButton voiceButton;
    /**
     * Backing lists for the menu, number pad and favorites adapters. The adapters hold these same
     * list objects, so every edit here needs a notify call to show.
     */
    private List<MenuEntry> menuItems;
    private List<ButtonItem> numberItems;
    private List<Shortcut> favorites;
    /**
     * View codes matching the literals passed to switchView: 1 d-pad, 2 touchpad, 3 number pad, 4
     * menu, 5 favorites.
     */
    private final int viewDpad;
    private final int viewTouchpad;
    private final int viewNumpad;
    private final int viewMenu;
    private final int viewFavorites;
    /**
     * Created on first use by getVoiceStream, which also attaches voiceStreamListener.
     */
    private StreamManager voiceStream;
    /**
     * Menu entry whose intent is started once screensaver discovery reports the default service.
     */
    private MenuEntry pendingScreensaverItem;
    /**
     * Set after the permission result with request code 1003 and consumed by the next
     * onSCStateChange, which clears it in every branch.
     */
    private boolean voiceSearchPending;
    private MyEditText.OnKeyGeneratedListener keyListener;
    private MyEditText.OnImeDismissListener imeDismissListener;
    private View.OnTouchListener buttonTouchListener;
    private View.OnTouchListener tabTouchListener;
    /**
     * 85 percent of dialRadius, computed on the first d-pad DOWN and kept afterwards; a DOWN
     * inside it on the media dial flips thumbnail and text on release.
     */
    private double innerRingRadius;
    /**
     * False after a DOWN that landed on the media seek ring; MOVE events drag the seek only while
     * it stays false.
     */
    private boolean touchConsumed;
    /**
     * True during a seek drag; DpadRenderer then draws a larger pointer under the seek marker.
     */
    private boolean seekDragging;
    /**
     * Marks a DOWN inside innerRingRadius so that the UP sends what 1, flipping thumbnail and
     * text, instead of a plain redraw.
     */
    private boolean innerRingTouched;
    private View.OnTouchListener dpadTouchListener;
    private ActionListener actionCallback;
    /**
     * onStopRepeat interrupts and drops this thread; onStopVoice clears voiceActive on supported
     * devices.
     */
    Thread voiceThread;
    boolean voiceActive;
    private Thread commandRepeatThread;
    /**
     * Loop guard for commandRepeatThread: it must be false before startCommandRepeat runs, and
     * release handlers set it true to end the loop.
     */
    boolean commandReleased;
    /**
     * Key code and interval parsed from the last repeating command, -1 until a command provides
     * them.
     */
    int repeatKeyCode;
    int repeatInterval;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Created lazily by getHandler; onDetach removes everything still queued on it.
     */
    private Handler handler;
    /**
     * Scratch rectangle reused by drawCenteredText, first for the clip bounds and then for the
     * measured text bounds.
     */
    private Rect textBounds;
    private ControllerListener remoteEventListener;
    private View.OnTouchListener overlayTouchListener;
    private PlaybackListener castListener;
    DeviceListener menuClickListener;
    PlaybackCallback itemClickCallback;
    ProgressDialog voiceProgressDialog;
    ControlCallback voiceStreamListener;
    View.OnTouchListener containerTouchListener;
    private ServiceCallback discoveryListener;
    ScreensaverListener screensaverListener;
    private ItemsCallback favoriteAddCallback;
    private SourceListener favoriteDialogListener;

    /**
     * The framework re-creates fragments through this public no-argument constructor, so every
     * default value and listener object is set up here, once per instance, before onAttach and
     * onCreate run.
     */
    public OttFragment() {
        seekTaskTag = "3";
        startAngle = -90;
        sweepAngle = 0.0F;
        touchX = -1;
        touchY = -1;
        thumbnail = null;
        thumbWidth = 0;
        thumbHeight = 0;
        seekbarVisible = false;
        duration = 0.0F;
        progress = 0;
        seeking = false;
        dialRadius = 0.0;
        roundThumbnail = null;
        overlayIcon = null;
        durationText = null;
        positionText = null;
        flipMessage = 1;
        toggleMessage = 1;
        drawMessage = 2;
        showThumbnail = true;
        flipTime = 5000;
        showingText = false;
        seekRadius = -1.0;
        arrowBitmap = null;
        seekTime = null;
        lastSeekPosition = -1;
        pendingSeekPosition = -1;
        firstCreate = false;
        voiceButton = null;
        menuItems = new ArrayList<>();
        numberItems = new ArrayList<>();
        favorites = new ArrayList<>();
        viewDpad = 1;
        viewTouchpad = 2;
        viewNumpad = 3;
        viewMenu = 4;
        viewFavorites = 5;
        voiceStream = null;
        pendingScreensaverItem = null;
        voiceSearchPending = false;
        // Forwards what the hidden MyEditText generates: printable characters go out one at a time
        // through sendCharKey, other keys as raw key codes through sendKey.
        keyListener = new MyEditText.OnKeyGeneratedListener() {
            @Override
            public final void onCharGenerated(char character) {
                gamepadManager.sendCharKey(character);
            }

            @Override
            public final void onKeyGenerated(int keyCode) {
                gamepadManager.sendKey(keyCode);
            }
        };
        // Runs when keyboardInput's soft keyboard is dismissed and puts the window flags and decor
        // view system UI visibility back to the values this screen uses; it reads getActivity()
        // without a null check.
        imeDismissListener = new MyEditText.OnImeDismissListener() {
            @Override
            public final void onDismiss() {
                getActivity().getWindow().setFlags(1024, 1024);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(4098);
            }
        };
        // Every non-tab button routes here; onButtonTouch decides per view.
        buttonTouchListener = new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                return onButtonTouch(view, event);
            }
        };
        // Attached to buttons 12 to 15. The icon name of the tapped button's command picks the
        // panel: "dpad" 1, "numpad" 3, "menu" 4 and "fav" 5. Any other name does nothing, and the
        // touch is consumed in every case.
        tabTouchListener = new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                try {
                    // A tag with no entry in currentLayout.items throws here; the catch below logs
                    // it and the touch still counts as handled.
                    String tag = (String) ((ImageButton) view).getTag();
                    Settings2 command = currentLayout.items.get(tag).info;
                    new StringBuilder("Command : ").append(command.icon);
                    if (command.icon.equals("dpad")) {
                        // A held command repeat ends before switching to the d-pad; the menu and
                        // favorites branches do the same.
                        stopCommandRepeat();
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            vibrate();
                            switchView(1);
                            if (gamepadManager.isDeviceReady()) {
                                AnalyticsTracker.getInstance();
                                AnalyticsTracker.sendButtonInfoEvent(gamepadManager.deviceClient.getDeviceId(), command.tag + "|dpad");
                            }
                            // Redraws the dial with no highlight, since it may have been hidden
                            // while the layout changed.
                            getHandler().obtainMessage(2, Anchor.NONE).sendToTarget();
                        } else if (event.getAction() != MotionEvent.ACTION_UP) {
                            event.getAction();
                        }
                    } else if (command.icon.equals("numpad")) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            vibrate();
                            switchView(3);
                            if (gamepadManager.isDeviceReady()) {
                                AnalyticsTracker.getInstance();
                                AnalyticsTracker.sendButtonInfoEvent(gamepadManager.deviceClient.getDeviceId(), command.tag + "|touchpad");
                            }
                        }
                    } else if (command.icon.equals("menu")) {
                        stopCommandRepeat();
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            vibrate();
                            switchView(4);
                            if (gamepadManager.isDeviceReady()) {
                                AnalyticsTracker.getInstance();
                                AnalyticsTracker.sendButtonInfoEvent(gamepadManager.deviceClient.getDeviceId(), command.tag + "|menu");
                            }
                        }
                    } else if (command.icon.equals("fav")) {
                        stopCommandRepeat();
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            vibrate();
                            switchView(5);
                            if (gamepadManager.isDeviceReady()) {
                                AnalyticsTracker.getInstance();
                                AnalyticsTracker.sendButtonInfoEvent(gamepadManager.deviceClient.getDeviceId(), command.tag + "|FAV");
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("OttFragment", "Exception : ", e);
                }
                return true;
            }
        };
        innerRingRadius = 0.0;
        touchConsumed = false;
        seekDragging = false;
        innerRingTouched = false;
        // Turns dial touches into keys, corner-button commands or seek gestures. downX and downY
        // hold the press point and currentKey the direction sent last. A DOWN is tested in order
        // against corner regions, the centre button, the inner media disc, the media ring and
        // finally the four directional quadrants.
        dpadTouchListener = new View.OnTouchListener() {
            private float downX;
            private float downY;
            private LayoutKey currentKey;
            private boolean released = false;

            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                // Attached only to dpadView; any other view is left unhandled.
                if (view != dpadView) {
                    return false;
                }
                float x = event.getX();
                float y = event.getY();
                int width = view.getWidth();
                int height = view.getHeight();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                    LayoutKey key = LayoutKey.INVALID;
                    // Tested against the centre cached by DpadRenderer. getCornerRegion returns
                    // NONE for any point inside dialRadius, so corner handling applies only
                    // outside the dial.
                    Anchor region = getCornerRegion(downX, downY, centerX, centerY);
                    // A corner press counts only when the layout has corner buttons and region.code
                    // is not "-1". A region with no configured button still consumes the touch but
                    // sends nothing.
                    if (currentLayout.secondaryItems != null && !currentLayout.secondaryItems.isEmpty()
                            && !region.code.equals("-1")) {
                        touchConsumed = true;
                        Favorite button = currentLayout.secondaryItems.get(region.code);
                        if (button == null) {
                            return true;
                        }
                        getHandler().obtainMessage(2, region).sendToTarget();
                        vibrate();
                        cornerPressed = true;
                        commandReleased = false;
                        // A corner button with the lock flag and no long-press command resends its
                        // command until release; any other corner button sends once.
                        if (button.extraInfo == null && button.info.locked) {
                            startCommandRepeat(button.info);
                        } else {
                            sendCommand(button.info);
                        }
                        return true;
                    }
                    currentKey = key;
                    if (key != LayoutKey.INVALID) {
                        touchConsumed = true;
                        vibrate();
                        gamepadManager.sendLayoutKey(key);
                        startRepeat(key);
                    }
                    // Plain d-pad mode (empty layout type): a press within the centre circle
                    // records and sends the centre key once and starts no repeat.
                    if (TextUtils.isEmpty(currentLayout.type)
                            && isInCenter(downX, downY, view.getWidth() / 2, view.getHeight() / 2)) {
                        touchConsumed = true;
                        LayoutKey centerKey = LayoutKey.INPUT_REMOTE_DPAD_CENTER;
                        if (centerKey != LayoutKey.INVALID) {
                            vibrate();
                            gamepadManager.recordKey(centerKey.code);
                            gamepadManager.sendLayoutKey(centerKey);
                        }
                        // What 0 is not 1, so DpadRenderer only redraws, highlighting the centre.
                        getHandler().obtainMessage(0, Anchor.CENTER).sendToTarget();
                        return true;
                    }
                    // Computed once from the first dialRadius seen; if the dial is later redrawn
                    // at another size, this value stays.
                    if (innerRingRadius == 0.0) {
                        innerRingRadius = dialRadius * 85.0 / 100.0;
                    }
                    // Media mode: a press on the inner disc consumes the touch and only flips
                    // thumbnail and text when it ends.
                    if (!TextUtils.isEmpty(currentLayout.type)
                            && isClickInCircle(centerX, centerY, downX, downY, innerRingRadius)) {
                        touchConsumed = true;
                        innerRingTouched = true;
                        return true;
                    }
                    // Media mode, ring band: touchConsumed stays false so MOVE events drag the
                    // seek marker. The press point already sets sweepAngle, but no seek is sent
                    // unless a MOVE follows.
                    if (!TextUtils.isEmpty(currentLayout.type)
                            && isClickInCircle(centerX, centerY, downX, downY, dialRadius)) {
                        touchConsumed = false;
                        updateSeekFromTouch(width, height, x, y);
                        return true;
                    }
                    // What remains is the plain d-pad; touches outside the ring radius of centerY
                    // - 13 are consumed and ignored.
                    touchConsumed = true;
                    if (!isInRing(downX, downY, view.getWidth() / 2, view.getHeight() / 2)) {
                        return true;
                    }
                    // atan2 in screen coordinates gives degrees clockwise from three o'clock in
                    // -180..180, because y grows downward; negative angles are shifted into
                    // 180..360. Example: a press straight above the centre gives -90, which
                    // becomes 270 and selects UP.
                    double degrees = Math.toDegrees(Math.atan2(downY - view.getHeight() / 2, downX - view.getWidth() / 2));
                    if (degrees < 0.0) {
                        degrees = 180.0 - Math.abs(degrees) + 180.0;
                    }
                    // Sectors: below 45 or above 315 is RIGHT, 45 to 135 DOWN, 135 to 225 LEFT,
                    // 225 to 315 UP. The comparisons are strict, so a press at exactly 45, 135,
                    // 225 or 315 degrees leaves key INVALID and sends nothing.
                    if (!(degrees > 315.0) && !(degrees < 45.0)) {
                        if (degrees > 45.0 && degrees < 135.0) {
                            key = LayoutKey.INPUT_REMOTE_DPAD_DOWN;
                            getHandler().obtainMessage(2, Anchor.BOTTOM).sendToTarget();
                        } else if (degrees > 135.0 && degrees < 225.0) {
                            key = LayoutKey.INPUT_REMOTE_DPAD_LEFT;
                            getHandler().obtainMessage(2, Anchor.LEFT).sendToTarget();
                        } else if (degrees > 225.0 && degrees < 315.0) {
                            key = LayoutKey.INPUT_REMOTE_DPAD_UP;
                            getHandler().obtainMessage(2, Anchor.TOP).sendToTarget();
                        }
                    } else {
                        key = LayoutKey.INPUT_REMOTE_DPAD_RIGHT;
                        getHandler().obtainMessage(2, Anchor.RIGHT).sendToTarget();
                    }
                    currentKey = key;
                    // The direction is sent at once and recorded, then startRepeat resends it
                    // while the finger stays down.
                    if (key != LayoutKey.INVALID) {
                        vibrate();
                        gamepadManager.sendLayoutKey(key);
                        gamepadManager.recordKey(key.code);
                        startRepeat(key);
                    }
                    return true;
                }
                // A drag updates the seek angle only when the DOWN landed on the media ring;
                // pendingSeekPosition keeps the position shown when the drag moved.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!touchConsumed) {
                        pendingSeekPosition = progress;
                        seeking = true;
                        seekDragging = true;
                        updateSeekFromTouch(width, height, x, y);
                        getHandler().obtainMessage(2, Anchor.SEEKBAR).sendToTarget();
                    }
                    return true;
                }
                // On release every repeat stops. A seek is committed only when the gesture began
                // on the ring, at least one MOVE arrived and a cast controller exists.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRepeat();
                    seekDragging = false;
                    if (cornerPressed) {
                        stopCommandRepeat();
                        commandReleased = true;
                        cornerPressed = false;
                    }
                    if (!touchConsumed && seeking && castController != null) {
                        seeking = false;
                        // Example: sweepAngle -90 with duration 200 gives 50; setProgress turns 50
                        // back into a -90 degree sweep and moves the marker, and SeekTask sends
                        // the formatted time.
                        float position = sweepAngle / -360.0F * duration;
                        progress = Math.round(position);
                        setProgress(progress);
                        new StringBuilder("Current seekPosition :: ").append(progress);
                        lastSeekPosition = progress;
                        seekTime = MediaCastController.formatTime(progress);
                        positionText = seekTime;
                        // SeekTask reads only the second parameter, which it returns as its
                        // result.
                        new SeekTask().execute(new String[]{null, "3"});
                        new StringBuilder("Current seekPosition :: ").append(seekTime);
                    }
                    // A press that began on the inner disc flips thumbnail and text; any other
                    // release redraws without a highlight.
                    if (innerRingTouched) {
                        getHandler().obtainMessage(1, Anchor.NONE).sendToTarget();
                    } else {
                        getHandler().obtainMessage(2, Anchor.NONE).sendToTarget();
                    }
                    // Resets per-gesture state so the next DOWN starts clean.
                    touchConsumed = false;
                    innerRingTouched = false;
                }
                return true;
            }

            // Waits 500 ms, then resends the key every 100 ms. The loop ends when stopRepeat
            // interrupts the thread: the sleep throws InterruptedException and run returns. Each
            // call stops the previous thread first, so at most one direction repeats.
            private void startRepeat(final LayoutKey key) {
                stopRepeat();
                repeatThread = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            Thread.sleep(500L);
                            while (!released) {
                                gamepadManager.sendLayoutKey(key);
                                Thread.sleep(100L);
                            }
                            return;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                });
                repeatThread.start();
            }
        };
        // Handed to ActionFactory and ActionProcessor. Actions use it to send keys, characters,
        // text and a flush to the box, and voice search actions report their lifecycle here so the
        // speech overlay can follow; callbacks that touch views post to the UI thread first.
        actionCallback = new ActionListener() {
            @Override
            public final void clearText() {
                gamepadManager.sendFlush();
            }

            @Override
            public final void mediaCastAction(int state) {
                // State 3 ends media casting: media fields are cleared, the current app is
                // forgotten if the box is no longer ready, flips stop and the base layout is
                // applied again.
                if (state == 3) {
                    try {
                        resetMediaState();
                        if (gamepadManager != null && !gamepadManager.isDeviceReady()) {
                            currentApp = null;
                        }
                        getHandler().removeCallbacks(flipRunnable);
                        applyLayout((MediaGroup) null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }

            @Override
            public final void sendActionCode(int keyCode) {
                gamepadManager.sendKey(keyCode);
            }

            @Override
            public final void sendChar(char character) {
                gamepadManager.sendCharKey(character);
            }

            @Override
            public final void onActionStarted(Action action) {
                // Shows the speech overlay in its waiting state with blank text.
                if (action instanceof VoiceSearchAction) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            speechOverlay.setVisibility(View.VISIBLE);
                            speechIcon.setVisibility(View.VISIBLE);
                            speechIcon.setImageResource(R.drawable.waiting);
                            speechInfoText.setText("");
                            speechPreviewText.setText("");
                        }
                    });
                }
            }

            @Override
            public final void onActionCompleted(Action action) {
                if (action instanceof VoiceSearchAction) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // The overlay is hidden first; button 6 is then re-enabled and given
                            // the voice icon after two sleeps totalling 600 ms on the UI thread.
                            speechOverlay.setVisibility(View.INVISIBLE);
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {}
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e) {}
                            remoteButton6.setEnabled(true);
                            remoteButton6.setImageResource(R.drawable.voice);
                            remoteButton6.setBackgroundResource(R.drawable.remote_button_shape);
                        }
                    });
                }
            }

            @Override
            public final void onActionError(Action action, final int error) {
                if (action instanceof VoiceSearchAction) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // Error 1 shows the Android version toast, error 2 a retry prompt
                            // whose overlay hides after 5 s, error 4 a missing-recognizer toast;
                            // other codes show nothing.
                            if (error == 1) {
                                Toast.makeText(getContext(), "Voice search is only available from Android 5.0 onwards",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (error == 2) {
                                speechIcon.setVisibility(View.VISIBLE);
                                speechIcon.setImageResource(R.drawable.voice);
                                speechInfoText.setText("Didn't catch that.Try speaking again.");
                                try {
                                    speechOverlay.postDelayed(new Runnable() {
                                        @Override
                                        public final void run() {
                                            speechOverlay.setVisibility(View.GONE);
                                        }
                                    }, 5000L);
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            if (error != 3 && error == 4) {
                                Toast.makeText(getContext(), "Speech Recognizer not present", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

            @Override
            public final void onReady(Action action) {
                if (action instanceof VoiceSearchAction) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            speechOverlay.setVisibility(View.VISIBLE);
                            speechIcon.setVisibility(View.VISIBLE);
                            speechIcon.setImageResource(R.drawable.voice);
                            speechInfoText.setText("Listening...");
                        }
                    });
                }
            }

            // Partial recognition text is previewed in the overlay; a null result leaves the
            // previous preview.
            @Override
            public final void onProgress(Action action, final Object result) {
                if (action instanceof VoiceSearchAction) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (result != null) {
                                speechPreviewText.setText(result.toString());
                            }
                        }
                    });
                }
            }

            @Override
            public final void sendText(String text) {
                gamepadManager.sendText(text);
            }
        };
        voiceThread = null;
        voiceActive = false;
        commandRepeatThread = null;
        commandReleased = false;
        repeatKeyCode = -1;
        repeatInterval = -1;
        // Runs once after dpadView's first layout. It records the dial size if none is known,
        // queues the first dial drawing, and only then builds the number pad and favorites
        // adapters, because their cells are sized from dpadWidth and dpadHeight; until this runs,
        // favoritesAdapter is null.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                try {
                    if (dpadWidth == 0 || dpadHeight == 0) {
                        dpadWidth = dpadView.getMeasuredWidth();
                        dpadHeight = dpadView.getMeasuredHeight();
                    }
                    new StringBuilder("FUnction :: onGlobalLayout() ").append(dpadHeight).append(" , ").append(dpadWidth);
                    getHandler().obtainMessage(2, Anchor.NONE).sendToTarget();
                    // Removed at once so later layout passes do not rebuild the adapters.
                    dpadView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    ButtonAdapter numberAdapter = new ButtonAdapter(getContext(), numberItems, dpadWidth, dpadHeight,
                            itemClickCallback);
                    numberRecycler.setAdapter(numberAdapter);
                    favoritesAdapter = new FavoritesAdapter(getContext(), favorites, dpadWidth, dpadHeight, itemClickCallback);
                    favoriteRecycler.setAdapter(favoritesAdapter);
                    // The menu adapter already exists from onCreateView, so only its container
                    // size changes and a refresh is requested.
                    menuAdapter.containerWidth = dpadWidth;
                    menuAdapter.containerHeight = dpadHeight;
                    menuAdapter.notifyDataSetChanged();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        };
        handler = null;
        textBounds = new Rect();
        // Receives connection, app and layout events. onCreate sets it on MainActivity and
        // onCreateView sets it on RemoteLoader.
        remoteEventListener = new ControllerListener() {
            // Refreshes the connection icon whenever the box connects.
            @Override
            public final void onConnected() {
                updateConnectionIcon();
                if (searchManager != null) {
                    SearchManager manager = searchManager;
                    SoftController manager1 = gamepadManager;
                    AppSettings preferences = appPreferences;
                    String deviceId = AppSettings.getInstance(getContext()).getSavedDevice().address;
                    String name = manager1.appContext.getSharedPreferences("device_white_list_pref", 0)
                            .getString(deviceId + "_NAME", null);
                    if (name != null && name.toLowerCase().contains("sh960s-at")) {
                        name.split(" ");
                    }
                }
            }

            @Override
            public final void onConnectionFailed() {
                updateConnectionIcon();
            }

            // While the fragment is added, a listed app keeps its layout and returns early, which
            // also skips hiding the disable overlay and removing the EPG entry. Otherwise the app
            // is forgotten, an active voice stream is torn down and the base layout returns. When
            // not added, only the overlay and the EPG entry are cleared.
            @Override
            public final void onDisconnected() {
                new StringBuilder("onDisconnected ").append(currentApp);
                if (isAdded()) {
                    updateConnectionIcon();
                    if (!TextUtils.isEmpty(currentApp) && AppConfig.isListedPackage(currentApp)) {
                        return;
                    }
                    currentApp = null;
                    if (VendorProperties.isVoiceStreamSupported() && getVoiceStream().isActive()) {
                        getVoiceStream().teardown();
                    }
                    applyLayout((MediaGroup) null);
                }
                hideDisableView();
                removeEpgMenu();
            }

            @Override
            public final void onHideKeyboard() {
                hideKeyboard();
            }

            // Entry point for app changes on the box: repeats are ignored, voice streaming starts
            // or stops by app, and then a secondary phone is blocked, the app's remote is
            // reloaded, or casting stops before the reload.
            @Override
            public final void onAppSelected(String packageName) {
                try {
                    new StringBuilder("onAppSelected :: PackageName : ").append(packageName).append(" isPrimary :: ")
                            .append(gamepadManager.isPrimaryDevice());
                    new StringBuilder("LocalAppName : ").append(gamepadManager.deviceClient.getDeviceId());
                    if (!TextUtils.isEmpty(currentApp) && currentApp.equals(packageName)) {
                        return;
                    }
                    currentApp = packageName;
                    if (VendorProperties.isVoiceStreamSupported()) {
                        // For the voice streaming app, when checkSelfPermission for RECORD_AUDIO
                        // returns 0, a fresh ConnectTask replaces any running one; otherwise
                        // nothing starts here.
                        if (AppConfig.streamVoiceApp.equals(currentApp)) {
                            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.RECORD_AUDIO") == 0) {
                                StreamManager manager = getVoiceStream();
                                if (manager.connectTask != null) {
                                    manager.connectTask.cancel(true);
                                    manager.connectTask = null;
                                }
                                manager.connecting = true;
                                manager.connectTask = manager.new ConnectTask((byte) 0);
                                manager.connectTask.execute(new Void[0]);
                            }
                        } else {
                            resetVoiceButton();
                            dismissAlert();
                            if (voiceStream != null) {
                                getVoiceStream().teardown();
                            }
                        }
                    }
                    new StringBuilder(" mGamepadManager.isAppActive() : ").append(gamepadManager.isAppActive());
                    new StringBuilder(" mGamepadManager.isPrimaryDevice() : ").append(gamepadManager.isPrimaryDevice());
                    new StringBuilder(" mDisableView : ").append(disableLayout);
                    // A non-empty app id with the app active: a phone that is not the primary
                    // device gets the disable overlay over the base layout.
                    if (!TextUtils.isEmpty(gamepadManager.deviceClient.getDeviceId()) && gamepadManager.isAppActive()) {
                        if (!gamepadManager.isPrimaryDevice()) {
                            showDisableView();
                            applyLayout((MediaGroup) null);
                            return;
                        }
                        // The primary phone reloads the app's remote when a cast controller
                        // exists; without one it shows the stop-casting message and, if the box is
                        // ready, sends key code 4. Either way the flip runnable is removed.
                        if (castController != null) {
                            RemoteLoader.load(getContext(), gamepadManager.deviceClient.getDeviceId());
                        } else {
                            Toast.makeText(getContext(), getString(R.string.stop_casting_msg), Toast.LENGTH_SHORT).show();
                            if (gamepadManager.isDeviceReady()) {
                                SoftController manager = gamepadManager;
                                try {
                                    manager.sendKey(4);
                                } catch (Exception e) {
                                    Log.e("GamepadManager", "", e);
                                }
                            }
                        }
                        getHandler().removeCallbacks(flipRunnable);
                        return;
                    }
                    hideDisableView();
                    // In any other case, active casting stops and its media state is cleared
                    // before the app's remote is requested.
                    if ((TextUtils.isEmpty(gamepadManager.deviceClient.getDeviceId()) || !gamepadManager.isAppActive())
                            && castController != null) {
                        castController.stopPlayback(true);
                        getHandler().removeCallbacks(flipRunnable);
                        resetMediaState();
                        castController = null;
                    }
                    RemoteLoader.load(getContext(), gamepadManager.deviceClient.getDeviceId());
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            // A secondary phone may not share while the remote app is active and gets the disable
            // overlay instead; otherwise the box receives a back key and the intent is handled as
            // a share.
            @Override
            public final void onMediaShare(Intent intent) {
                try {
                    if (!gamepadManager.isPrimaryDevice() && !TextUtils.isEmpty(gamepadManager.deviceClient.getDeviceId())
                            && gamepadManager.isAppActive()) {
                        showDisableView();
                        return;
                    }
                    gamepadManager.sendBackKey();
                    handleShareOnTv(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Stops playback only while casting; the base layout returns only when resetLayout is
            // true.
            @Override
            public final void onCastStopped(boolean resetLayout) {
                if (castController != null) {
                    castController.stopPlayback(true);
                    if (resetLayout) {
                        applyLayout((MediaGroup) null);
                    }
                }
            }

            @Override
            public final void onRemoveShareMenu() {
                removeShareMenu();
            }

            @Override
            public final void onVoiceQuery(String query) {
                try {
                    if (searchManager != null) {
                        SoftController manager = gamepadManager;
                        if (SoftController.isDeviceSupported()) {
                            if (TextUtils.isEmpty(query)) {
                                SearchManager search = searchManager;
                                return;
                            }
                            SearchManager search = searchManager;
                        }
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            @Override
            public final void onVoiceCancelled() {
                try {
                    if (searchManager != null) {
                        SearchManager search = searchManager;
                    }
                    return;
                } catch (Exception e) {
                    Log.e("OttFragment", "", e);
                    return;
                }
            }

            @Override
            public final void onSCStateChange() {
                new StringBuilder("Function :: onSCStateChange() : ").append(gamepadManager.isPrimaryDevice());
                if (searchManager == null) {
                    voiceSearchPending = false;
                    return;
                }
                if (voiceSearchPending && gamepadManager.isPrimaryDevice()) {
                    AnalyticsTracker.getInstance();
                    AnalyticsTracker.sendButtonInfoEvent(gamepadManager.deviceClient.getDeviceId(), "VOICE_SEARCH|click");
                    SearchManager search = searchManager;
                } else {
                    SearchManager search = searchManager;
                    SearchManager search1 = searchManager;
                }
                voiceSearchPending = false;
            }

            // Icons are merged first so renderButtons, reached through applyLayout, can resolve
            // the new layout's icon names.
            @Override
            public final void onLayoutLoaded(MediaGroup layout, HashMap<String, String> icons) {
                if (icons != null && !icons.isEmpty()) {
                    iconPaths.putAll(icons);
                }
                applyLayout(layout);
            }

            // Stops both repeat kinds and interrupts voiceThread, only while the fragment is
            // added.
            @Override
            public final void onStopRepeat() {
                if (isAdded()) {
                    OttFragment fragment = OttFragment.this;
                    fragment.stopRepeat();
                    fragment.stopCommandRepeat();
                    if (fragment.voiceThread != null) {
                        fragment.voiceThread.interrupt();
                        fragment.voiceThread = null;
                    }
                }
            }

            // Stops any running speech action; on supported devices it also clears voiceActive and
            // hides the overlay.
            @Override
            public final void onStopVoice() {
                if (isAdded()) {
                    OttFragment fragment = OttFragment.this;
                    if (fragment.speechAction != null) {
                        fragment.speechAction.stop();
                    }
                    if (SoftController.isDeviceSupported()) {
                        fragment.voiceActive = false;
                        if (fragment.speechOverlay != null) {
                            fragment.speechOverlay.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public final boolean isVoiceOverlayShowing() {
                OttFragment fragment = OttFragment.this;
                return fragment.speechOverlay != null && fragment.speechOverlay.getVisibility() == View.VISIBLE;
            }

            @Override
            public final void onAddMenuItem(Intent intent) {
                addMenuFromIntent(intent);
            }
        };
        // A touch outside the keyboard input hides the keyboard and is consumed.
        overlayTouchListener = new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                hideKeyboard();
                return true;
            }
        };
        // Receives this fragment and is handed to the controller in handleShareOnTv.
        castListener = new OttPlaybackListener(this);
        // Items with a launch type act locally and never use their intent. Activity items start
        // directly, except the screensaver, which first runs discovery and starts its activity
        // from screensaverListener.onServiceDefault. Any other item is sent as a broadcast. "Share on
        // TV" needs a connection and shows the Bluetooth popup without one.
        menuClickListener = new DeviceListener() {
            @Override
            public final void onDeviceSelected(MenuEntry item) {
                try {
                    vibrate();
                    // A launch kind other than 0 is handled locally: PRIMARY opens the keyboard,
                    // SECONDARY asks the controller for the default gamepad, any other kind does
                    // nothing.
                    if (item.launch.kind != 0) {
                        switch (item.launch.kind) {
                            case LaunchInfo.LaunchType.PRIMARY:
                                showKeyboard();
                                return;
                            case LaunchInfo.LaunchType.SECONDARY:
                                gamepadManager.launchGamepadDefault();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (item.launch.visible) {
                        // Matched against the localized string resource, so the entry's name must
                        // come from the same resource.
                        if (item.name.equals(getString(R.string.screensaver))) {
                            try {
                                pendingScreensaverItem = item;
                                ScreensaverManager.getInstance(getContext()).setListener(discoveryListener);
                                ScreensaverManager.getInstance(getContext()).setCallback(screensaverListener);
                                ScreensaverManager.getInstance(getContext()).start();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        screensaverProgress = new ProgressDialog(getActivity());
                                        screensaverProgress.setCancelable(true);
                                        screensaverProgress.setMessage(getString(R.string.progress_screensaver));
                                        screensaverProgress.show();
                                    }
                                });
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        // Other visible entries start their activity directly.
                        getActivity().startActivity(item.launch.intent);
                        return;
                    }
                    if (item.name.equals(getString(R.string.share_on_tv)) && !gamepadManager.isDeviceReady()) {
                        showBluetoothPopup();
                        return;
                    }
                    // Entries without the visible flag go out as a broadcast of their intent.
                    getContext().sendBroadcast(item.launch.intent);
                    return;
                } catch (Exception e) {
                    Log.e("OttFragment", "", e);
                    return;
                }
            }
        };
        // Shared by the number pad and favorites adapters and registered with FavouritesData: taps
        // arrive in onProgress, selection toggles in onSeek and reload requests in onPause.
        itemClickCallback = new PlaybackCallback() {
            @Override
            public final void onProgress(Object item, int position) {
                if (item instanceof ButtonItem) {
                    ButtonItem numberItem = (ButtonItem) item;
                    new StringBuilder().append(numberItem.selected);
                    vibrate();
                    // Digit cells send their label as a number key; the cell flagged selected (the
                    // touchpad cell from buildNumberItems) opens the touchpad; the remaining cell
                    // opens the keyboard.
                    if (numberItem.numbered) {
                        new StringBuilder("NUMBER : ").append(numberItem.label);
                        sendNumber(Integer.parseInt(numberItem.label));
                        return;
                    }
                    if (numberItem.selected) {
                        switchView(2);
                        return;
                    }
                    showKeyboard();
                    return;
                }
                if (item instanceof Shortcut) {
                    Shortcut channel = (Shortcut) item;
                    vibrate();
                    // The repeating flag marks a favorite selected for removal: a tap deletes it
                    // from the database and from the list at this position, then makes sure an add
                    // cell exists. If the database removal fails, nothing changes.
                    if (channel.repeating) {
                        if (FavouritesDao.getInstance(getContext()).removeFavourite(channel)) {
                            favorites.remove(position);
                            addDefaultFavorite();
                            favoritesAdapter.notifyDataSetChanged();
                            trackEvent(channel.settings.tag.concat("|REMOVE"));
                            return;
                        }
                    } else {
                        // When any selection is active, a tap on the add cell only clears it. A
                        // current channel not yet saved is resolved by FavouritesLoader, and the
                        // answer arrives through favoriteAddCallback, set as the store's listener
                        // just before. A channel that is already saved, or no current channel at
                        // all, opens the browser instead when canBrowseFavorites allows.
                        if (channel.pressed) {
                            if (clearUserSelection()) {
                                return;
                            }
                            trackEvent("FAVORITE|click|ADD");
                            FavouritesData.getInstance(getContext()).version = getStbVendor();
                            ChannelInfo current = gamepadManager.currentChannel;
                            if (current != null) {
                                Shortcut favorite = new Shortcut(-1, current.getName(), "",
                                        current.getNumber(), current.serviceId, "", current.getLogo(), false, -1, null,
                                        gamepadManager.getStbVendorId());
                                // contains relies on Shortcut.equals; the new entry has id
                                // -1 and several empty fields.
                                if (!favorites.contains(favorite)) {
                                    FavouritesLoader.getInstance(getContext()).listener = favoriteAddCallback;
                                    FavouritesLoader.getInstance(getContext()).load(true, favorite, false);
                                    return;
                                }
                                if (canBrowseFavorites()) {
                                    FavouritesData.getInstance(getActivity()).setListener(itemClickCallback);
                                }
                                return;
                            }
                            if (canBrowseFavorites()) {
                                FavouritesData.getInstance(getActivity()).setListener(itemClickCallback);
                            }
                            return;
                        }
                        // A plain tap first clears any selection; only when nothing was selected
                        // does it launch.
                        if (!clearUserSelection()) {
                            // (level & 2) > 1 holds exactly when the bit with value 2 is set; for
                            // restricted vendors that ignores the tap.
                            if (AppConfig.isRestrictedVendor(gamepadManager.getStbVendorId())
                                    && (gamepadManager.getBatteryLevel() & 2) > 1) {
                                return;
                            }
                            trackEvent(channel.settings.tag);
                            gamepadManager.requestPairing();
                            // Order -1 runs the stored command; order 0 sends a back key before
                            // launching; any other order launches directly. An empty package name
                            // falls back to the type as a string.
                            if (channel.order != -1) {
                                if (channel.order == 0) {
                                    gamepadManager.sendBackKey();
                                }
                                gamepadManager.launchApplication(TextUtils.isEmpty(channel.packageName)
                                        ? Integer.toString(channel.type) : channel.packageName,
                                        channel.extra, channel.order);
                                return;
                            }
                            executeCommand(channel.settings);
                        }
                    }
                }
            }

            // Analytics go out only when the box is ready.
            private void trackEvent(String event) {
                if (gamepadManager.isDeviceReady()) {
                    AnalyticsTracker.getInstance();
                    AnalyticsTracker.sendButtonInfoEvent(gamepadManager.deviceClient.getDeviceId(), event);
                }
            }

            @Override
            public final void onSeek(int position) {
                vibrate();
                // Toggles the removal selection of one favorite and refreshes only that cell.
                if (favorites.get(position).repeating) {
                    favorites.get(position).repeating = false;
                } else {
                    favorites.get(position).repeating = true;
                }
                favoritesAdapter.notifyItemChanged(position);
            }

            @Override
            public final void onPause() {
                // Rebuilds the list from the database on the UI thread; each stored favorite has
                // its flags reset and gets a fresh command from CommandBuilder.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            if (!favorites.isEmpty()) {
                                favorites.clear();
                            }
                            Shortcut[] channels = FavouritesDao.getInstance(getContext()).getFavourites2();
                            if (channels != null) {
                                for (int index = 0; index < channels.length; index++) {
                                    Shortcut channel = channels[index];
                                    channel.pressed = false;
                                    channel.hidden = false;
                                    CommandBuilder.getInstance();
                                    channel.settings = CommandBuilder.buildFavoriteCommand(channel.value, String.valueOf(channel.type));
                                    favorites.add(channel);
                                }
                            }
                            // Keeps the grid at twelve cells: with 13 entries the last is dropped,
                            // with fewer than 12 an add cell is appended, with exactly 12 nothing
                            // is added. Example: 7 stored favorites give 8 cells.
                            if (favorites.size() - 1 == 12) {
                                favorites.remove(favorites.size() - 1);
                            } else if (favorites.size() < 12 || favorites.isEmpty()) {
                                addDefaultFavorite();
                            }
                            favoritesAdapter.notifyDataSetChanged();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                });
            }

            @Override
            public final void onPlay() {}

            @Override
            public final void onStop() {}
        };
        voiceProgressDialog = null;
        // Voice streaming status. Each event restores the voice button on the UI thread; status
        // and unreachable events also show an alert, and progress events show a cancelable dialog.
        voiceStreamListener = new ControlCallback() {
            @Override
            public final void onStreamStopped() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        resetVoiceButton();
                    }
                });
            }

            @Override
            public final void onStatusUpdate(String title, String message) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        resetVoiceButton();
                    }
                });
                showAlert(title, message, true);
            }

            @Override
            public final void onUnreachable(final String title, final String message) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        resetVoiceButton();
                        showAlert(title, message, true);
                    }
                });
            }

            @Override
            public final void onConnected() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        resetVoiceButton();
                    }
                });
            }

            @Override
            public final void onStartFailed() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        resetVoiceButton();
                    }
                });
            }

            @Override
            public final void onProgress(final String message) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // A new dialog per progress event; only the latest is kept in the field,
                        // so onProgressDone dismisses that one. Cancelling it restores the voice
                        // button.
                        voiceProgressDialog = new ProgressDialog(getActivity());
                        voiceProgressDialog.setMessage(message);
                        voiceProgressDialog.setCancelable(true);
                        voiceProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                resetVoiceButton();
                            }
                        });
                        voiceProgressDialog.show();
                    }
                });
            }

            @Override
            public final void onProgressDone() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (voiceProgressDialog != null && voiceProgressDialog.isShowing()) {
                            voiceProgressDialog.dismiss();
                        }
                    }
                });
            }
        };
        // Any press on the background clears favorite selections.
        containerTouchListener = new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    clearUserSelection();
                }
                return true;
            }
        };
        // Screensaver discovery callbacks. UI work runs on the UI thread and acts only while the
        // progress dialog is still showing, so a wait the user cancelled shows nothing more.
        discoveryListener = new ServiceCallback() {
            @Override
            public final void onSuccess() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // The box's vendor id is copied into ScreensaverManager before the
                        // instruction dialog appears.
                        ScreensaverManager.getInstance(getContext()).vendorId = String.valueOf(gamepadManager.getStbVendorId());
                        if (screensaverProgress != null && screensaverProgress.isShowing()) {
                            screensaverProgress.dismiss();
                            screensaverDialog = new InstructionDialog(getContext());
                            screensaverDialog.dismissListener = null;
                            screensaverDialog.setCancelable(false);
                            screensaverDialog.show();
                        }
                        AnalyticsTracker.getInstance();
                        AnalyticsTracker.sendFailureEvent("REMOTE|NSD_SEARCH_TIMEOUT");
                    }
                });
            }

            @Override
            public final void onError(Throwable throwable, final int errorCode) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (screensaverProgress != null && screensaverProgress.isShowing()) {
                            screensaverProgress.dismiss();
                            // Checked in order: no network gives the network text; codes 19, 5 and
                            // 6 share the IP error text; any other code asks to retry.
                            if (!isNetworkAvailable()) {
                                showAlert("Network Error", getString(R.string.err_network), false);
                                return;
                            }
                            int code = errorCode;
                            if (code == 19) {
                                showAlert("Network Error", getString(R.string.remote_err_ip), false);
                                return;
                            }
                            switch (code) {
                                case 5:
                                    showAlert("Network Error", getString(R.string.remote_err_ip), false);
                                    return;
                                case 6:
                                    showAlert("Network Error", getString(R.string.remote_err_ip), false);
                                    return;
                                default:
                                    Toast.makeText(getContext(), getString(R.string.remote_err_retry), Toast.LENGTH_SHORT)
                                            .show();
                                    break;
                            }
                        }
                    }
                });
            }

            @Override
            public final void onStarted() {}

            @Override
            public final void onConnected() {}
        };
        // Screensaver service callbacks: a found service connects its data channel, a default
        // service starts the pending menu item's activity, and the not-default, error and
        // no-disk-space outcomes just close the progress dialog.
        screensaverListener = new ScreensaverListener() {
            @Override
            public final void onServiceFound() {
                ScreensaverManager.getInstance(getActivity());
                ScreensaverManager.connectDataChannel();
            }

            @Override
            public final void onServiceNotDefault() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (screensaverProgress != null && screensaverProgress.isShowing()) {
                            screensaverProgress.dismiss();
                        }
                    }
                });
            }

            @Override
            public final void onServiceDefault() {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (screensaverProgress != null && screensaverProgress.isShowing()) {
                                screensaverProgress.dismiss();
                                if (pendingScreensaverItem != null) {
                                    getActivity().startActivity(pendingScreensaverItem.launch.intent);
                                }
                            }
                        }
                    });
                    return;
                } catch (Exception e) {
                    Log.e("OttFragment", "", e);
                    return;
                }
            }

            @Override
            public final void onError(Throwable throwable) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (screensaverProgress != null && screensaverProgress.isShowing()) {
                            screensaverProgress.dismiss();
                        }
                    }
                });
            }

            @Override
            public final void onNoDiskSpace() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (screensaverProgress != null && screensaverProgress.isShowing()) {
                            screensaverProgress.dismiss();
                        }
                    }
                });
            }

            @Override
            public final void onSessionOngoing(int code) {}

            @Override
            public final void onFileSent(int sentCount) {}

            @Override
            public final void onNetworkError() {}

            @Override
            public final void onTransferStarted() {}
        };
        // Answer to FavouritesLoader: a resolved channel opens the confirmation dialog; the other
        // outcomes reload the favorites grid.
        favoriteAddCallback = new ItemsCallback() {
            @Override
            public final void setEntries(List<ButtonGroup> categories) {
                reloadFavoritesOnUiThread();
            }

            @Override
            public final void setPlaylist(final Shortcut channel) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            showFavoriteDialog(channel);
                        }
                    });
                    return;
                } catch (Exception e) {
                    Log.e("OttFragment", "", e);
                    return;
                }
            }

            @Override
            public final void stop() {
                reloadFavoritesOnUiThread();
            }

            @Override
            public final void start() {
                reloadFavoritesOnUiThread();
            }
        };
        // Answer from FavoriteDialog: a confirmed channel is stored, and a positive row id reloads
        // the grid; the dialog closes in both outcomes. refresh closes it and opens the browser
        // when canBrowseFavorites allows.
        favoriteDialogListener = new SourceListener() {
            @Override
            public final void setPlaylist(final Shortcut channel) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (channel != null) {
                            if (FavouritesDao.getInstance(getContext()).addFavourite(channel) > 0L) {
                                // loadUserFavorites appends, so the list is cleared first.
                                if (!favorites.isEmpty()) {
                                    favorites.clear();
                                }
                                loadUserFavorites();
                                favoritesAdapter.notifyDataSetChanged();
                                Toast.makeText(getContext(), getString(R.string.msg_fav_added, channel.title),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.msg_fav_err_added, channel.title),
                                        Toast.LENGTH_SHORT).show();
                            }
                            if (favoriteDialog != null) {
                                favoriteDialog.dismiss();
                            }
                        }
                    }
                });
            }

            @Override
            public final void refresh() {
                if (favoriteDialog != null) {
                    favoriteDialog.dismiss();
                }
                if (canBrowseFavorites()) {
                    FavouritesData.getInstance(getContext()).setListener(itemClickCallback);
                }
            }
        };
    }

    public static OttFragment newInstance() {
        return new OttFragment();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ((MainActivity) getActivity()).controllerListener = remoteEventListener;
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Must be set before onCreateView, which reads its extraData and deviceClient.
        gamepadManager = SoftController.getInstance(getContext());
        densityFolder = SoftController.getDensityBucket(getContext());
        appPreferences = AppSettings.getInstance(getContext());
        try {
            // Reads vendorId from the application's manifest meta-data; NameNotFoundException is
            // only logged.
            vendorId = getContext().getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData.get("vendorId")
                    .toString().trim();
            return;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // The icon map is built right after inflation and must be complete before the first
        // applyLayout further down.
        this.rootView = inflater.inflate(R.layout.fragment_ott, group, false);
        currentLayout = new MediaGroup();
        // May still be null here; refreshBaseLayout re-reads it when applyLayout runs.
        baseLayout = (MediaGroup) gamepadManager.extraData;
        // From now on RemoteLoader results arrive in remoteEventListener.onLayoutLoaded.
        RemoteLoader.setListener(remoteEventListener);
        try {
            AssetManager assets = getContext().getAssets();
            String iconDir = "icons/" + densityFolder;
            // Default icons for this density are registered first.
            for (String name : assets.list(iconDir)) {
                iconPaths.put(name, iconDir + File.separator + name);
            }
            String layoutIconDir;
            String[] layoutIcons;
            // A downloaded files/Remote folder takes precedence; if it lacks the density
            // sub-folder, or is absent, the bundled app_layouts icons are listed instead.
            if (new File(getContext().getFilesDir().getAbsolutePath() + File.separator + "Remote").exists()) {
                layoutIconDir = getContext().getFilesDir().getAbsolutePath() + File.separator + "Remote" + File.separator
                        + densityFolder;
                File file = new File(layoutIconDir);
                if (file.exists()) {
                    layoutIcons = file.list();
                } else {
                    // currentLayout was just created, so appName is whatever MediaGroup starts
                    // with. An empty name selects "default".
                    String appName = currentLayout.iconUrl;
                    layoutIconDir = new StringBuilder("app_layouts/").append(TextUtils.isEmpty(appName) ? "default" : appName)
                            .append("/icons/").append(densityFolder).toString();
                    layoutIcons = assets.list(layoutIconDir);
                }
            } else {
                String appName = currentLayout.iconUrl;
                layoutIconDir = new StringBuilder("app_layouts/").append(TextUtils.isEmpty(appName) ? "default" : appName)
                        .append("/icons/").append(densityFolder).toString();
                layoutIcons = assets.list(layoutIconDir);
            }
            int length = layoutIcons.length;
            for (int index = 0; index < length; index++) {
                String name = layoutIcons[index];
                // Added after the defaults, so a layout icon with the same file name replaces the
                // default path.
                iconPaths.put(name, layoutIconDir + File.separator + name);
            }
            new StringBuilder("Before : ").append(currentLayout.items.containsKey(currentLayout.id)).append(" : ")
                    .append(currentLayout.id);
            // The sos button's command code must be an integer; it becomes
            // gamepadManager.id and its icon becomes sosIcon. Any failure in this block is
            // logged and the view setup continues.
            if (currentLayout.items.containsKey(currentLayout.id)) {
                Favorite button = currentLayout.items.get(currentLayout.id);
                new StringBuilder("Load SOS Button : ").append(button.artist);
                gamepadManager.sosKey = Integer.parseInt(button.info.name);
                gamepadManager.screenshot = loadBitmap(iconPaths.get(button.artist));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        View rootView = this.rootView;
        try {
            parentContainer = (RelativeLayout) rootView.findViewById(R.id.parentContainer);
            // Cell lists are filled now; the number pad and favorites adapters are attached in
            // layoutListener once the dial size is known.
            buildNumberItems();
            loadUserFavorites();
            SpacingDecoration decoration = new SpacingDecoration();
            numberRecycler = (RecyclerView) rootView.findViewById(R.id.numberView);
            // All three panels are 3-column grids with the same spacing decoration.
            numberRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
            numberRecycler.addItemDecoration(decoration);
            favoriteRecycler = (RecyclerView) rootView.findViewById(R.id.favoriteView);
            favoriteRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
            favoriteRecycler.addItemDecoration(new SpacingDecoration());
            menuRecycler = (RecyclerView) rootView.findViewById(R.id.menu_recycler);
            menuRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
            menuRecycler.addItemDecoration(new SpacingDecoration());
            menuAdapter = new SideBarMenuAdapter(getContext(), menuItems, menuClickListener);
            menuRecycler.setAdapter(menuAdapter);
            disableLayout = (RelativeLayout) rootView.findViewById(R.id.remote_disable_layout);
            new StringBuilder("Function :: inside init() viewGroup ").append(rootView);
            epgButton = (ImageButton) rootView.findViewById(R.id.btnEpgRemote);
            epgButton.setOnClickListener(this);
            dpadView = rootView.findViewById(R.id.remote_touchpad);
            touchpadLayout = rootView.findViewById(R.id.touchpadLayout);
            speechOverlay = (ViewGroup) rootView.findViewById(R.id.speechOverlay);
            speechInfoText = (TextView) speechOverlay.findViewById(R.id.speechInfoText);
            speechPreviewText = (TextView) speechOverlay.findViewById(R.id.speechPreviewText);
            speechIcon = (ImageView) speechOverlay.findViewById(R.id.speechOverlayIcon);
            keyboardInput = (MyEditText) rootView.findViewById(R.id.keyboard_edittext);
            connectIcon = (ImageView) rootView.findViewById(R.id.remote_connect);
            powerButton = (CircularPowerButton) rootView.findViewById(R.id.poweroff_remote_button);
            searchButton = (CircularButton) rootView.findViewById(R.id.remote_button_search);
            // Tags "01" to "16" are the keys into currentLayout.items. renderButtons and the
            // touch listeners look buttons up by these tags.
            remoteButton1 = (ImageButton) rootView.findViewById(R.id.remote_button_1);
            remoteButton1.setTag("01");
            remoteButton2 = (ImageButton) rootView.findViewById(R.id.remote_button_2);
            remoteButton2.setTag("02");
            remoteButton3 = (ImageButton) rootView.findViewById(R.id.remote_button_3);
            remoteButton3.setTag("03");
            remoteButton4 = (ImageButton) rootView.findViewById(R.id.remote_button_4);
            remoteButton4.setTag("04");
            remoteButton5 = (ImageButton) rootView.findViewById(R.id.remote_button_5);
            remoteButton5.setTag("05");
            remoteButton6 = (ImageButton) rootView.findViewById(R.id.remote_button_6);
            remoteButton6.setTag("06");
            remoteButton7 = (ImageButton) rootView.findViewById(R.id.remote_button_7);
            remoteButton7.setTag("07");
            remoteButton8 = (ImageButton) rootView.findViewById(R.id.remote_button_8);
            remoteButton8.setTag("08");
            remoteButton9 = (ImageButton) rootView.findViewById(R.id.remote_button_9);
            remoteButton9.setTag("09");
            remoteButton10 = (ImageButton) rootView.findViewById(R.id.remote_button_10);
            remoteButton10.setTag("10");
            remoteButton11 = (ImageButton) rootView.findViewById(R.id.remote_button_11);
            remoteButton11.setTag("11");
            remoteButton12 = (ImageButton) rootView.findViewById(R.id.remote_button_12);
            remoteButton12.setTag("12");
            remoteButton13 = (ImageButton) rootView.findViewById(R.id.remote_button_13);
            remoteButton13.setTag("13");
            remoteButton14 = (ImageButton) rootView.findViewById(R.id.remote_button_14);
            remoteButton14.setTag("14");
            remoteButton15 = (ImageButton) rootView.findViewById(R.id.remote_button_15);
            remoteButton15.setTag("15");
            remoteButton16 = (ImageButton) rootView.findViewById(R.id.remote_button_16);
            remoteButton16.setTag("16");
            overlayView = rootView.findViewById(R.id.overlay_view);
            // Starts on the d-pad panel.
            showDpad();
        } catch (Exception e) {
            Log.e("OttFragment", "Exception :: " + e.getMessage());
        }
        FragmentActivity activity = getActivity();
        // One SearchManager is shared through its static instance, created with the first host
        // activity.
        if (SearchManager.instance == null) {
            SearchManager.instance = new SearchManager(activity);
        }
        searchManager = SearchManager.instance;
        dpadView.setOnTouchListener(dpadTouchListener);
        // layoutListener draws the dial and builds the size-dependent adapters after the first
        // layout pass.
        dpadView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        TouchpadListener touchpadListener = new TouchpadListener(getActivity());
        touchpadLayout.setOnTouchListener(touchpadListener);
        speechOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        keyboardInput.setOnImeDismissListener(imeDismissListener);
        keyboardInput.setOnKeyGeneratedListener(keyListener);
        // Tapping the connection icon opens device discovery.
        connectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(getActivity(), DeviceDiscoveryActivity.class);
                intent.putExtra("INTENT_ACTION_PAIRING_REQUIRED", false);
                startActivity(intent);
            }
        });
        searchButton.setOnTouchListener(buttonTouchListener);
        powerButton.setOnTouchListener(buttonTouchListener);
        remoteButton1.setOnTouchListener(buttonTouchListener);
        remoteButton2.setOnTouchListener(buttonTouchListener);
        remoteButton3.setOnTouchListener(buttonTouchListener);
        remoteButton4.setOnTouchListener(buttonTouchListener);
        remoteButton5.setOnTouchListener(buttonTouchListener);
        remoteButton6.setOnTouchListener(buttonTouchListener);
        remoteButton7.setOnTouchListener(buttonTouchListener);
        remoteButton8.setOnTouchListener(buttonTouchListener);
        remoteButton9.setOnTouchListener(buttonTouchListener);
        remoteButton10.setOnTouchListener(buttonTouchListener);
        remoteButton11.setOnTouchListener(buttonTouchListener);
        // Buttons 12 to 15 are panel tabs; every other button runs commands through onButtonTouch.
        remoteButton12.setOnTouchListener(tabTouchListener);
        remoteButton13.setOnTouchListener(tabTouchListener);
        remoteButton14.setOnTouchListener(tabTouchListener);
        remoteButton15.setOnTouchListener(tabTouchListener);
        remoteButton16.setOnTouchListener(buttonTouchListener);
        overlayView.setOnTouchListener(overlayTouchListener);
        parentContainer.setOnTouchListener(containerTouchListener);
        firstCreate = true;
        // With an app id known, its remote is requested and arrives through onLayoutLoaded;
        // otherwise only the base layout is applied.
        if (gamepadManager != null && !TextUtils.isEmpty(gamepadManager.deviceClient.getDeviceId())) {
            RemoteLoader.load(getContext(), gamepadManager.deviceClient.getDeviceId());
        } else {
            applyLayout((MediaGroup) null);
        }
        // Fixed menu entries: the gamepad switch is handled locally (kind SECONDARY), while
        // settings and support start activities (kind 0, visible).
        LaunchInfo gamepadInfo = new LaunchInfo();
        gamepadInfo.kind = LaunchInfo.LaunchType.SECONDARY;
        addMenuItem(((BitmapDrawable) getResources().getDrawable(R.drawable.gamepad)).getBitmap(),
                getString(R.string.switch_to_gamepad), gamepadInfo);
        LaunchInfo settingsInfo = new LaunchInfo();
        settingsInfo.kind = 0;
        settingsInfo.intent = new Intent(getContext(), SettingsActivity.class);
        settingsInfo.visible = true;
        addMenuItem(((BitmapDrawable) getResources().getDrawable(R.drawable.settings_icon)).getBitmap(),
                getString(R.string.settings), settingsInfo);
        LaunchInfo supportInfo = new LaunchInfo();
        supportInfo.kind = 0;
        supportInfo.intent = new Intent(getContext(), SupportsActivity.class);
        supportInfo.visible = true;
        addMenuItem(((BitmapDrawable) getResources().getDrawable(R.drawable.support_icon)).getBitmap(),
                getString(R.string.support), supportInfo);
        menuAdapter.notifyDataSetChanged();
        return this.rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // FavouritesData gets the same vendor id that canBrowseFavorites uses in its file path.
        FavouritesData.getInstance(getContext()).version = getStbVendor();
    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            new StringBuilder("Screen Orientation : ").append(getResources().getConfiguration().orientation);
            // gamepadManager is normally set in onCreate; this covers a null value.
            if (gamepadManager == null) {
                gamepadManager = SoftController.getInstance(getContext());
            }
            updateConnectionIcon();
            new StringBuilder("Current AppName :: ").append(gamepadManager.deviceClient.getDeviceId()).append(" pApp :: ")
                    .append(gamepadManager.isAppActive());
            // Skipped on the first resume after onCreateView. On later resumes a listed app keeps
            // everything while the box is not ready; otherwise a non-listed app id reloads its
            // remote and an empty id applies the base layout.
            if (!firstCreate) {
                if (!gamepadManager.isDeviceReady() && !TextUtils.isEmpty(currentApp) && AppConfig.isListedPackage(currentApp)) {
                    return;
                }
                if (!AppConfig.isListedPackage(gamepadManager.deviceClient.getDeviceId())) {
                    if (TextUtils.isEmpty(gamepadManager.deviceClient.getDeviceId())) {
                        applyLayout((MediaGroup) null);
                    } else {
                        RemoteLoader.load(getContext(), gamepadManager.deviceClient.getDeviceId());
                    }
                }
            }
            firstCreate = false;
            // An app id with the app inactive hides the disable overlay. Otherwise, for a listed
            // current app, its layout is reloaded if the shown one belongs to another app, else
            // the thumbnail flip restarts.
            if (!TextUtils.isEmpty(gamepadManager.deviceClient.getDeviceId()) && !gamepadManager.isAppActive()) {
                hideDisableView();
            } else {
                new StringBuilder("Inside Else : ").append(currentApp);
                if (!TextUtils.isEmpty(currentApp) && AppConfig.isListedPackage(currentApp)) {
                    new StringBuilder("Local app Value : ").append(currentApp).append(" object appName : ")
                            .append(currentLayout.iconUrl);
                    if (!currentApp.equals(currentLayout.iconUrl)) {
                        RemoteLoader.load(getContext(), currentApp);
                    } else {
                        startFlipRunnable();
                    }
                    layoutApplied = false;
                    showDpad();
                }
            }
            // Any leftover alert is closed on resume.
            dismissAlert();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Corner buttons are cleared before merging, so those of a previous app layout do not survive
     * when the new one has none.
     */
    private void clearCornerButtons() {
        if (this.currentLayout != null) {
            MediaGroup currentLayout = this.currentLayout;
            if (currentLayout.secondaryItems != null && !currentLayout.secondaryItems.isEmpty()) {
                currentLayout.secondaryItems.clear();
            }
        }
    }

    /**
     * Overlays one layout onto currentLayout. iconUrl and type are copied even when empty, so the
     * last merged layout decides between plain d-pad (empty type) and media dial. A non-empty id
     * also replaces the sos key; a missing item for that id throws into applyLayout's catch, which
     * abandons the whole apply.
     */
    private void mergeLayout(MediaGroup layout) {
        currentLayout.iconUrl = layout.iconUrl;
        currentLayout.type = layout.type;
        if (!TextUtils.isEmpty(layout.id)) {
            currentLayout.id = layout.id;
            gamepadManager.sosKey = Integer.parseInt(layout.items.get(layout.id).info.name);
        }
        if (layout.secondaryItems != null && !layout.secondaryItems.isEmpty()) {
            for (String key : layout.secondaryItems.keySet()) {
                currentLayout.addSecondaryItem(key, layout.secondaryItems.get(key));
            }
        }
        if (layout.items != null) {
            for (String key : layout.items.keySet()) {
                currentLayout.addItem(key, layout.items.get(key));
            }
        }
        if (layout.extraItems != null) {
            for (String key : layout.extraItems.keySet()) {
                currentLayout.addExtraItem(key, layout.extraItems.get(key));
            }
        }
    }

    /**
     * Strict comparison, so a point exactly on the circle counts as outside. Example: centre (200,
     * 200), radius 190 and touch (390, 200) give distance 190 and false.
     */
    private static boolean isClickInCircle(double centerX, double centerY, float touchX, float touchY, double radius) {
        try {
            new StringBuilder("isClickInCircle touchX :: ").append(touchX).append("  TouchY :: ").append(touchY);
            new StringBuilder("isClickInCircle CX :: ").append(centerX).append("  CY :: ").append(centerY);
            double dx = touchX - centerX;
            double dy = touchY - centerY;
            return Math.abs(Math.sqrt(Math.pow(dx, 2.0) + Math.pow(dy, 2.0))) < radius;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Interrupts the direction repeat and waits up to 50 ms for it to end before forgetting it.
     */
    final void stopRepeat() {
        if (repeatThread != null) {
            try {
                repeatThread.interrupt();
                repeatThread.join(50L);
                repeatThread = null;
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Vibration needs both the remote vibration setting and a ready box.
     */
    protected final void vibrate() {
        if (AppSettings.vibrateOnRemote && gamepadManager.isDeviceReady()) {
            vibrator.vibrate(vibratePattern, -1);
        }
    }

    /**
     * Handles search, power and every layout button wired to buttonTouchListener. Any button other
     * than search and power is looked up by its tag in currentLayout.items. A tag with no button
     * throws, the exception is caught, and the event is still consumed. Always returns true so the
     * view keeps receiving the rest of the gesture.
     */
    public final boolean onButtonTouch(View view, MotionEvent event) {
        try {
            // A search press starts a search only when the box is ready, but the button's pressed
            // look changes either way.
            if (view == searchButton) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vibrate();
                    if (gamepadManager.isDeviceReady()) {
                        searchManager.startSearch();
                    }
                    searchButton.setPressed(true);
                    searchButton.invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    searchButton.setPressed(false);
                    searchButton.invalidate();
                }
            } else if (view == powerButton) {
                // Power is sent once per DOWN; held command repeats are stopped before and after.
                stopCommandRepeat();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vibrate();
                    gamepadManager.sendLayoutKey(LayoutKey.INPUT_REMOTE_POWER);
                    if (gamepadManager.isDeviceReady()) {
                        AnalyticsTracker.getInstance();
                        AnalyticsTracker.sendButtonInfoEvent(gamepadManager.deviceClient.getDeviceId(), "remote|power|click|026");
                    }
                    powerButton.setPressed(true);
                    powerButton.invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    powerButton.setPressed(false);
                    powerButton.invalidate();
                }
                stopCommandRepeat();
            } else {
                ImageButton button = (ImageButton) view;
                String tag = (String) view.getTag();
                Favorite remoteButton = currentLayout.items.get(tag);
                String actionType = remoteButton.info.commandSet.name;
                // Stream-voice buttons act on release. The pressed look appears on DOWN only when
                // no stream is active, and the normal look returns on UP only when one is.
                if (!TextUtils.isEmpty(actionType) && actionType.equals(SourceType.STREAM_VOICE.value)) {
                    voiceButton = button;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        String pressedPath = iconPaths.get(remoteButton.artist + "_pressed.png");
                        if (!StreamManager.init(getContext()).isActive()) {
                            if (!TextUtils.isEmpty(pressedPath)) {
                                loadIcon(button, pressedPath, remoteButton, null);
                            }
                            button.setBackgroundResource(R.drawable.remote_button_pressed_shape);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (StreamManager.init(getContext()).isActive()) {
                            loadIcon(button, iconPaths.get(remoteButton.artist + ".png"), remoteButton, null);
                            button.setBackgroundResource(R.drawable.remote_button_shape);
                        }
                        executeCommand(remoteButton.info);
                    }
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Buttons without the visible flag still work; they only add a notice.
                        if (!remoteButton.info.visible) {
                            Toast.makeText(getContext(), "Coming soon...", Toast.LENGTH_LONG).show();
                        }
                        String pressedPath = iconPaths.get(remoteButton.artist + "_pressed.png");
                        if (!TextUtils.isEmpty(pressedPath)) {
                            loadIcon(button, pressedPath, remoteButton, null);
                        }
                        button.setBackgroundResource(R.drawable.remote_button_pressed_shape);
                        pressStartTime = System.currentTimeMillis();
                        // Locked buttons repeat their command while held, so a quick release of
                        // one sends nothing more.
                        if (remoteButton.info.locked) {
                            // As for corner buttons: the repeat loop ends as soon as this is true.
                            commandReleased = false;
                            startCommandRepeat(remoteButton.info);
                        }
                        vibrate();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Example: DOWN at t and UP at t + 150 ms sends the main command unless it
                        // is locked; UP at t + 250 ms sends only the long-press command, if one
                        // exists.
                        if (System.currentTimeMillis() - pressStartTime < 200L) {
                            Settings2 command = remoteButton.info;
                            if (command != null && !command.locked) {
                                sendCommand(command);
                            }
                        } else {
                            Settings2 longPress = remoteButton.extraInfo;
                            if (longPress != null) {
                                sendCommand(longPress);
                            }
                        }
                        commandReleased = true;
                        stopCommandRepeat();
                        loadIcon(button, iconPaths.get(remoteButton.artist + ".png"), remoteButton, null);
                        button.setBackgroundResource(R.drawable.remote_button_shape);
                    }
                    // Extra padding on API 17 and below.
                    if (Build.VERSION.SDK_INT <= 17) {
                        button.setPadding(5, 5, 5, 5);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Analytics use the app id, or "default" without one, and go out only when the box is ready;
     * the command then runs through executeCommand.
     */
    private void sendCommand(Settings2 command) {
        String appName = "default";
        if (!TextUtils.isEmpty(gamepadManager.deviceClient.getDeviceId())) {
            appName = gamepadManager.deviceClient.getDeviceId();
        }
        if (gamepadManager.isDeviceReady()) {
            AnalyticsTracker.getInstance();
            AnalyticsTracker.sendButtonInfoEvent(appName, command.tag);
        }
        executeCommand(command);
    }

    /**
     * Everything runs on the UI thread. Command names "-1" and "0" are handled before any action
     * is built: "-1" does nothing and "0" only shows a voice-search notice. Otherwise the command
     * set's type picks an action from ActionFactory.
     */
    private void executeCommand(final Settings2 command) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (!TextUtils.isEmpty(command.name) && command.name.equals("-1")) {
                        return;
                    }
                    if (!TextUtils.isEmpty(command.name) && command.name.equals("0")) {
                        if (!isVoiceSearchSupported()) {
                            Toast.makeText(getContext(), "Voice search is only available from Android 5.0 onwards",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(getContext(), "Voice search is not applicable for this app.", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    CommandSet actionInfo = command.commandSet;
                    SourceType actionType = SourceType.fromValue(actionInfo.name);
                    Action action = ActionFactory.create(getContext(), actionType, actionInfo, actionCallback);
                    if (action instanceof VoiceSearchAction) {
                        if (!isVoiceSearchSupported()) {
                            Toast.makeText(getContext(), "Voice search is only available from Android 5.0 onwards",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Without the microphone permission on API 23 and later, the request goes
                        // out with code 1001 and this press ends; onRequestPermissionsResult does
                        // not rerun this speech action.
                        if (Build.VERSION.SDK_INT >= 23
                                && ContextCompat.checkSelfPermission(getContext(), "android.permission.RECORD_AUDIO") != 0) {
                            requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 1001);
                            return;
                        }
                        if (!isNetworkAvailable()) {
                            showNoInternetDialog();
                            return;
                        }
                        if (!gamepadManager.isDeviceReady()) {
                            return;
                        }
                        // Only one speech action runs at a time.
                        if (speechAction != null) {
                            speechAction.stop();
                            speechAction = null;
                        }
                        speechAction = (VoiceSearchAction) action;
                        action.execute();
                        return;
                    }
                    if (action instanceof MediaCastAction) {
                        // This buzz happens only when the box is not ready, the reverse of the
                        // vibrate() condition.
                        if (AppSettings.vibrateOnRemote && !gamepadManager.isDeviceReady()) {
                            vibrator.vibrate(vibratePattern, -1);
                        }
                        ActionProcessor.process(getContext(), actionInfo, actionCallback);
                        return;
                    }
                    if (action instanceof NoOpAction) {
                        // NoOpAction toggles voice streaming when the vendor supports it and the
                        // microphone permission is held; a missing permission triggers the request
                        // instead.
                        if (!VendorProperties.isVoiceStreamSupported()) {
                            return;
                        }
                        if (checkAudioPermission()) {
                            if (!getVoiceStream().isActive()) {
                                getVoiceStream().startStreaming();
                                return;
                            }
                            getVoiceStream().runStopTask();
                            return;
                        }
                    } else {
                        ActionProcessor.process(getContext(), actionInfo, actionCallback);
                    }
                }
            });
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The stream manager is fetched once and given voiceStreamListener, so its callbacks reach
     * this fragment.
     */
    final StreamManager getVoiceStream() {
        if (voiceStream == null) {
            voiceStream = StreamManager.init(getContext());
            voiceStream.controlCallback = voiceStreamListener;
        }
        return voiceStream;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        new StringBuilder("onRequestPermissionsResult : ").append(gamepadManager.deviceClient.getDeviceId());
        // An empty result array ends the handling without any message.
        if (grantResults.length == 0) {
            return;
        }
        // A first result other than 0 is handled the same way for every request code: if no
        // rationale is to be shown, a dialog points to the app's settings; otherwise a toast asks
        // for the permission.
        if (grantResults[0] != 0) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.RECORD_AUDIO")) {
                try {
                    String message = "Allow access to record audio by going to:\nSettings->Apps->"
                            + getString(R.string.app_name) + "->Permissions";
                    if (Build.VERSION.SDK_INT >= 21) {
                        permissionDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert)
                                .setMessage(message).setCancelable(false).create();
                    } else {
                        permissionDialog = new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(false)
                                .create();
                    }
                    permissionDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    permissionDialog.show();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            Toast.makeText(getContext(), "Please provide audio record permission to use Voice Search", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Code 1001 with result 0: streaming starts only when the vendor supports it and the app
        // on the box is the voice streaming app.
        if (requestCode == 1001) {
            if (!VendorProperties.isVoiceStreamSupported()) {
                return;
            }
            if (grantResults[0] != 0) {
                resetVoiceButton();
                Toast.makeText(getContext(), "Please provide audio record permission to use Voice Search",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (gamepadManager.deviceClient.getDeviceId().equals(AppConfig.streamVoiceApp)) {
                setVoiceButtonPressed();
                getVoiceStream().startStreaming();
                return;
            }
        } else if (requestCode == 1003) {
            // Code 1003 queues a voice search for the next onSCStateChange and sends a back key to
            // the box.
            voiceSearchPending = true;
            gamepadManager.sendBackKey();
        }
    }

    /**
     * Starts a thread that runs command.commandSet at once and then every repeatInterval ms, or every
     * 100 ms when no positive interval is known. Any older thread is interrupted first. The loop
     * checks commandReleased, so callers must set it to false before starting. When this command
     * leaves interval or code empty, repeatInterval and repeatKeyCode keep the previous command's
     * values. A non-numeric interval or code throws NumberFormatException before any thread
     * starts.
     */
    private void startCommandRepeat(final Settings2 command) {
        if (commandRepeatThread != null) {
            commandRepeatThread.interrupt();
            commandRepeatThread = null;
        }
        if (!TextUtils.isEmpty(command.description)) {
            repeatInterval = Integer.parseInt(command.description);
        }
        if (!TextUtils.isEmpty(command.name)) {
            repeatKeyCode = Integer.parseInt(command.name);
        }
        // Analytics are sent once per press, not once per repeat.
        AnalyticsTracker.getInstance();
        AnalyticsTracker.sendButtonInfoEvent(gamepadManager.deviceClient.getDeviceId(), command.tag);
        // Repeats the command while the button stays pressed
        commandRepeatThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    while (!commandReleased && !Thread.currentThread().isInterrupted()) {
                        // Each round goes straight to ActionProcessor. It skips the checks in
                        // executeCommand: codes "-1" and "0", speech and voice streaming.
                        runActionOnUiThread(command.commandSet);
                        // Example: a description of "250" repeats every 250 ms; an empty
                        // description with no earlier value leaves -1, which falls back to 100 ms.
                        Thread.sleep(repeatInterval > 0 ? repeatInterval : 100L);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        commandRepeatThread.start();
    }

    /**
     * Interrupts the command repeat and waits up to 50 ms; setting commandReleased is left to
     * callers.
     */
    final void stopCommandRepeat() {
        try {
            if (commandRepeatThread != null) {
                commandRepeatThread.interrupt();
                commandRepeatThread.join(50L);
                commandRepeatThread = null;
            }
            return;
        } catch (InterruptedException e) {
            return;
        }
    }

    /**
     * Projects a point onto the seek circle. atan2(dx, dy) with dy measured upward gives the
     * clockwise angle from twelve o'clock; subtracting π/2 turns it into a canvas angle from three
     * o'clock. Example: a point straight right of the centre gives π/2 - π/2 = 0, so the marker
     * lands at (centerX + seekRadius, centerY).
     */
    private void updateMarker(int centerX, int centerY, float x, float y) {
        double dx = x - centerX;
        double dy = centerY - y;
        markerX = (float) (centerX + seekRadius * Math.cos(Math.atan2(dx, dy) - 1.5707963267948966));
        markerY = (float) (centerY + seekRadius * Math.sin(Math.atan2(dx, dy) - 1.5707963267948966));
    }

    /**
     * The percentage is truncated to a whole number and scaled to -360..0 with integer division.
     * Example: position 33 of 100 gives 33, then 33 * -360 / 100 = -118. A position equal to
     * duration wraps to 0, so 0 of 0 also leaves a zero arc.
     */
    void setProgress(int position) {
        try {
            if (duration == position) {
                this.progress = 0;
            } else {
                this.progress = position;
            }
            sweepAngle = (int) (this.progress * 100 / duration) * -360 / 100;
            float angle = sweepAngle + startAngle;
            if (this.seekRadius == -1.0) {
                this.seekRadius = centerY - (centerY - dialRadius) / 2.0;
            }
            // Marker point at the arc's end on the seek circle; updateMarker then projects it onto
            // the same circle.
            float x = (float) (centerX + this.seekRadius * Math.cos(Math.toRadians(angle)));
            float y = (float) (centerY + this.seekRadius * Math.sin(Math.toRadians(angle)));
            updateMarker(centerX, centerY, x, y);
            new StringBuilder("Current Angle :: ").append(sweepAngle).append(" Current Progress :: ").append(this.progress)
                    .append("  Radius ::").append(dialRadius).append(" x :: ").append(markerX).append("  y :: ")
                    .append(markerY);
            // Queues a redraw of the seek ring.
            getHandler().obtainMessage(2, Anchor.SEEKBAR).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler runs on the main looper with DpadRenderer as its callback, so drawing requests
     * posted from any thread are carried out on the UI thread. The HandlerThread started alongside
     * is quit in onDetach.
     */
    final Handler getHandler() {
        if (handler == null) {
            handlerThread = new HandlerThread("DpadViewHandler");
            handlerThread.start();
            handler = new Handler(Looper.getMainLooper(), new DpadRenderer());
        }
        return handler;
    }

    /**
     * For the EPG button: with a ready box it requests pairing and sends the guide key; otherwise
     * it opens device discovery.
     */
    @Override
    public final void onClick(View view) {
        try {
            if (gamepadManager.isDeviceReady()) {
                gamepadManager.requestPairing();
                gamepadManager.sendKey(android.view.KeyEvent.KEYCODE_GUIDE);
                return;
            }
            Intent intent = new Intent(getActivity(), DeviceDiscoveryActivity.class);
            intent.putExtra("INTENT_ACTION_PAIRING_REQUIRED", false);
            startActivity(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Centre-button hit test with radius 0.32 * centerY, the same circle DpadRenderer highlights
     * (2 * 0.16 * radius). Example: for a 400 px high dial the radius is 64 px.
     */
    private static boolean isInCenter(float x, float y, float centerX, float centerY) {
        try {
            if (Math.pow(x - centerX, 2.0) + Math.pow(y - centerY, 2.0) < Math.pow(centerY * 0.16F * 2.0F, 2.0)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Ring hit test with radius centerY - 13.
     */
    private static boolean isInRing(float x, float y, float centerX, float centerY) {
        try {
            if (Math.pow(x - centerX, 2.0) + Math.pow(y - centerY, 2.0) < Math.pow(centerY - 13.0F, 2.0)) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Corner region of a press outside the dial. The quadrants meet at the centre lines, with a
     * gap of half the arrow bitmap's width around the horizontal line and left of the vertical
     * one. Example: for a 400 x 400 dial and a 40 px arrow, TOP_RIGHT covers x 200..400 and y
     * 0..180, TOP_LEFT x 0..180 and y 0..180.
     */
    private Anchor getCornerRegion(double touchX, double touchY, double centerX, double centerY) {
        float x = (float) touchX;
        float y = (float) touchY;
        try {
            if (isClickInCircle(centerX, centerY, x, y, dialRadius)) {
                return Anchor.NONE;
            }
            if (arrowBitmap == null) {
                arrowBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.arrow_pressed)).getBitmap();
            }
            float midX = (float) centerX;
            float right = midX * 2.0F;
            float midY = (float) centerY;
            if (new RectF(midX, 0.0F, right, midY - arrowBitmap.getWidth() / 2).contains(x, y)) {
                return Anchor.TOP_RIGHT;
            }
            float bottom = 2.0F * midY;
            if (new RectF(midX, arrowBitmap.getWidth() / 2 + midY, right, bottom).contains(x, y)) {
                return Anchor.BOTTOM_RIGHT;
            }
            if (new RectF(0.0F, 0.0F, midX - arrowBitmap.getWidth() / 2, midY - arrowBitmap.getWidth() / 2).contains(x, y)) {
                return Anchor.TOP_LEFT;
            }
            if (new RectF(0.0F, midY + arrowBitmap.getWidth() / 2, midX - arrowBitmap.getWidth() / 2, bottom).contains(x, y)) {
                return Anchor.BOTTOM_LEFT;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Anchor.NONE;
    }

    /**
     * Returns to the d-pad panel once the views exist.
     */
    private void showDpad() {
        if (dpadView != null) {
            switchView(1);
        }
    }

    /**
     * Loads the icon on a later pass of the calling thread's looper; new Handler() binds to that
     * looper, so the caller needs one. The Favorite caches one normal and one pressed bitmap,
     * picked by whether the path contains "_pressed". Once a bitmap is cached the path is ignored,
     * so changing the icon path for the same button has no effect. An empty path shows blank.png
     * from the density folder. Paths under files/Remote are decoded as files, everything else as
     * assets. Only a freshly decoded icon for the sos key updates sosIcon.
     */
    private void loadIcon(final ImageView view, final String path, final Favorite button, final String key) {
        new Handler().post(new Runnable() {
            @Override
            public final void run() {
                try {
                    String iconPath = path;
                    Bitmap cached;
                    // An empty path reads the normal-icon cache slot.
                    if (!TextUtils.isEmpty(iconPath) && iconPath.contains("_pressed")) {
                        cached = button.backdrop;
                    } else {
                        cached = button.thumbnail;
                    }
                    if (cached == null) {
                        if (TextUtils.isEmpty(iconPath)) {
                            iconPath = "icons" + File.separator + densityFolder + File.separator + "blank.png";
                        }
                        // A path inside the app's files/Remote folder is decoded from disk; any
                        // other path is opened as an asset.
                        if (iconPath.contains(getContext().getFilesDir().getAbsolutePath() + File.separator + "Remote")) {
                            iconBitmap = BitmapFactory.decodeFile(iconPath);
                        } else {
                            InputStream stream = getContext().getAssets().open(iconPath);
                            iconBitmap = BitmapFactory.decodeStream(stream);
                            stream.close();
                        }
                        // The decoded bitmap passes through the shared iconBitmap field before
                        // being cached on the button.
                        view.setImageBitmap(iconBitmap);
                        if (iconPath.contains("_pressed")) {
                            button.backdrop = iconBitmap;
                        } else {
                            button.thumbnail = iconBitmap;
                        }
                        if (!TextUtils.isEmpty(key) && key.equals(currentLayout.id)) {
                            gamepadManager.screenshot = iconBitmap;
                        }
                        return;
                    }
                    view.setImageBitmap(cached);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        });
    }

    /**
     * Used for the dial's corner icons: an empty path or a missing file gives blank.png, "icons"
     * and "app_layouts" paths read assets, other paths read files. Any exception returns null.
     */
    private Bitmap loadBitmap(String path) {
        try {
            Bitmap bitmap;
            if (TextUtils.isEmpty(path)) {
                bitmap = loadAsset("icons" + File.separator + densityFolder + File.separator + "blank.png");
            } else if (path.startsWith("icons")) {
                bitmap = loadAsset(path);
            } else if (path.contains("app_layouts")) {
                bitmap = loadAsset(path);
            } else {
                File file = new File(path);
                if (file.exists()) {
                    FileInputStream stream = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                } else {
                    bitmap = loadAsset("icons" + File.separator + densityFolder + File.separator + "blank.png");
                }
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null when the asset is missing or cannot be decoded.
     */
    private Bitmap loadAsset(String path) {
        Bitmap bitmap = null;
        try {
            InputStream stream = getContext().getAssets().open(path);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * False when no active network exists.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.isConnected();
        }
        return false;
    }

    @Override
    public final void onResponse(ResponseWrapper wrapper) {
        if (wrapper != null && wrapper.isSuccess()) {
            new File(getContext().getFilesDir().getAbsolutePath()).list();
        }
    }

    /**
     * Checked before anything else uses the host as a RefreshListener.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof RefreshListener)) {
            throw new RuntimeException(getContext().toString() + " must implement RefreshListener");
        }
        remoteInterface = (RefreshListener) context;
    }

    /**
     * Clearing the handler drops queued redraws and flipRunnable, so nothing draws after the
     * fragment leaves its activity.
     */
    @Override
    public final void onDetach() {
        super.onDetach();
        remoteInterface = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * The overlay is made visible first so a tap outside hides the keyboard again; the cursor goes
     * to the end of any earlier text.
     */
    public final void showKeyboard() {
        overlayView.setVisibility(View.VISIBLE);
        keyboardInput.requestFocus();
        keyboardInput.setSelection(keyboardInput.getText().length());
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(keyboardInput, 1);
    }

    /**
     * Hides the overlay and the soft keyboard, then tells the host.
     */
    public final void hideKeyboard() {
        overlayView.setVisibility(View.GONE);
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(keyboardInput.getWindowToken(), 0);
        if (remoteInterface != null) {
            remoteInterface.onChanged();
        }
    }

    /**
     * Flips run only for a listed app on the primary phone while casting. Any earlier runnable is
     * removed first, so one chain exists. Each tick posts what 1, which toggles thumbnail and
     * text, and reschedules itself after flipTime.
     */
    private void startFlipRunnable() {
        if (!TextUtils.isEmpty(gamepadManager.deviceClient.getDeviceId())
                && AppConfig.isListedPackage(gamepadManager.deviceClient.getDeviceId()) && gamepadManager.isPrimaryDevice()
                && castController != null) {
            new StringBuilder("Function :: startRunnable() postDelayed: ").append(flipTime);
            getHandler().removeCallbacks(flipRunnable);
            flipRunnable = new Runnable() {
                @Override
                public final void run() {
                    if (flipMode == 1) {
                        if (showingText) {
                            flipTime = 30000;
                        } else {
                            flipTime = 5000;
                        }
                    }
                    new StringBuilder("IsShowingText : ").append(showingText).append(" flipTime :: ").append(flipTime);
                    handler.obtainMessage(1, Anchor.NONE).sendToTarget();
                    handler.postDelayed(flipRunnable, flipTime);
                }
            };
            getHandler().postDelayed(flipRunnable, flipTime);
        }
    }

    /**
     * A ready box shows connected regardless of the reported state. CONNECTING starts the animated
     * drawable; states other than the three listed leave the icon unchanged.
     */
    private void updateConnectionIcon() {
        new StringBuilder("Status :: ").append(gamepadManager.isDeviceReady());
        if (connectIcon != null) {
            DeviceInfo.ConnectionState state = gamepadManager.getConnectionState();
            new StringBuilder("connection status :: ").append(state.label);
            DeviceInfo.ConnectionState shownState = gamepadManager.isDeviceReady() ? DeviceInfo.ConnectionState.CONNECTED
                    : gamepadManager.getConnectionState();
            switch (shownState) {
                case CONNECTING:
                    connectIcon.setImageDrawable(getResources().getDrawable(R.drawable.bt_connection_drawable));
                    startConnectAnimation();
                    return;
                case CONNECTED:
                    connectIcon.setImageResource(R.drawable.remote_connected_light);
                    return;
                case DISCONNECTED:
                    connectIcon.setImageResource(R.drawable.remote_not_connected_light);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Centre-crops the image to a square and applies the EXIF rotation. Example: a 400 x 300 image
     * is cropped to x 50..350. A bitmap with a zero side is returned as is; out of memory or any
     * other exception gives null.
     */
    Bitmap cropThumbnail(DisplayState item) {
        try {
            Bitmap source = item.thumbnail;
            Matrix matrix = getRotationMatrix(item.filePath);
            new StringBuilder("Images w :: ").append(source.getWidth()).append(" H :: ").append(source.getHeight())
                    .append(" Required W:").append(thumbWidth).append(" H:").append(thumbHeight);
            if (source.getWidth() != 0 && source.getHeight() != 0) {
                if (source.getWidth() >= source.getHeight()) {
                    return Bitmap.createBitmap(source, source.getWidth() / 2 - source.getHeight() / 2, 0,
                            source.getHeight(), source.getHeight(), matrix, false);
                }
                return Bitmap.createBitmap(source, 0, source.getHeight() / 2 - source.getWidth() / 2, source.getWidth(),
                        source.getWidth(), matrix, false);
            }
            return source;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * EXIF orientation 6, 3 and 8 become rotations of 90, 180 and 270 degrees; other values give
     * an identity matrix. An empty path gives null, and so does a file that cannot be read.
     */
    private static Matrix getRotationMatrix(String path) {
        Matrix matrix = null;
        try {
            if (!TextUtils.isEmpty(path)) {
                int orientation = new ExifInterface(path).getAttributeInt("Orientation", 0);
                matrix = new Matrix();
                if (orientation == 6) {
                    matrix.postRotate(90.0F);
                } else if (orientation == 3) {
                    matrix.postRotate(180.0F);
                } else if (orientation == 8) {
                    matrix.postRotate(270.0F);
                }
            }
            return matrix;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears everything the media dial draws and restores defaults; roundThumbnail is cleared so
     * the next thumbnail is clipped again.
     */
    final void resetMediaState() {
        centerText = null;
        showThumbnail = true;
        thumbnail = null;
        roundThumbnail = null;
        titleText = null;
        duration = 0.0F;
        progress = 0;
        seekbarVisible = false;
        positionText = null;
        durationText = null;
        overlayIcon = null;
        flipTime = 5000;
        lastSeekPosition = -1;
        pendingSeekPosition = -1;
    }

    /**
     * Hides the overlay that blocks a secondary phone.
     */
    private void hideDisableView() {
        new StringBuilder("hideDisableView() :: ").append(gamepadManager.isPrimaryDevice());
        if (disableLayout != null) {
            disableLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The icon's drawable must be an AnimationDrawable; otherwise the cast fails and is logged.
     */
    private void startConnectAnimation() {
        try {
            connectAnimation = (AnimationDrawable) connectIcon.getDrawable();
            connectAnimation.setCallback(connectIcon);
            connectAnimation.setVisible(true, true);
            connectAnimation.start();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Flips stop while paused; onResume restarts them for a listed app.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (castController != null) {
            getHandler().removeCallbacks(flipRunnable);
        }
    }

    /**
     * Returns false only when gamepadManager has no remote layout yet, after asking
     * RemoteLoader to load one for the current app. Exceptions are logged and count as
     * success.
     */
    private boolean refreshBaseLayout() {
        try {
            if (gamepadManager != null) {
                if (gamepadManager.extraData == null) {
                    RemoteLoader.load(getContext(), gamepadManager.deviceClient.getDeviceId());
                    return false;
                }
                baseLayout = (MediaGroup) gamepadManager.extraData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Corners are cleared, the base layout merged and the optional app layout put on top; icons
     * and dial are then redrawn on the UI thread and flips restarted. With no base layout yet, it
     * returns after asking RemoteLoader, and the layout arrives later through onLayoutLoaded.
     */
    private void applyLayout(MediaGroup layout) {
        try {
            clearCornerButtons();
            if (!refreshBaseLayout()) {
                return;
            }
            mergeLayout(baseLayout);
            if (layout != null) {
                mergeLayout(layout);
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    renderButtons();
                    // The dial is redrawn only when the orientation value is 1, the same test
                    // DpadRenderer applies before drawing.
                    if (getResources().getConfiguration().orientation == 1) {
                        getHandler().obtainMessage(2, Anchor.NONE).sendToTarget();
                    }
                    startFlipRunnable();
                }
            });
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Entries equal under MenuEntry.equals are not added twice.
     */
    private void addMenuItem(Bitmap icon, String label, LaunchInfo launchInfo) {
        MenuEntry entry = new MenuEntry();
        entry.icon = icon;
        entry.name = label;
        entry.launch = launchInfo;
        if (!menuItems.contains(entry)) {
            menuItems.add(entry);
        }
    }

    /**
     * Twelve cells for a 3-column grid: indices 0..8 get "1".."9", index 9 the keyboard, 10 "0"
     * and 11 the touchpad, giving rows 1 2 3 / 4 5 6 / 7 8 9 / keyboard 0 touchpad.
     */
    private void buildNumberItems() {
        int number = 1;
        for (int index = 0; index < 12; index++) {
            ButtonItem item = new ButtonItem();
            if (index == 9) {
                item.icon = getResources().getDrawable(R.drawable.keyboard);
            } else if (index == 11) {
                item.icon = getResources().getDrawable(R.drawable.touchpad);
                item.selected = true;
            } else {
                if (index == 10) {
                    item.label = "0";
                } else {
                    item.label = String.valueOf(number);
                    number++;
                }
                item.numbered = true;
            }
            numberItems.add(item);
        }
    }

    /**
     * Appends stored favorites, so callers clear the list first. An add cell is appended when
     * fewer than 12 are stored or none could be read.
     */
    private void loadUserFavorites() {
        try {
            Shortcut[] channels = FavouritesDao.getInstance(getContext()).getFavourites2();
            if (channels != null) {
                favorites.addAll(Arrays.asList(channels));
                int size = favorites.size();
                FavouritesData.getInstance(getActivity());
                if (size < 12) {
                    addDefaultFavorite();
                    return;
                }
            } else {
                addDefaultFavorite();
            }
            return;
        } catch (Exception e) {
            Log.e("OttFragment", "Exception loadUserFav() : ", e);
            return;
        }
    }

    /**
     * Relies on Shortcut.equals to avoid adding a second add cell.
     */
    private void addDefaultFavorite() {
        try {
            Shortcut channel = new Shortcut();
            channel.pressed = true;
            channel.title = "DEFAULT";
            channel.hidden = false;
            if (favorites.isEmpty() || !favorites.contains(channel)) {
                favorites.add(channel);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Shows one panel and hides the rest. Panel 2 sends a back key to the box first and leaves the
     * tab icons as they are; unknown codes change nothing.
     */
    private void switchView(int view) {
        switch (view) {
            case 1:
                dpadView.setVisibility(View.VISIBLE);
                numberRecycler.setVisibility(View.GONE);
                menuRecycler.setVisibility(View.GONE);
                touchpadLayout.setVisibility(View.GONE);
                favoriteRecycler.setVisibility(View.GONE);
                updateTabIcons(1);
                return;
            case 2:
                if (gamepadManager != null) {
                    gamepadManager.sendBackKey();
                }
                touchpadLayout.setVisibility(View.VISIBLE);
                dpadView.setVisibility(View.GONE);
                numberRecycler.setVisibility(View.GONE);
                menuRecycler.setVisibility(View.GONE);
                favoriteRecycler.setVisibility(View.GONE);
                return;
            case 3:
                dpadView.setVisibility(View.GONE);
                touchpadLayout.setVisibility(View.GONE);
                numberRecycler.setVisibility(View.VISIBLE);
                menuRecycler.setVisibility(View.GONE);
                favoriteRecycler.setVisibility(View.GONE);
                updateTabIcons(3);
                return;
            case 4:
                dpadView.setVisibility(View.GONE);
                touchpadLayout.setVisibility(View.GONE);
                numberRecycler.setVisibility(View.GONE);
                favoriteRecycler.setVisibility(View.GONE);
                menuRecycler.setVisibility(View.VISIBLE);
                updateTabIcons(4);
                return;
            case 5:
                dpadView.setVisibility(View.GONE);
                touchpadLayout.setVisibility(View.GONE);
                numberRecycler.setVisibility(View.GONE);
                menuRecycler.setVisibility(View.GONE);
                favoriteRecycler.setVisibility(View.VISIBLE);
                updateTabIcons(5);
                break;
            default:
                break;
        }
    }

    /**
     * Null when the key is missing or the lookup throws.
     */
    private Favorite getButton(String key) {
        Favorite button;
        try {
            button = currentLayout.items.get(key);
        } catch (Exception e) {
            e.printStackTrace();
            button = null;
        }
        return button;
    }

    /**
     * The tab of the active panel gets its _pressed icon and the others their normal icon: the
     * d-pad lights button 12, the number pad 13, favorites 14 and the menu 15. A missing tab
     * button throws, and the tabs after it keep their previous icons.
     */
    private void updateTabIcons(int view) {
        try {
            String tag = (String) remoteButton12.getTag();
            String tag1 = (String) remoteButton13.getTag();
            String tag2 = (String) remoteButton14.getTag();
            String tag3 = (String) remoteButton15.getTag();
            new StringBuilder("Ids :").append(tag).append(",").append(tag1).append(",").append(tag2).append(",")
                    .append(tag3);
            if (view != 1) {
                switch (view) {
                    case 3:
                        {
                            Favorite button = getButton(tag);
                            loadIcon(remoteButton12, iconPaths.get(button.artist + ".png"), button, null);
                            Favorite button1 = getButton(tag1);
                            loadIcon(remoteButton13, iconPaths.get(button1.artist + "_pressed.png"), button1, null);
                            Favorite button2 = getButton(tag2);
                            loadIcon(remoteButton14, iconPaths.get(button2.artist + ".png"), button2, null);
                            Favorite button3 = getButton(tag3);
                            loadIcon(remoteButton15, iconPaths.get(button3.artist + ".png"), button3, null);
                            return;
                        }
                    case 4:
                        {
                            Favorite button = getButton(tag);
                            loadIcon(remoteButton12, iconPaths.get(button.artist + ".png"), button, null);
                            Favorite button1 = getButton(tag1);
                            loadIcon(remoteButton13, iconPaths.get(button1.artist + ".png"), button1, null);
                            Favorite button2 = getButton(tag2);
                            loadIcon(remoteButton14, iconPaths.get(button2.artist + ".png"), button2, null);
                            Favorite button3 = getButton(tag3);
                            loadIcon(remoteButton15, iconPaths.get(button3.artist + "_pressed.png"), button3, null);
                            return;
                        }
                    case 5:
                        {
                            Favorite button = getButton(tag);
                            loadIcon(remoteButton12, iconPaths.get(button.artist + ".png"), button, null);
                            Favorite button1 = getButton(tag1);
                            loadIcon(remoteButton13, iconPaths.get(button1.artist + ".png"), button1, null);
                            Favorite button2 = getButton(tag2);
                            loadIcon(remoteButton14, iconPaths.get(button2.artist + "_pressed.png"), button2, null);
                            Favorite button3 = getButton(tag3);
                            loadIcon(remoteButton15, iconPaths.get(button3.artist + ".png"), button3, null);
                            break;
                        }
                    default:
                        break;
                }
                return;
            }
            Favorite button = getButton(tag);
            loadIcon(remoteButton12, iconPaths.get(button.artist + "_pressed.png"), button, null);
            Favorite button1 = getButton(tag1);
            loadIcon(remoteButton13, iconPaths.get(button1.artist + ".png"), button1, null);
            Favorite button2 = getButton(tag2);
            loadIcon(remoteButton14, iconPaths.get(button2.artist + ".png"), button2, null);
            Favorite button3 = getButton(tag3);
            loadIcon(remoteButton15, iconPaths.get(button3.artist + ".png"), button3, null);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Normal background and icon for the remembered voice button; nothing happens before one was
     * seen.
     */
    final void resetVoiceButton() {
        if (voiceButton != null) {
            String tag = (String) voiceButton.getTag();
            Favorite button = currentLayout.items.get(tag);
            voiceButton.setBackgroundResource(R.drawable.remote_button_shape);
            loadIcon(voiceButton, iconPaths.get(button.artist + ".png"), button, null);
        }
    }

    /**
     * Pressed background and icon for the remembered voice button, used while a stream is active.
     */
    private void setVoiceButtonPressed() {
        if (voiceButton != null) {
            String tag = (String) voiceButton.getTag();
            Favorite button = currentLayout.items.get(tag);
            voiceButton.setBackgroundResource(R.drawable.remote_button_pressed_shape);
            loadIcon(voiceButton, iconPaths.get(button.artist + "_pressed.png"), button, null);
        }
    }

    /**
     * Dismissal is posted to the UI thread.
     */
    private void dismissAlert() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Clears every removal selection, refreshing each changed cell, and reports whether any was
     * set.
     */
    private boolean clearUserSelection() {
        int index = 0;
        boolean cleared = false;
        try {
            for (; index < favorites.size(); index++) {
                if (favorites.get(index).repeating) {
                    favorites.get(index).repeating = false;
                    favoritesAdapter.notifyItemChanged(index);
                    cleared = true;
                }
            }
        } catch (Exception e) {
            Log.e("OttFragment", "Exception clearUserSelection :", e);
        }
        return cleared;
    }

    /**
     * -1 means no vendor was reported, so the VendorProperties default is parsed instead. A
     * non-numeric default leaves -1.
     */
    private int getStbVendor() {
        int vendor = gamepadManager.getStbVendorId();
        if (vendor == -1) {
            try {
                vendor = Integer.parseInt(VendorProperties.getVendorId());
            } catch (Exception e) {
                Log.e("OttFragment", "getStbVendor: ", e);
            }
        }
        return vendor;
    }

    /**
     * Browsing needs the downloaded favorites file under
     * files/<favDirectoryName>/<vendor>/<favouriteFileName> and a network; each missing
     * requirement shows its own toast. An exception counts as allowed.
     */
    final boolean canBrowseFavorites() {
        try {
            if (!new File(getContext().getFilesDir().getAbsolutePath() + File.separator + FavouritesLoader.favDirectoryName
                    + File.separator + getStbVendor() + File.separator + FavouritesLoader.favouriteFileName).exists()) {
                Toast.makeText(getContext(), getString(R.string.err_fav_not_present), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!isNetworkAvailable()) {
                Toast.makeText(getContext(), getString(R.string.err_internet), Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (Exception e) {
            Log.e("OttFragment", "Exception : ", e);
        }
        return true;
    }

    /**
     * atan2(x - midX, midY - y) gives degrees clockwise from twelve o'clock in -180..180; adding
     * 360 and taking the remainder gives 0..360, which is rounded and shifted to -360..0. Example:
     * a touch at nine o'clock gives -90 + 360 = 270, then -90, which a release turns into a
     * quarter of the duration.
     */
    private void updateSeekFromTouch(int width, int height, float x, float y) {
        int midX = width / 2;
        int midY = height / 2;
        touchX = (int) x;
        touchY = (int) y;
        if (seekRadius == -1.0) {
            seekRadius = midY - (midY - dialRadius) / 2.0;
        }
        updateMarker(midX, midY, x, y);
        new StringBuilder("markX :: ").append(markerX).append("  markY :: ").append(markerY);
        double angle = (float) (Math.toDegrees(Math.atan2(x - midX, midY - y)) + 360.0);
        sweepAngle = (float) (angle % 360.0);
        if (sweepAngle < 0.0F) {
            sweepAngle = (float) (sweepAngle + 6.283185307179586);
        }
        sweepAngle = Math.round(sweepAngle);
        sweepAngle -= 360.0F;
        new StringBuilder().append(sweepAngle).append(" Current Progress :: ").append(progress);
    }

    /**
     * Needs API 21 or later and at least one activity that resolves the speech recognition intent.
     */
    private boolean isVoiceSearchSupported() {
        PackageManager packageManager = getContext().getPackageManager();
        if (Build.VERSION.SDK_INT >= 21) {
            if (!packageManager.queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0).isEmpty()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Themed on API 21 and later, plain before; it cannot be cancelled, only closed with its
     * button.
     */
    private void showNoInternetDialog() {
        try {
            AlertDialog dialog;
            if (Build.VERSION.SDK_INT >= 21) {
                dialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert)
                        .setMessage("Please connect to Internet to use Voice Search.").create();
            } else {
                dialog = new AlertDialog.Builder(getActivity()).setMessage("Please connect to Internet to use Voice Search.")
                        .create();
            }
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * On API 23 and later without the permission, it asks with request code 1001 and returns
     * false; the caller stops, and onRequestPermissionsResult takes over.
     */
    private boolean checkAudioPermission() {
        if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(getActivity(), "android.permission.RECORD_AUDIO") != 0) {
            requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 1001);
            return false;
        }
        return true;
    }

    /**
     * Used by the command repeat thread: each round posts straight to ActionProcessor on the UI
     * thread.
     */
    void runActionOnUiThread(final CommandSet actionInfo) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ActionProcessor.process(getContext(), actionInfo, actionCallback);
                }
            });
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Draws the progress wedge from startAngle over sweepAngle inside a square of side 2 * radius
     * at the top of the view. The caller passes centerY, and the disc drawn right after it covers
     * everything within dialRadius, so only the ring band shows progress.
     */
    private void drawProgressArc(Canvas canvas, int centerX, int radius) {
        int left = centerX - radius;
        int right = centerX + radius;
        int bottom = radius + radius;
        try {
            RectF bounds = new RectF(left, 0.0F, right, bottom);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.slider_progress_secondary));
            paint.setAntiAlias(true);
            canvas.drawArc(bounds, startAngle, sweepAngle, true, paint);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Centres text in the canvas clip bounds, which are measured before textBounds is overwritten
     * with the text's own bounds. belowCenter moves the baseline down by a third of dialRadius for
     * the position line.
     */
    private void drawCenteredText(Canvas canvas, Paint paint, String text, boolean belowCenter) {
        try {
            canvas.getClipBounds(textBounds);
            int height = textBounds.height();
            int width = textBounds.width();
            paint.setTextAlign(Paint.Align.LEFT);
            paint.getTextBounds(text, 0, text.length(), textBounds);
            float x = width / 2.0F - textBounds.width() / 2.0F - textBounds.left;
            float y = height / 2.0F + textBounds.height() / 2.0F - textBounds.bottom;
            if (belowCenter) {
                y = (float) (y + dialRadius / 3.0);
            }
            canvas.drawText(text, x, y, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a rotated, filtered copy; the source bitmap is not modified.
     */
    static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Finds the entry through MenuEntry.equals with a probe whose only field is the EPG label.
     */
    private void removeEpgMenu() {
        MenuEntry entry = new MenuEntry();
        entry.name = getString(R.string.epg);
        if (menuItems.indexOf(entry) != -1) {
            menuItems.remove(menuItems.indexOf(entry));
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops any playback without resetting the layout, then shows the overlay and sends the
     * share-click analytics event.
     */
    private void showDisableView() {
        if (castController != null) {
            castController.stopPlayback(false);
        }
        new StringBuilder("showDisableView() :: ").append(gamepadManager.isPrimaryDevice());
        if (disableLayout != null) {
            disableLayout.setVisibility(View.VISIBLE);
            if (gamepadManager != null) {
                AnalyticsTracker.getInstance();
                AnalyticsTracker.sendButtonInfoEvent(gamepadManager.deviceClient.getDeviceId(), "REMOTE|SHARE_ON_TV|click");
            }
        }
    }

    /**
     * Only intents whose origin extra is "ShareOnTV" are handled. The d-pad panel returns, media
     * state is cleared, and the controller gets the files, the start position, the last index
     * (files.length - 1) and a thumbnail loader before playback restarts from scratch.
     */
    private void handleShareOnTv(Intent intent) {
        try {
            String origin = intent.getStringExtra("origin");
            if (!TextUtils.isEmpty(origin) && origin.equals("ShareOnTV")) {
                layoutApplied = false;
                showDpad();
                new StringBuilder("Val : ").append(gamepadManager.getBatteryLevel() & 2);
                gamepadManager.requestPairing();
                resetMediaState();
                File[] files = ((FileListHolder) intent.getSerializableExtra("media_list")).files;
                int currentPosition = intent.getIntExtra("current_position", 0);
                String mediaMode = intent.getStringExtra("media_mode");
                ThumbnailLoader loader = new ThumbnailLoader(getActivity(), mediaMode);
                int lastIndex = files.length - 1;
                // The controller instance is created once and reused for later shares.
                if (castController == null) {
                    castController = MediaCastController.getInstance(getContext());
                }
                try {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    castController.thumbSize = thumbHeight;
                    castController.thumbSize = thumbWidth;
                    new StringBuilder("Height :: ").append(thumbHeight).append(" Width :: ").append(thumbWidth);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                castController.mediaFiles = files;
                castController.mediaType = mediaMode;
                castController.itemPosition = currentPosition;
                castController.lastPosition = lastIndex;
                castController.thumbnailLoader = loader;
                castController.listener = castListener;
                castController.stopPlayback(false);
                castController.startPlayback();
                // A position left from an earlier share resets the seek ring to 0.
                if (progress > 0) {
                    setProgress(0);
                }
                getHandler().removeCallbacks(flipRunnable);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void removeShareMenu() {
        try {
            MenuEntry entry = new MenuEntry();
            entry.name = getString(R.string.share_on_tv);
            if (menuItems.indexOf(entry) != -1) {
                menuItems.remove(menuItems.indexOf(entry));
                menuAdapter.notifyDataSetChanged();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Adds or updates a menu entry described by intent extras. "Partner Apps" goes last; other new
     * entries are inserted before the last two entries, or before the last three when Partner Apps
     * is present, keeping settings and support at the end. Example: [gamepad, settings, support]
     * becomes [gamepad, new, settings, support]. A known entry only updates its disabled flag.
     */
    private void addMenuFromIntent(Intent intent) {
        try {
            String label = intent.getStringExtra("menu-label");
            Bitmap icon = (Bitmap) intent.getParcelableExtra("icon-drawable");
            LaunchInfo launchInfo = new LaunchInfo();
            launchInfo.intent = (Intent) intent.getParcelableExtra("intent-for-menu-click");
            launchInfo.visible = intent.getBooleanExtra("should-start-activity", false);
            boolean disabled = intent.getBooleanExtra("isDisabled", false);
            MenuEntry entry = new MenuEntry();
            entry.launch = launchInfo;
            entry.name = label;
            entry.icon = icon;
            entry.disabled = disabled;
            if (!menuItems.contains(entry)) {
                if (label.equals("Partner Apps")) {
                    menuItems.add(entry);
                } else {
                    MenuEntry partnerEntry = new MenuEntry();
                    partnerEntry.name = "Partner Apps";
                    if (menuItems.contains(partnerEntry)) {
                        menuItems.add(menuItems.size() - 3, entry);
                    } else {
                        menuItems.add(menuItems.size() - 2, entry);
                    }
                }
                menuAdapter.notifyDataSetChanged();
                return;
            }
            int index = menuItems.indexOf(entry);
            menuItems.get(index).disabled = disabled;
            menuAdapter.notifyDataSetChanged();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the search icon into iconBitmap, then asks loadIcon for each button whose key is one
     * of "01" to "16".
     */
    private void renderButtons() {
        try {
            String searchIcon = "icons/" + densityFolder + "/search";
            InputStream stream = getContext().getAssets().open(searchIcon + ".png");
            iconBitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (Exception e) {}
        try {
            HashMap<String, Favorite> buttons = currentLayout.items;
            for (String key : buttons.keySet()) {
                Favorite button = buttons.get(key);
                if (button != null) {
                    if (key.equals("01")) {
                        loadIcon(remoteButton1, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton1.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("02")) {
                        loadIcon(remoteButton2, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton2.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("03")) {
                        loadIcon(remoteButton3, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton3.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("04")) {
                        loadIcon(remoteButton4, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton4.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("05")) {
                        new StringBuilder("PATH  ").append(iconPaths.get(button.artist));
                        loadIcon(remoteButton5, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton5.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("06")) {
                        loadIcon(remoteButton6, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton6.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("07")) {
                        loadIcon(remoteButton7, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton7.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("08")) {
                        loadIcon(remoteButton8, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton8.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("09")) {
                        loadIcon(remoteButton9, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton9.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("10")) {
                        loadIcon(remoteButton10, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton10.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("11")) {
                        loadIcon(remoteButton11, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton11.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("12")) {
                        loadIcon(remoteButton12, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton12.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("13")) {
                        loadIcon(remoteButton13, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton13.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("14")) {
                        loadIcon(remoteButton14, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton14.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("15")) {
                        loadIcon(remoteButton15, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton15.setPadding(5, 5, 5, 5);
                        }
                    } else if (key.equals("16")) {
                        loadIcon(remoteButton16, iconPaths.get(button.artist + ".png"), button, key);
                        if (Build.VERSION.SDK_INT <= 17) {
                            remoteButton16.setPadding(5, 5, 5, 5);
                        }
                    }
                    // The sos key's button also supplies the EPG button's icon, with fixed
                    // padding.
                    if (key.equals(currentLayout.id)) {
                        loadIcon(epgButton, iconPaths.get(button.artist + ".png"), button, key);
                        epgButton.setPadding(5, 5, 5, 5);
                    }
                }
            }
            // Reapplies the visible panel so the tab icons match the new layout.
            if (dpadView.getVisibility() == View.VISIBLE) {
                switchView(1);
            } else if (touchpadLayout.getVisibility() == View.VISIBLE) {
                switchView(2);
            } else if (numberRecycler.getVisibility() == View.VISIBLE) {
                switchView(3);
            } else if (menuRecycler.getVisibility() == View.VISIBLE) {
                switchView(4);
            } else if (favoriteRecycler.getVisibility() == View.VISIBLE) {
                switchView(5);
            }
            HashMap<String, Favorite> extraButtons = currentLayout.extraItems;
            for (String key : buttons.keySet()) {
                extraButtons.get(key);
                if (!key.equals("01")) {
                    key.equals("02");
                }
            }
            // For the voice streaming app, the voice button shows pressed while streaming and
            // normal otherwise.
            if (VendorProperties.isVoiceStreamSupported() && !TextUtils.isEmpty(gamepadManager.deviceClient.getDeviceId())
                    && AppConfig.streamVoiceApp.equals(gamepadManager.deviceClient.getDeviceId())) {
                if (getVoiceStream() != null && getVoiceStream().isActive()) {
                    setVoiceButtonPressed();
                    return;
                }
                resetVoiceButton();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * At most one popup is shown at a time.
     */
    private void showBluetoothPopup() {
        try {
            if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.bt_popup_title));
            builder.setMessage(getString(R.string.bt_popup_msg));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            bluetoothDialog = builder.create();
            bluetoothDialog.show();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Maps 0..9 to number keys; other values send nothing.
     */
    private void sendNumber(int number) {
        switch (number) {
            case 0:
                gamepadManager.sendLayoutKey(LayoutKey.INPUT_REMOTE_ZERO);
                return;
            case 1:
                gamepadManager.sendLayoutKey(LayoutKey.INPUT_REMOTE_ONE);
                return;
            case 2:
                gamepadManager.sendLayoutKey(LayoutKey.INPUT_REMOTE_TWO);
                return;
            case 3:
                gamepadManager.sendLayoutKey(LayoutKey.INPUT_REMOTE_THREE);
                return;
            case 4:
                gamepadManager.sendLayoutKey(LayoutKey.INPUT_REMOTE_FOUR);
                return;
            case 5:
                gamepadManager.sendLayoutKey(LayoutKey.INPUT_REMOTE_FIVE);
                return;
            case 6:
                gamepadManager.sendLayoutKey(LayoutKey.INPUT_REMOTE_SIX);
                return;
            case 7:
                gamepadManager.sendLayoutKey(LayoutKey.INPUT_REMOTE_SEVEN);
                return;
            case 8:
                gamepadManager.sendLayoutKey(LayoutKey.INPUT_REMOTE_EIGHT);
                return;
            case 9:
                gamepadManager.sendLayoutKey(LayoutKey.INPUT_REMOTE_NINE);
                break;
            default:
                break;
        }
    }

    /**
     * Skipped while an alert is already showing, so the first message stays.
     */
    private void showAlert(String title, String message, boolean fromVoice) {
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Clears, reloads from the database and refreshes the grid, all on the UI thread.
     */
    private void reloadFavoritesOnUiThread() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (!favorites.isEmpty()) {
                        favorites.clear();
                    }
                    loadUserFavorites();
                    favoritesAdapter.notifyDataSetChanged();
                }
            });
            return;
        } catch (Exception e) {
            Log.e("OttFragment", "", e);
            return;
        }
    }

    /**
     * Not cancelable, so the dialog closes through favoriteDialogListener.
     */
    private void showFavoriteDialog(Shortcut channel) {
        try {
            favoriteDialog = new FavoriteDialog(getContext());
            favoriteDialog.listener = favoriteDialogListener;
            favoriteDialog.favourite = channel;
            favoriteDialog.setCancelable(false);
            favoriteDialog.show();
            return;
        } catch (Exception e) {
            Log.e("OttFragment", "", e);
            return;
        }
    }

    /**
     * Sends the seek from a background thread using seekTime, then clears it; params[1] is the
     * result.
     */
    final class SeekTask extends AsyncTask<String, Void, String> {
        @Override
        protected final String doInBackground(String... params) {
            if (castController != null) {
                castController.seek(seekTime);
                seekTime = null;
            }
            return params[1];
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Redraws the whole d-pad into a new bitmap and sets it as dpadView's background. message.obj
     * is the Anchor to highlight and may be null. what 1 flips showThumbnail; any other value
     * only redraws. It runs on the main looper (see getHandler), so touching views here is
     * allowed. Exceptions are swallowed, and the message still counts as handled.
     */
    final class DpadRenderer implements Handler.Callback {
        @Override
        public final boolean handleMessage(Message message) {
            try {
                Anchor region = (Anchor) message.obj;
                if (message.what == 1 || message.what == 1) {
                    if (showThumbnail) {
                        showThumbnail = false;
                    } else {
                        showThumbnail = true;
                    }
                }
                // Nothing is drawn unless the orientation value is 1, though a flip message still
                // inverts showThumbnail.
                if (getResources().getConfiguration().orientation != 1) {
                    return true;
                }
                View view = dpadView;
                if (arrowBitmap == null) {
                    arrowBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.arrow_pressed)).getBitmap();
                }
                // A new full-size bitmap per message; dpadWidth and dpadHeight must already be
                // measured.
                Bitmap bitmap = Bitmap.createBitmap(dpadWidth, dpadHeight, Bitmap.Config.ARGB_8888);
                int width = dpadWidth;
                int height = dpadHeight;
                new StringBuilder("View : Width : ").append(dpadWidth).append(" Height : ").append(dpadHeight);
                // Corner radii of 3 percent of each side. Example: 600 x 400 gives 18 and 12.
                int marginX = width * 3 / 100;
                int marginY = height * 3 / 100;
                Canvas canvas = new Canvas(bitmap);
                Paint backgroundPaint = new Paint();
                backgroundPaint.setColor(getResources().getColor(R.color.dpad_background));
                backgroundPaint.setStyle(Paint.Style.FILL);
                backgroundPaint.setAntiAlias(true);
                RectF bounds = new RectF(0.0F, 0.0F, width, height);
                float cornerX = marginX;
                float cornerY = marginY;
                canvas.drawRoundRect(bounds, cornerX, cornerY, backgroundPaint);
                centerX = width / 2;
                centerY = height / 2;
                // radius is centerY, so every dial size follows the view height.
                int radius = centerY;
                // Corner buttons: the pressed quadrant is drawn with rounded corners, then drawn
                // again as a plain rectangle moved away from the outer edge, which squares the
                // inner corners and keeps the outer ones rounded.
                if (currentLayout.secondaryItems != null && !currentLayout.secondaryItems.isEmpty()) {
                    Paint pressedPaint = new Paint();
                    pressedPaint.setStyle(Paint.Style.FILL);
                    pressedPaint.setAntiAlias(true);
                    pressedPaint.setColor(getResources().getColor(R.color.dpad_pressed_color));
                    RectF pressedRect;
                    if (region == Anchor.TOP_RIGHT) {
                        pressedRect = new RectF(centerX, 0.0F, centerX * 2.0F, centerY);
                    } else if (region == Anchor.BOTTOM_RIGHT) {
                        pressedRect = new RectF(centerX, centerY, centerX * 2, centerY * 2);
                    } else if (region == Anchor.TOP_LEFT) {
                        pressedRect = new RectF(0.0F, 0.0F, centerX, centerY);
                    } else if (region == Anchor.BOTTOM_LEFT) {
                        pressedRect = new RectF(0.0F, centerY, centerX, centerY * 2);
                    } else {
                        pressedRect = null;
                    }
                    if (pressedRect != null) {
                        canvas.drawRoundRect(pressedRect, cornerX, cornerY, pressedPaint);
                        if (region != Anchor.TOP_RIGHT && region != Anchor.TOP_LEFT) {
                            if (region == Anchor.BOTTOM_RIGHT || region == Anchor.BOTTOM_LEFT) {
                                pressedRect.bottom -= cornerY;
                            }
                        } else {
                            pressedRect.top += cornerX;
                        }
                        canvas.drawRect(pressedRect, pressedPaint);
                    }
                    HashMap<String, Favorite> cornerButtons = currentLayout.secondaryItems;
                    // Corner icons sit at fixed percentages: "02" top right, "04" bottom right,
                    // "01" top left, "03" bottom left. Example width 600: the right icons start at
                    // x 504, the top ones at y 12.
                    if (cornerButtons.containsKey("02")) {
                        canvas.drawBitmap(loadBitmap(iconPaths.get(cornerButtons.get("02").artist + ".png")),
                                width - width * 16 / 100, width * 2 / 100, null);
                    }
                    if (cornerButtons.containsKey("04")) {
                        canvas.drawBitmap(loadBitmap(iconPaths.get(cornerButtons.get("04").artist + ".png")),
                                width - width * 16 / 100, height - height * 18 / 100, null);
                    }
                    if (cornerButtons.containsKey("01")) {
                        canvas.drawBitmap(loadBitmap(iconPaths.get(cornerButtons.get("01").artist + ".png")),
                                width * 4 / 100, width * 2 / 100, null);
                    }
                    if (cornerButtons.containsKey("03")) {
                        canvas.drawBitmap(loadBitmap(iconPaths.get(cornerButtons.get("03").artist + ".png")),
                                width * 4 / 100, height - height * 16 / 100, null);
                    }
                }
                // Integer math: centerY 200 gives dialRadius 190 and a 380 px thumbnail target.
                dialRadius = centerY * 95 / 100;
                thumbWidth = thumbHeight = (int) (dialRadius * 2.0);
                Paint ringPaint = new Paint();
                ringPaint.setColor(getResources().getColor(R.color.dpad_ring));
                ringPaint.setStyle(Paint.Style.STROKE);
                double ringWidth = centerY - dialRadius;
                // A band thinner than 10 px is widened to 10 and the disc shrinks to centerY - 10.
                // Example: centerY 150 gives dialRadius 142 and band 8, widened to 10, so the disc
                // becomes 140.
                boolean narrowRing = ringWidth < 10.0;
                if (narrowRing) {
                    ringWidth = 10.0;
                }
                float strokeWidth = (float) ringWidth;
                ringPaint.setStrokeWidth(strokeWidth);
                ringPaint.setAntiAlias(true);
                // The ring stroke is centred 7 px inside the edge, or 5 px for a widened band.
                canvas.drawCircle(centerX, centerY, centerY - (narrowRing ? 5 : 7), ringPaint);
                Paint discPaint = new Paint();
                discPaint.setColor(getResources().getColor(R.color.dpad_background));
                discPaint.setStyle(Paint.Style.FILL);
                discPaint.setAntiAlias(true);
                discPaint.setShadowLayer(3.0F, 3.0F, 3.0F, getResources().getColor(R.color.sc_shadow_color));
                if (narrowRing) {
                    dialRadius = centerY - 10;
                }
                if (TextUtils.isEmpty(currentLayout.type)) {
                    // Plain d-pad: ring, pressed quarter, center button and arrows
                    canvas.drawCircle(centerX, centerY, (float) dialRadius, discPaint);
                    int inset;
                    if (ringWidth < 10.0) {
                        inset = 10;
                    } else {
                        inset = (int) ringWidth;
                    }
                    RectF arcBounds = new RectF(centerX - radius + inset, centerY - radius + inset,
                            centerX + radius - inset, centerY + radius - inset);
                    Paint pressedPaint = new Paint();
                    pressedPaint.setColor(getResources().getColor(R.color.dpad_pressed_color));
                    pressedPaint.setAntiAlias(true);
                    pressedPaint.setStyle(Paint.Style.FILL);
                    // Quadrant wedges in canvas degrees (clockwise from three o'clock) match the
                    // touch sectors: RIGHT -45..45, BOTTOM 45..135, LEFT 135..225, TOP 225..315.
                    if (Anchor.RIGHT == region) {
                        canvas.drawArc(arcBounds, 45.0F, -90.0F, true, pressedPaint);
                    } else if (Anchor.BOTTOM == region) {
                        canvas.drawArc(arcBounds, 45.0F, 90.0F, true, pressedPaint);
                    } else if (Anchor.LEFT == region) {
                        canvas.drawArc(arcBounds, 135.0F, 90.0F, true, pressedPaint);
                    } else if (Anchor.TOP == region) {
                        canvas.drawArc(arcBounds, 225.0F, 90.0F, true, pressedPaint);
                    }
                    Paint centerPaint = new Paint();
                    Paint dotPaint = new Paint();
                    // Centre button radius is 16 percent of radius; when pressed, a circle twice
                    // that size is filled, the same area isInCenter accepts.
                    float centerRadius = radius * 0.16F;
                    if (region == Anchor.CENTER) {
                        centerPaint.setStyle(Paint.Style.FILL);
                        centerPaint.setAntiAlias(true);
                        centerPaint.setColor(getResources().getColor(R.color.dpad_pressed_color));
                        canvas.drawCircle(centerX, centerY, centerRadius * 2.0F, centerPaint);
                        dotPaint.setColor(getResources().getColor(R.color.dpad_center_pressed_color));
                    }
                    // A direction press repaints the enlarged centre area in the background
                    // colour, covering the tip of the pressed wedge.
                    if (region != null && (region == Anchor.TOP || region == Anchor.RIGHT
                            || region == Anchor.LEFT || region == Anchor.BOTTOM)) {
                        float outerRadius = centerRadius * 2.0F;
                        centerPaint.setStyle(Paint.Style.FILL);
                        centerPaint.setAntiAlias(true);
                        centerPaint.setColor(getResources().getColor(R.color.dpad_background));
                        canvas.drawCircle(centerX, centerY, outerRadius, centerPaint);
                    }
                    if (region != Anchor.CENTER) {
                        centerPaint.setColor(getResources().getColor(R.color.dpad_background));
                        centerPaint.setStyle(Paint.Style.FILL);
                        centerPaint.setAntiAlias(true);
                        centerPaint.setColor(getResources().getColor(R.color.dpad_ring));
                        canvas.drawCircle(centerX, centerY, centerRadius, centerPaint);
                        dotPaint.setColor(getResources().getColor(R.color.dpad_center));
                    }
                    dotPaint.setStyle(Paint.Style.FILL);
                    dotPaint.setAntiAlias(true);
                    canvas.drawCircle(centerX, centerY, centerRadius / 3.0F, dotPaint);
                    // The asset is drawn unrotated at the bottom and rotated by 90, 180 and -90
                    // degrees at left, top and right, each centred a third of radius in from the
                    // edge. Example: radius 200 puts the left arrow's centre at centerX - 134.
                    Bitmap arrow = loadAsset("icons/" + densityFolder + "/arrow.png");
                    Bitmap leftArrow = rotateBitmap(arrow, 90.0F);
                    canvas.drawBitmap(leftArrow, centerX - radius + radius / 3 - leftArrow.getWidth() / 2,
                            centerY - leftArrow.getHeight() / 2, null);
                    Bitmap upArrow = rotateBitmap(arrow, 180.0F);
                    canvas.drawBitmap(upArrow, centerX - upArrow.getWidth() / 2,
                            centerY - radius + radius / 3 - upArrow.getHeight() / 2, null);
                    Bitmap rightArrow = rotateBitmap(arrow, -90.0F);
                    canvas.drawBitmap(rightArrow, centerX + radius - radius / 3 - rightArrow.getWidth() / 2,
                            centerY - rightArrow.getHeight() / 2, null);
                    canvas.drawBitmap(arrow, centerX - arrow.getWidth() / 2,
                            centerY + radius - radius / 3 - arrow.getHeight() / 2, null);
                } else {
                    // Media layout: seek ring, thumbnail or text, and seek marker
                    if (touchX == -1 && touchY == -1) {
                        touchX = centerX;
                        touchY = centerY;
                    }
                    if (seekbarVisible) {
                        // The first drawing of the seek ring places the marker at twelve o'clock,
                        // (centerY - dialRadius) / 1.5 from the top.
                        if (markerX == -1.0F) {
                            seekRadius = centerY - (centerY - dialRadius) / 2.0;
                            markerX = centerX;
                            markerY = (float) ((centerY - dialRadius) / 1.5);
                        }
                        // Arc first and disc next, so only the ring band shows progress.
                        drawProgressArc(canvas, centerX, centerY);
                    }
                    canvas.drawCircle(centerX, centerY, (float) dialRadius, discPaint);
                    // Text mode: centerText alone, else the overlay icon, the title and the
                    // position | duration line.
                    if (!showThumbnail || thumbnail == null) {
                        if (textPaint == null) {
                            textPaint = new TextPaint();
                            textPaint.setAntiAlias(true);
                            textPaint.setTextSize(getResources().getDisplayMetrics().density * 16.0F);
                            textPaint.setColor(getResources().getColor(R.color.dpad_txt_color));
                        }
                        if (!TextUtils.isEmpty(centerText)) {
                            drawCenteredText(canvas, textPaint, centerText, false);
                        } else {
                            if (overlayIcon != null) {
                                canvas.drawBitmap(overlayIcon, centerX - overlayIcon.getWidth() / 2, centerY / 2.0F, null);
                            }
                            if (!TextUtils.isEmpty(titleText)) {
                                showingText = true;
                                drawCenteredText(canvas, textPaint, titleText, false);
                                if (!TextUtils.isEmpty(positionText) && !TextUtils.isEmpty(durationText)) {
                                    drawCenteredText(canvas, textPaint, positionText + "\t|\t" + durationText, true);
                                }
                            }
                        }
                    } else {
                        // Clips the thumbnail to the dial circle once: a filled circle, then the
                        // bitmap drawn with SRC_IN at the dial square's top-left corner, so only
                        // pixels inside the circle remain.
                        if (roundThumbnail == null) {
                            Bitmap source = thumbnail;
                            float midX = centerX;
                            float midY = centerY;
                            Bitmap clipped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas clipCanvas = new Canvas(clipped);
                            Paint clipPaint = new Paint();
                            int left = (int) (midX - dialRadius);
                            int top = (int) (midY - dialRadius);
                            clipPaint.setAntiAlias(true);
                            clipPaint.setFilterBitmap(true);
                            clipPaint.setDither(true);
                            clipCanvas.drawARGB(0, 0, 0, 0);
                            clipPaint.setColor(getResources().getColor(R.color.dpad_background));
                            clipCanvas.drawCircle(midX + 0.7F, midY + 0.7F, (float) dialRadius, clipPaint);
                            clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            clipCanvas.drawBitmap(source, left, top, clipPaint);
                            roundThumbnail = clipped;
                        }
                        showingText = false;
                        // The vertical offset is centerY - dialRadius - ringWidth. It stays 0,
                        // since dialRadius shrinks when the band is widened to the 10 px minimum.
                        canvas.drawBitmap(roundThumbnail, 0.0F, (float) (centerY - dialRadius - ringWidth), ringPaint);
                    }
                    // During a drag a larger pointer of radius 3 * ringWidth sits under the
                    // marker; the marker itself has radius strokeWidth.
                    if (seekbarVisible) {
                        new StringBuilder("Left :: ").append(markerX).append(" Top :: ").append(markerY);
                        Paint markerPaint = new Paint();
                        markerPaint.setAntiAlias(true);
                        markerPaint.setShadowLayer(3.0F, 3.0F, 3.0F, getResources().getColor(R.color.sc_shadow_color));
                        if (seekDragging) {
                            markerPaint.setColor(getResources().getColor(R.color.dpad_seekbar_pointer));
                            canvas.drawCircle(markerX, markerY, (float) (ringWidth * 3.0), markerPaint);
                        }
                        markerPaint.setColor(getResources().getColor(R.color.slider_progress_primary));
                        canvas.drawCircle(markerX, markerY, strokeWidth, markerPaint);
                    }
                }
                // The fresh bitmap becomes dpadView's background, replacing the previous drawing.
                dpadView.setBackground(new BitmapDrawable(bitmap));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
    }
}
