/*
 * Coordinates one voice-streaming session with the device whose address is deviceIp. When no link
 * exists, startStreaming runs ConnectTask: it checks reachability, sets up the microphone and its
 * audio effects, starts NSD discovery and waits for onServiceResolved, which opens the TCP control
 * link, creates the UDP endpoint, starts recording and marks the sender connected. When a link is
 * already up, StartTask switches audio sending on and sends the start command; StopTask does the
 * reverse. teardown releases the control link, discovery, recorder, effects and socket, and is the
 * common exit on every failure, connectivity loss included. The tasks' background thread and the
 * NSD and broadcast callbacks all read and write the fields below.
 */
package com.torvonix.messages;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.messages.audio.capture.AudioEffectHolder;
import com.torvonix.messages.audio.capture.MicrophoneManager;
import com.torvonix.messages.audio.capture.RecordingTask;

import java.net.InetAddress;

public final class StreamManager implements DiscoveryCallback {
    private static StreamManager instance;
    private final String logTag = "VoiceStream:StreamManager";
    Context context = null;
    private PcmSender sender = null;
    private RtpEndpoint rtpSocket = null;
    /**
     * Target device address, set by the caller before startStreaming; NSD results are matched
     * against it and UDP audio is sent to it.
     */
    public String deviceIp = null;
    /**
     * Latest state string from NsdDiscovery; ConnectTask waits while it is DISCOVERING, and
     * teardown clears it.
     */
    private String discoveryState = null;
    private Thread streamThread = null;
    /**
     * Set by StartTask or a successful ConnectTask and cleared by StopTask; isActive reports it.
     */
    private boolean streamStarted = false;
    public ControlCallback controlCallback = null;
    /**
     * Set by ConnectTask just before it waits for resolution, and cleared by teardown or a failed
     * connect; together with sender.connected it decides between ConnectTask and StartTask.
     */
    private boolean initialised = false;
    /**
     * True while a connect attempt may still send the start command; runStopTask clears it to
     * prevent that.
     */
    public boolean connecting = false;
    private ControlClient controlClient = null;
    public ConnectTask connectTask = null;
    StopTask stopTask = null;
    StartTask startTask = null;
    /**
     * Status code shown if ConnectTask fails; each attempt resets it to 2.
     */
    int errorCode = 0;
    int connectionState = 0;
    /**
     * Static so that teardown can drop it and setupMicrophone can fetch it again;
     * NsdDiscovery.init still returns the same singleton.
     */
    private static NsdDiscovery discovery = null;
    private static NetworkMonitor networkMonitor = null;

    /**
     * Makes this object the callback of the control client and network monitor, and registers the
     * connectivity receiver on the given context.
     */
    private StreamManager(Context context) {
        this.controlClient = ControlClient.init(this);
        networkMonitor = NetworkMonitor.init(this);
        networkMonitor.context = context;
        networkMonitor.connectivityManager = (ConnectivityManager)networkMonitor.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter filterObj = new IntentFilter();
        filterObj.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkMonitor.context.registerReceiver(networkMonitor.connectivityReceiver, filterObj);
        this.context = context;
    }

    /**
     * Returns null until init has run; NsdDiscovery calls teardown through it.
     */
    protected static StreamManager getInstance() {
        return instance;
    }

    /**
     * Later calls reuse the instance built with the first context, but every call switches audio
     * to communication mode.
     */
    public static StreamManager init(Context context) {
        if (instance == null) {
            instance = new StreamManager(context);
        }
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
        return instance;
    }

    /**
     * Requires a non-null sender, which ConnectTask creates just before; also binds NsdDiscovery
     * to the context.
     */
    private boolean setupMicrophone() {
        try {
            discovery = NsdDiscovery.init(this);
            discovery.context = context;

            MicrophoneManager mic = sender.microphone;
            // The recorder buffer is four frames, at the configured rate, mono, 16-bit PCM: a
            // frameSize of 1920 bytes gives 7680 bytes.
            mic.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mic.readConfig.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mic.readConfig.frameSize * 4);
            mic.audioEffects = new AudioEffectHolder(mic.audioRecord.getAudioSessionId());

            AudioEffectHolder audioEffectHolder = mic.audioEffects;
            // Each effect is attached to the recorder's session only if the platform offers it and
            // none is held yet; create may still return null, and the effect then stays off.
            if (AcousticEchoCanceler.isAvailable() && audioEffectHolder.echoCanceler == null) {
                audioEffectHolder.echoCanceler = AcousticEchoCanceler.create(audioEffectHolder.audioSessionId);
                if (audioEffectHolder.echoCanceler != null) {
                    audioEffectHolder.echoCanceler.setEnabled(true);
                } else {
                    Log.e("AudioPostProcessEffect", "AutoGainControl disabled");
                }
            } else {
                Log.e("AudioPostProcessEffect", "This device don't support EchoCanceler");
            }

            audioEffectHolder = mic.audioEffects;
            if (NoiseSuppressor.isAvailable() && audioEffectHolder.noiseSuppressor == null) {
                audioEffectHolder.noiseSuppressor = NoiseSuppressor.create(audioEffectHolder.audioSessionId);
                if (audioEffectHolder.noiseSuppressor != null) {
                    audioEffectHolder.noiseSuppressor.setEnabled(true);
                } else {
                    Log.e("AudioPostProcessEffect", "NoiseSuppressor disabled");
                }
            } else {
                Log.e("AudioPostProcessEffect", "This device don't support NoiseSuppressor");
            }

            audioEffectHolder = mic.audioEffects;
            if (AutomaticGainControl.isAvailable() && audioEffectHolder.gainControl == null) {
                audioEffectHolder.gainControl = AutomaticGainControl.create(audioEffectHolder.audioSessionId);
                if (audioEffectHolder.gainControl != null) {
                    audioEffectHolder.gainControl.setEnabled(true);
                } else {
                    Log.e("AudioPostProcessEffect", "AutoGainControl disabled");
                }
            } else {
                Log.e("AudioPostProcessEffect", "This device don't support AutoGainControl");
            }

            "Microphone created, ".concat(String.valueOf(mic.readConfig.sampleRate)).concat(" hz");
            // paused marks the recorder as created but not started; onServiceResolved starts
            // recording only when it is set.
            mic.paused = true;
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo serviceInfo) {
        "HostAddr: ".concat(String.valueOf(serviceInfo.getHost().getHostAddress()));
        "port: ".concat(String.valueOf(serviceInfo.getPort()));
        // Acts only while a connect attempt is waiting: a sender exists but is not yet connected,
        // and a device address is set.
        if (sender != null) {
            if (!sender.connected && !TextUtils.isEmpty(deviceIp)) {
                // Connects the control link to the host and port that the NSD service advertised.
                if (controlClient.connect(serviceInfo.getHost().getHostAddress(), serviceInfo.getPort())) {
                    rtpSocket          = new RtpEndpoint();
                    // The UDP destination port is the server's reply to the opcode 4 query, which
                    // is 0 when that query failed.
                    rtpSocket.port     = controlClient.serverVersion;

                    RtpEndpoint sink = rtpSocket;
                    // Audio goes to deviceIp rather than to the resolved host; NsdDiscovery
                    // reports a service only when the two addresses match.
                    String address = deviceIp;
                    if (address != null) {
                        try {
                            sink.address = InetAddress.getByName(address);
                        }
                        catch (Exception e) {
                            throw new RuntimeException(e.getMessage());
                        }
                    }

                    sender.rtpSocket         = rtpSocket;
                    // Setting this releases ConnectTask from its wait loop.
                    sender.connected         = true;

                    MicrophoneManager mic = sender.microphone;
                    if (mic.paused) {
                        try {
                            if (mic.audioRecord != null) {
                                mic.audioRecord.startRecording();
                                mic.recording = true;
                            } else {
                                Log.e("MicrophoneManager", "Error starting, microphone was stopped or not created, use createMicrophone() before start()");
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        Thread thread = new Thread(new RecordingTask(mic));
                        thread.start();
                    } else {
                        Log.e("MicrophoneManager", "Microphone no created, MicrophoneManager not enabled");
                    }

                    // Sends opcode 5 as a 5-byte frame directly on the control stream, in the same
                    // framing ControlClient's send methods use; write errors are only printed.
                    ControlClient client = controlClient;
                    byte[] data = new byte[5];
                    data[0] = (byte)5;
                    try {
                        if (client.output != null) {
                            if (client.connected) {
                                client.output.write(data, 0, 5);
                            }
                        }
                    }
                    catch (Exception e3) {
                        e3.printStackTrace();
                    }

                    return;
                } else {
                    // A control connection that cannot be opened reports code 2 and ends the
                    // session.
                    StatusNotifier.showError(2);
                    teardown();
                }
            }
        }
    }

    @Override
    public final void onDiscoveryState(String state) {
        // ConnectTask polls this value while it waits for a previous discovery to stop.
        discoveryState = state;
    }

    @Override
    public final void onConnectivityChanged(boolean connected) {
        // Only a loss of connectivity acts, showing code 14 and tearing down; a regained network
        // starts nothing.
        if (!connected) {
            StatusNotifier.showError(14);
            teardown();
        }
    }

    /**
     * With a device address but no ready link it starts a new ConnectTask, cancelling any earlier
     * one; with an established link it runs StartTask; with no address it reports code 6 and tears
     * down. It returns false only in that last case or on an exception.
     */
    public final boolean startStreaming() {
        try {
            if (TextUtils.isEmpty(deviceIp) || !initialised || !sender.connected) {
                if (!TextUtils.isEmpty(deviceIp)) {
                    if (connectTask != null) {
                        // cancel(true) interrupts the old task's sleep, and a cancelled AsyncTask
                        // skips onPostExecute, so the old attempt does not tear this one down.
                        connectTask.cancel(true);
                        connectTask = null;
                    }
                    this.connecting = true;
                    connectTask = new ConnectTask((byte) 0);
                    connectTask.execute(new Void[0]);
                    return true;
                }
                StatusNotifier.showError(6);
                teardown();
                return false;
            }
            if (startTask != null) {
                startTask.cancel(true);
                startTask = null;
            }
            startTask = new StartTask((byte) 0);
            startTask.execute(new Void[0]);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void runStopTask() {
        try {
            // Clearing connecting first stops a running ConnectTask from sending the start command
            // when it finishes.
            connecting = false;
            if (stopTask != null) {
                stopTask.cancel(true);
                stopTask = null;
            }
            stopTask = new StopTask((byte) 0);
            stopTask.execute(new Void[0]);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void teardown() {
        // Releases in this order: queue the stop task, close the control link, stop NSD discovery,
        // then release the recorder, its effects and the UDP socket.
        runStopTask();
        if (controlClient != null) {
            controlClient.disconnect();
        }

        if (streamThread != null) {
            streamThread.interrupt();
            streamThread = null;
        }

        // Discovery is stopped only if a listener was built and a manager obtained; the static
        // field is cleared either way, so the next setup binds again.
        if (discovery != null) {
            NsdDiscovery discovery = StreamManager.discovery;
            if (discovery.discoveryListener != null && discovery.nsdManager != null) {
                discovery.nsdManager.stopServiceDiscovery(discovery.discoveryListener);
            }

            StreamManager.discovery = null;
        }

        // Clearing the state also ends ConnectTask's wait for a previous discovery to stop.
        discoveryState = null;

        if (sender != null) {
            sender.connected = false;  // Disconnect connected sender.

            MicrophoneManager mic = sender.microphone;
            mic.recording = false;
            mic.paused    = false;

            // The recorder is stopped and released before the effects attached to its session.
            if (mic.audioRecord != null) {
                mic.audioRecord.setRecordPositionUpdateListener(null);
                mic.audioRecord.stop();
                mic.audioRecord.release();
                mic.audioRecord = null;
            }

            if (mic.audioEffects != null) {
                AudioEffectHolder audioEffectHolder = mic.audioEffects;
                if (audioEffectHolder.echoCanceler != null) {
                    audioEffectHolder.echoCanceler.setEnabled(false);
                    audioEffectHolder.echoCanceler.release();
                    audioEffectHolder.echoCanceler = null;
                }

                audioEffectHolder = mic.audioEffects;
                if (audioEffectHolder.noiseSuppressor != null) {
                    audioEffectHolder.noiseSuppressor.setEnabled(false);
                    audioEffectHolder.noiseSuppressor.release();
                    audioEffectHolder.noiseSuppressor = null;
                }

                audioEffectHolder = mic.audioEffects;
                if (audioEffectHolder.gainControl != null) {
                    audioEffectHolder.gainControl.setEnabled(false);
                    audioEffectHolder.gainControl.release();
                    audioEffectHolder.gainControl = null;
                }
            }

            if (rtpSocket != null) {
                rtpSocket.socket.close();
                rtpSocket = null;
            }

            // Nulling sender ends ConnectTask's wait loop, and StartTask, StopTask and
            // onServiceResolved then skip the sender.
            sender = null;
        }

        initialised = false;
    }

    /**
     * True while audio is being streamed or a connect attempt is still pending.
     */
    public final boolean isActive() {
        return streamStarted || connecting;
    }

    final class StartTask extends AsyncTask<Void, Void, Void> {
        private StartTask() {
        }

        StartTask(byte ignored) {
            this();
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
        }

        /**
         * Runs on the AsyncTask background thread; it requires a sender and a network, then turns
         * audio sending on before sending the start command.
         */
        protected final Void doInBackground(final Void... params) {
            // teardown may have dropped the sender since this task was queued.
            if (sender != null && networkMonitor != null && networkMonitor.isNetworkAvailable()) {
                sender.remoteStreamActive = true;
                streamStarted = true;
                controlClient.sendStart();
            }

            return null;
        }
    }

    final class StopTask extends AsyncTask<Void, Void, Void> {
        private StopTask() {
        }

        StopTask(byte ignored) {
            this();
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
        }

        /**
         * Clears streamStarted in every case; the stop command is sent only with a network, and
         * sendStop writes nothing once the control link has been closed.
         */
        protected final Void doInBackground(final Void... params) {
            if (sender != null) {
                sender.remoteStreamActive = false;
            }
            streamStarted = false;
            if (networkMonitor.isNetworkAvailable()) {
                controlClient.sendStop();
            }
            return null;
        }
    }

    /**
     * Runs the connect sequence off the main thread: reachability check, microphone setup and NSD
     * discovery. It then waits up to a minute for onServiceResolved to mark the sender connected
     * and sends the start command if still connecting.
     */
    public final class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        private ConnectTask() {
        }

        public ConnectTask(byte ignored) {
            this();
        }

        /**
         * Runs on the main thread after publishProgress and shows progress code 16.
         */
        protected final void onProgressUpdate(final Void[] array) {
            StatusNotifier.showProgress(16);
        }

        protected final Boolean doInBackground(final Void... params) {
            this.publishProgress();
            // Code 2 is the default, reported when the wait below times out or when a later step
            // fails without setting its own code.
            errorCode = 2;
            connectionState = 0;

            "doInBackground: initialised: ".concat(String.valueOf(initialised));
            // initialised is checked first, so an uninitialised run never reads sender.connected
            // on a null sender.
            if (!initialised || !sender.connected) {
                if (deviceIp != null) {
                    " Device IP == ".concat(String.valueOf(deviceIp));
                    // The all-zeros address is refused, and the attempt fails with the default
                    // code 2.
                    if (!deviceIp.equals("0.0.0.0")) {
                        if (streamThread != null) {
                            streamThread.interrupt();
                            streamThread = null;
                        }
                        // A sender left from an earlier attempt is torn down first, which also
                        // clears initialised and the discovery field. The stop task that teardown
                        // queues would run after this attempt, so it is cancelled, and connecting
                        // keeps its value.
                        if (sender != null) {
                            boolean stillConnecting = connecting;
                            teardown();
                            stopTask.cancel(true);
                            connecting = stillConnecting;
                            sender = null;
                        }
                        sender = new PcmSender();
                        try {
                            "doInBackground: discoveryState: ".concat(String.valueOf(discoveryState));
                            // A previous discovery that is still running is waited out until its
                            // stopped callback or a teardown clears the state; this wait has no
                            // time limit.
                            if (discoveryState != null) {
                                if (discoveryState.equals("DISCOVERING")) {
                                    while (discoveryState != null && !discoveryState.equals("STOPPED")) {
                                        Thread.sleep(50L);
                                    }
                                }
                            }

                            // isReachable also returns false when there is no network, so an empty
                            // address gives code 6 and any other failure here gives code 5.
                            boolean reachable = networkMonitor.isReachable(deviceIp);
                            if (TextUtils.isEmpty(deviceIp) || !reachable) {
                                if (TextUtils.isEmpty(deviceIp)) {
                                    errorCode = 6;
                                }
                                else if (!reachable) {
                                    errorCode = 5;
                                }
                                else if (!networkMonitor.isNetworkAvailable()) {
                                    errorCode = 3;
                                }
                                return false;
                            }
                            if (!setupMicrophone()) {
                                errorCode = 2;
                                return false;
                            }

                            // setupMicrophone, just above, set this field.
                            NsdDiscovery discovery =   StreamManager.discovery;
                            String      ip        =   deviceIp;
                            discovery.nsdManager  =   (NsdManager)discovery.context.getSystemService           (Context.NSD_SERVICE);
                            discovery.deviceIp     =   ip;
                            // The target service name is Voice followed by the device address,
                            // which onServiceFound matches exactly.
                            discovery.expectedServiceName =   "Voice" + discovery.deviceIp;

                            // The listener must exist before discoverServices receives it.
                            discovery.startDiscovery();
                            discovery.nsdManager.discoverServices("_18pvoice._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery.discoveryListener);

                            // Set before the wait. If teardown runs meanwhile, it resets this to
                            // false and nulls sender, which ends the loop. A service that has not
                            // resolved within a minute, the screensaver's NSD search time, fails
                            // the attempt with the default code.
                            initialised = true;
                            long deadline = SystemClock.uptimeMillis() + 60000L;
                            while (sender != null && !sender.connected) {
                                if (SystemClock.uptimeMillis() > deadline) {
                                    return false;
                                }
                                Thread.sleep(50L);
                            }
                            // A null sender here means teardown ran during the wait.
                            if (sender == null) {
                                return false;
                            }
                        }
                        catch (Exception e) {
                            // An interrupted sleep after cancel(true) also lands here, but a
                            // cancelled task skips onPostExecute, so nothing is shown for it.
                            errorCode = 1;
                            return false;
                        }
                    }
                    else {
                        return false;
                    }
                }
            }

            "returning doInBackground: initialised: ".concat(String.valueOf(initialised));
            // Runs that are already initialised and connected skip setup and come straight here;
            // one whose earlier attempt is still unresolved sets up afresh. The start command goes
            // out only if runStopTask has not cleared connecting meanwhile.
            if (connecting && initialised && sender.connected && controlClient.sendStart()) {
                sender.remoteStreamActive = true;
                streamStarted = true;
                return true;
            }
            // A run that is connected but did not send start, for example after runStopTask,
            // returns initialised, so no teardown follows.
            return initialised;
        }

        @Override
        protected final void onPostExecute(final Boolean b) {
            // Runs on the main thread; any failed attempt clears initialised, shows its error code
            // and progress code 17, then tears the session down.
            if (!b) {
                initialised = false;

                StatusNotifier.showError(errorCode);
                StatusNotifier.showProgress(17);
                teardown();
            }
        }
    }
}
