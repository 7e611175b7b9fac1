/*
 * A single instance casts an array of local files to the selected DLNA renderer, one at a time. It
 * uses a worker chosen by mediaType: ImagePlayThread for "image" and AvPlayThread for "video" or
 * "audio". mediaFiles, lastPosition, mediaType, listener, thumbnailLoader and thumbSize are read
 * by startPlayback, the workers and updateDisplay, so they have to be set first. The worker and
 * the control methods share itemPosition, itemChanged and paused, and they wake each other through
 * the lock object. Position and duration come from UPnP AVTransport queries, are parsed to
 * seconds, and go to the listener only while the screen is on.
 */
package com.torvonix.mediacast.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.common.AppResources;
import com.torvonix.mediacast.MediaCastService;
import com.torvonix.mediacast.dlna.DlnaManager;
import com.torvonix.mediacast.dlna.PauseTask;
import com.torvonix.mediacast.dlna.StartSotTask;
import com.torvonix.mediacast.dlna.control.AvTransportController;
import com.torvonix.mediacast.dlna.media.ThumbnailLoader;

import java.io.File;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

/**
 * A MediaCastController instance casts a list of local media files to a DLNA renderer
 * and reports the playback state to a {@link PlaybackListener}.
 */
public final class MediaCastController {
    private static MediaCastController instance;
    public File[] mediaFiles;
    public int itemPosition = 0;
    /**
     * Index of the last item. Stepping forward from it goes to 0, and stepping back from 0 goes to
     * it.
     */
    public int lastPosition = 0;
    public PlaybackListener listener;
    public String mediaType;
    public int thumbSize;
    public ThumbnailLoader thumbnailLoader;
    public int pendingCount;
    /**
     * Name after the last "/" of the current file, kept so the screen-on handler can redraw it.
     */
    String currentFileName;
    /**
     * Duration of the current audio or video in seconds. It is 0 when the renderer gave none.
     */
    int mediaDuration;
    protected boolean paused = false;
    Context context;
    private Thread playThread = null;
    protected boolean seeking = false;
    protected int statusCode = 0;
    /**
     * Set by queryPosition. AvPlayThread reports a position only when the last query returned a
     * value.
     */
    boolean positionAvailable = false;
    /**
     * The first-item flags make a worker check the first cast result and report onPlayFailed.
     * startPlayback sets them again for each new worker.
     */
    boolean firstImage = true;
    boolean firstMedia = true;
    int currentPosition = 0;
    /**
     * Used only for wait and notify between the workers and nextItem, previousItem and reload. It
     * is separate from the controller's own monitor, which the synchronized methods hold.
     */
    final Object lock = new Object();
    /**
     * While false, the workers skip display and progress calls to the listener.
     */
    boolean screenOn = true;
    private int pendingSeek = 0;
    /**
     * Set by nextItem, previousItem, reload and the audio/video error path. A worker clears it
     * once it has acted on the change.
     */
    boolean itemChanged = false;
    /**
     * Set by reload so that the next updateDisplay call returns without drawing.
     */
    boolean skipNextRender = false;
    /**
     * Screen broadcasts are ignored unless playback has been started.
     */
    boolean started = false;

    BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                    return;
                }
                new StringBuilder("received intent:").append(intent.getAction()).toString();
                if (started) {
                    // Screen off takes effect at once. Screen on is handled through a Handler on
                    // the thread that runs onReceive.
                    if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                        screenOn = false;
                    } else {
                        if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                            new Handler().post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Replays the current item, and for audio and video also the
                                    // duration and position, because listener updates were skipped
                                    // while the screen was off.
                                    screenOn = true;
                                    if (mediaType.equals("image")) {
                                        updateDisplay(itemPosition, currentFileName);
                                    } else if (mediaType.equals("video")
                                            || mediaType.equals("audio")) {
                                        updateDisplay(itemPosition, currentFileName);
                                        listener.onDurationChanged(mediaDuration);
                                        // a position of 356400 s (99:00:00) is shown as the full duration
                                        if (currentPosition == 356400) {
                                            listener.onPositionChanged(mediaDuration);
                                        } else {
                                            listener.onPositionChanged(currentPosition);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts playback process.
     *
     * <p>Method initializes process of media playback. Depending of media type
     * run different threads that process medias and support GUI.
     */
    public final synchronized void startPlayback() {
        // On Android O and later, MediaCastService is started in the foreground with the start
        // action, and stopPlayback stops it again.
        started = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intentStartForeground = new Intent(context,
                    MediaCastService.class);
            intentStartForeground
                    .setAction("ACTION_START_FOREGROUND_SERVICE");
            context.startForegroundService(intentStartForeground);
        }
        paused = false;

        if (mediaType.equals("image")) {

            // A worker is created only when none exists. Calling again while one runs just clears
            // paused. A mediaType other than the three handled ones starts no worker.
            if (playThread == null) {
                firstImage = true;
                playThread = new Thread(new ImagePlayThread(this));
                playThread.start();
                new StringBuilder().append("stared startPlayImageThread ").append(playThread)
                        .toString();
            }
        } else if (mediaType.equals("video") || mediaType.equals("audio")) {
            if (playThread == null) {
                firstMedia = true;
                playThread = new Thread(new AvPlayThread(this));
                playThread.start();
            }
        }
    }

    /**
     * Stops playback process.
     *
     * <p>Stops the foreground service and interrupts the playback thread.
     *
     * @param disconnect whether playback on the DLNA side is stopped too
     */
    public final synchronized void stopPlayback(boolean disconnect) {
        started = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intentStopForeground = new Intent(context,
                    MediaCastService.class);
            intentStopForeground
                    .setAction("ACTION_STOP_FOREGROUND_SERVICE");
            context.stopService(intentStopForeground);

        }
        Log.e("MediaCastController", "onDestroy: mmediaplayThread: " + playThread);
        // The interrupt makes the worker's wait or sleep throw InterruptedException, and the
        // worker returns. Clearing playThread lets the next startPlayback create a fresh worker.
        if (playThread != null) {
            Log.e("MediaCastController", "interrupting mmediaplayThread: " + playThread);
            playThread.interrupt();
            playThread = null;
        }
        // AvPlayThread itself calls this with true when the only file fails on the renderer.
        if (disconnect) {
            DlnaManager.getInstance(context).stopPlayback();
        }
    }

    /**
     * Pause playback process.
     *
     * <p>Runs a {@link PauseTask} thread when the DLNA manager is enabled and
     * connected, and marks the playback as paused.
     */
    public final synchronized void pause() {
        DlnaManager manager = DlnaManager.getInstance(context);
        // The PauseTask runs on its own thread, so this method does not wait for the renderer.
        // paused is set even when nothing was sent.
        if (manager.enabled && manager.connected) {
            new Thread(new PauseTask(manager)).start();
        }
        paused = true;
    }

    /**
     * Runs a {@link StartSotTask} thread when the DLNA manager is enabled and
     * connected, and clears the paused mark, so the next toggle pauses again.
     */
    public final synchronized void resume() {
        DlnaManager manager = DlnaManager.getInstance(context);
        if (manager.enabled && manager.connected) {
            new Thread(new StartSotTask(manager)).start();
        }
        // AvPlayThread also clears paused when it casts a new file, and nextItem, previousItem and
        // reload clear it too.
        paused = false;
    }

    /**
     * Queries current media position.
     *
     * <p>Method queries how much time elapsed from the beginning of currently
     * played media file. It is done via sending UPnP query.
     *
     * @return Current playback position of the stream being played in seconds.
     */
    final synchronized int queryPosition() {
        DlnaManager manager = DlnaManager.getInstance(context);
        // The empty start value stays when the manager is not enabled or connected, which gives
        // the same result as a failed query: 0 with positionAvailable false.
        String position = "";
        if (manager.enabled && manager.connected) {
            Device device = manager.session.deviceListManager.getSelectedDevice();
            if (device != null) {
                Service avService = device
                        .getService("urn:schemas-upnp-org:service:AVTransport:1");
                if (avService != null) {
                    Action getPosition = avService.getAction("GetPositionInfo");
                    if (getPosition != null) {
                        // The InstanceID argument is filled with
                        // AvTransportController.getLocalIpAddress().
                        getPosition.setArgumentValue("InstanceID", AvTransportController
                                .getLocalIpAddress());
                        if (getPosition.postControlAction()) {
                            position = getPosition.getArgumentValue("RelTime");
                        } else {
                            position = null;
                        }
                    } else {
                        position = null;
                    }
                } else {
                    position = null;
                }
            } else {
                position = null;
            }
        }
        if (position != null && !position.isEmpty()) {
            positionAvailable = true;
            // RelTime "01:02:03" gives 3600 + 120 + 3 = 3723 seconds.
            return parseTime(position);
        } else {
            positionAvailable = false;
            return 0;

        }
    }

    /**
     * Queries current media duration.
     *
     * <p>Method queries duration of the media file.
     *
     * @return The total length of the media being played in seconds.
     */
    final synchronized int queryMediaDuration() {
        DlnaManager manager = DlnaManager.getInstance(context);
        String duration = "";
        if (manager.enabled && manager.connected) {
            Device device = manager.session.deviceListManager.getSelectedDevice();
            if (device != null) {
                Service avService = device
                        .getService("urn:schemas-upnp-org:service:AVTransport:1");
                if (avService != null) {
                    Action getMediaInfo = avService.getAction("GetMediaInfo");
                    if (getMediaInfo != null) {
                        getMediaInfo.setArgumentValue("InstanceID", AvTransportController
                                .getLocalIpAddress());
                        if (getMediaInfo.postControlAction()) {
                            duration = getMediaInfo.getArgumentValue("MediaDuration");

                        } else {
                            duration = null;
                        }
                    } else {
                        duration = null;
                    }
                } else {
                    duration = null;
                }
            } else {
                duration = null;
            }
        }
        // A null or empty duration parses to 0, which AvPlayThread reads as no duration and moves
        // to the next item once the renderer plays.
        int totalTime = parseTime(duration);
        new StringBuilder("mMediaDuration after getMediaInfo int: ").append(totalTime)
                .append("str: ").append(duration).toString();
        return totalTime;
    }

    /**
     * Builds a {@link DisplayState} for the file at {@code position} and hands it to the
     * listener. A {@code null} file name reports a missing network connection instead.
     */
    void updateDisplay(int position, String fileName) {
        // reload sets this flag, so the first redraw after a reload is dropped and the flag is
        // cleared.
        if (skipNextRender) {
            skipNextRender = false;
            return;
        }
        Bitmap bmp = null;
        String filePath;
        String errorMessage;
        Bitmap iconImg;
        if (fileName != null) {
            String thumbPath = mediaFiles[position].getAbsolutePath();
            // The thumbnail loader is picked by thumbnailLoader.type and the icon by mediaType, so
            // the two fields are read separately.
            if (thumbnailLoader.type.equals("image")) {
                bmp = ThumbnailLoader.loadImageThumbnail(thumbPath, thumbSize, thumbSize);
            } else if (thumbnailLoader.type.equals("video")) {
                bmp = thumbnailLoader.loadVideoThumbnail(thumbPath, thumbSize, thumbSize);
            } else {
                bmp = thumbnailLoader.loadAudioThumbnail(thumbPath, thumbSize, thumbSize);
            }
            filePath = mediaFiles[position].getAbsolutePath();
            if (mediaType.equals("image")) {
                iconImg = BitmapFactory.decodeResource(context.getResources(),
                        AppResources.drawable.img_icon);
            } else if (mediaType.equals("audio")) {
                iconImg = BitmapFactory.decodeResource(context.getResources(),
                        AppResources.drawable.audio_icon);
            } else if (mediaType.equals("video")) {
                iconImg = BitmapFactory.decodeResource(context.getResources(),
                        AppResources.drawable.video_icon);
            } else {
                iconImg = null;
            }
            errorMessage = null;
        } else {
            errorMessage = "No network connection";
            iconImg = null;
            filePath = null;
        }
        DisplayState displayState = new DisplayState(bmp, fileName, iconImg, errorMessage, filePath);
        displayState.mediaType = mediaType;
        new StringBuilder("reinitialised UI: ")
                .append(fileName).append("paused: ")
                .append(paused).append("bitmap:").append(bmp)
                .toString();
        // The listener runs on the calling thread: a worker thread, or the thread of the screen-on
        // Handler.
        listener.onDisplayUpdate(displayState);
    }

    /**
     * Creates a new MediaCastController instance.
     *
     * <p>When created a controller adds a receiver that listens for the screen
     * being turned on and off.
     *
     * @param context Valid Android context, either activity context or
     *                application context.
     * @see #getInstance(Context)
     */
    private MediaCastController(Context context) {
        this.context = context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // The receiver stays registered on the context of the first getInstance call.
        context.registerReceiver(screenReceiver, intentFilter);

    }

    /**
     * Returns the global MediaCastController instance.
     *
     * <p>A context of first call is used during an apps lifetime.
     *
     * @param context Valid Android context
     * @return Global {@link MediaCastController} instance.
     */
    public static MediaCastController getInstance(Context context) {
        // The check has no lock, so the first caller's context is the one the instance keeps.
        if (instance == null) {
            instance = new MediaCastController(context);
        }
        return instance;
    }

    /**
     * Formats an amount of seconds as HH:MM:SS, capped at 99:59:59.
     */
    public static String formatTime(int seconds) {
        if (seconds <= 0) {
            return "00:00:00";
        } else {
            // For 59 seconds, min is 0, giving "00:00:59". For 3725 seconds, min is 62 and the
            // hour branch runs.
            int min = seconds / 60;
            int sec;
            if (min < 60) {

                sec = seconds % 60;
                return "00:" + padTwoDigits(min) + ":" + padTwoDigits(sec);
            } else {
                int hour = min / 60;
                // A value of 360000 seconds or more has hour above 99 and is capped. 356400
                // seconds gives "99:00:00".
                if (hour > 99) {
                    return "99:59:59";
                }
                min = min % 60;
                // For 3725 seconds: hour 1, min 62 % 60 = 2, sec 3725 - 3600 - 120 = 5, giving
                // "01:02:05".
                sec = seconds - (hour * 3600) - (min * 60);
                return "" + padTwoDigits(hour) + ":"
                        + padTwoDigits(min) + ":" + padTwoDigits(sec);
            }
        }
    }

    /**
     * Parses string with time shown in format HH:MM:SS or MM:SS and returns the
     * amount of seconds.
     *
     * @param formattedTime Time in format HH:MM:SS or MM:SS
     * @return amount of seconds
     */
    private static int parseTime(String formattedTime) {
        int time = 0;
        if (TextUtils.isEmpty(formattedTime)) {
            return 0;
        }
        // Any token count other than 2 or 3 leaves time at 0.
        String[] tokens = formattedTime.split(":");
        try {
            if (tokens.length == 3) {
                time += Integer.parseInt(tokens[0]) * 60 * 60;
                time += Integer.parseInt(tokens[1]) * 60;
                time += Integer.parseInt(tokens[2]);
            } else if (tokens.length == 2) {
                time += Integer.parseInt(tokens[0]) * 60;
                time += Integer.parseInt(tokens[1]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * 0 to 9 gain a leading zero and 10 to 99 are returned as is. Any other value becomes "00".
     */
    private static String padTwoDigits(int t) {
        return t >= 0 && t < 10 ? "0" + Integer.toString(t)
                : (t >= 10 && t <= 99 ? String.valueOf(t) : "00") ;
    }

    Thread seekThread = null;

    /**
     * Set the play position of the currently playing video.
     *
     * <p>A seek still running is interrupted first.
     *
     * @param position Seek time in format 00:00:00.
     */
    public final synchronized void seek(final String position) {
        if (seekThread != null) {
            seekThread.interrupt();
            seekThread = null;
        }
        // Each seek runs on its own thread, so the caller is not blocked by the UPnP request.
        seekThread = new Thread() {
            @Override
            public void run() {
                // While seeking is set, AvPlayThread still polls but does not report positions.
                seeking = true;
                boolean success = false;

                DlnaManager manager = DlnaManager.getInstance(context);

                if (manager.enabled && manager.connected) {
                    Device device = manager.session.deviceListManager.getSelectedDevice();
                    if (device != null) {
                        Service avService = device
                                .getService("urn:schemas-upnp-org:service:AVTransport:1");
                        if (avService != null) {
                            Action seek = avService.getAction("Seek");
                            if (seek != null) {
                                seek.setArgumentValue("InstanceID", AvTransportController
                                        .getLocalIpAddress());
                                seek.setArgumentValue("Unit", "REL_TIME");
                                // The target is sent as given, in REL_TIME form such as
                                // "00:01:30".
                                seek.setArgumentValue("Target", position);
                                success = seek.postControlAction();
                            } else {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                }

                // After a successful Seek, seeking stays set for one more second, so the poll loop
                // skips position reports during that time.
                if (success ) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                        // An interrupted sleep returns with seeking still set. The seek thread
                        // that replaced this one clears it when it finishes.
                        return;
                    }

                }
                seeking = false;
            }
        };
        seekThread.start();
    }

    public final boolean isPaused() {
        return paused;
    }

    public final synchronized void nextItem() {
        paused = false;
        // itemChanged is set before the notify, so the woken worker sees the change and does not
        // advance the index again.
        itemChanged = true;
        // With lastPosition 3, index 3 goes to 0 and any other index goes up by one.
        if (itemPosition == lastPosition) {
            itemPosition = 0;
        } else {
            itemPosition = itemPosition + 1;
        }
        synchronized (lock) {
            // This wakes the waiting worker early, and it casts the item at the new index.
            lock.notify();
        }
    }

    public final synchronized void previousItem() {
        paused = false;
        itemChanged = true;
        // From index 0 this goes to lastPosition, so stepping back from the first item reaches the
        // last.
        if (itemPosition == 0) {
            itemPosition = lastPosition;
        } else {
            itemPosition = itemPosition - 1;
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * The index is left as it is, so the worker casts the current item again, and skipNextRender
     * drops the first redraw after that.
     */
    public final synchronized void reload() {
        itemChanged = true;
        paused = false;
        skipNextRender = true;
        synchronized (lock) {
            lock.notify();
        }

    }


}
