/*
 * Runs the messaging code against a mosquitto broker that a script starts on a free loopback port,
 * and reads the broker's log file to see what the clients did. setUp resets the client-id counter,
 * starts the broker, reports a connected Wi-Fi network, and hands the MessagingService and Paho
 * MqttService binders to bindService. Some tests start the app as a registered user and watch
 * BROKER_CONNECTION_UPDATE broadcasts for status 1 or 0. Others call the service binder directly
 * and collect its replies through a Messenger. tearDown clears the preferences, stops the broker
 * and, when the app was started, waits for the report that the connection was lost.
 */
package com.torvonix.softcontroller.messagingservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.torvonix.aidl.IMessagingService;
import com.torvonix.softcontroller.messagingservice.client.ConnectionCounter;
import com.torvonix.softcontroller.messagingservice.client.MqttConnectionManager;
import com.torvonix.softcontroller.messagingservice.core.MessagingService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Messaging: the broker connection service and the MessagingService binder, against mosquitto on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MsgBrokerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private Process broker;
    private File brokerLog;
    private int port;
    /**
     * Filled by the handler in replyBundle whenever the main looper runs, which waitFor does
     * between checks.
     */
    private final List<Message> replies = new ArrayList<>();
    /**
     * Set by startApp, so tearDown knows a connection-lost report will follow the broker's stop.
     */
    private boolean started;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Client ids count connections process-wide; each test starts from the first.
        ConnectionCounter.getInstance().count = 1;
        // Both the broker's port and any port a test wants closed come from freePort, so tests do
        // not depend on a fixed port.
        port = freePort();
        brokerLog = tmp.newFile("broker.log");
        startBroker();
        // Reports an active, connected Wi-Fi network; returningNetworkStartsTheConnection clears
        // it before starting the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The binders of the app's MessagingService and of Paho's MqttService, as bindService hands them.
        MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MessagingService.class),
                new ComponentName(app, MessagingService.class), messaging.onBind(new Intent()));
        MqttService mqtt = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MqttService.class),
                new ComponentName(app, MqttService.class), mqtt.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        // The service outlives the test: unregistered, its retries after the broker goes find nothing to do.
        app.getSharedPreferences("shared_pref", 0).edit().clear().commit();
        // Counts the status-0 reports already seen, so the wait below needs one more than this
        // number.
        int lost = Collections.frequency(brokerStatuses(), 0);
        if (broker != null) {
            broker.destroy();
            broker.waitFor();
        }
        if (started) {
            // Its connection-lost report lands on this test's looper, not the next one's.
            waitFor(() -> Collections.frequency(brokerStatuses(), 0) > lost);
        }
    }

    private void startBroker() throws Exception {
        // split with limit -1 keeps trailing empty pieces, so n occurrences of " running" give n +
        // 1 pieces: an empty log gives 1 and one start line gives 2. Waiting for more than before
        // also detects a restart on the same log file.
        final int runs = log().split(" running", -1).length;
        // mosquitto flushes its log file, not its stdout.
        broker = new ProcessBuilder("sh", "stubs/mosquitto/start.sh", Integer.toString(port), brokerLog.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        waitFor(() -> log().split(" running", -1).length > runs);
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(brokerLog.toPath()), "UTF-8");
    }

    /**
     * Port 0 lets the system pick a port, and the socket is closed before the number is returned,
     * so nothing holds the port afterwards.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds (Paho works on its own threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 20 s limit is shared by every wait in this class, broker start-up included.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Stores the registration flag, gamer id and broker address and port that startApp needs in
     * place before the app starts.
     */
    private void registerUser(int brokerPort) {
        app.getSharedPreferences("shared_pref", 0).edit().putBoolean("is_user_registered", true)
                .putString("gamer_id", "g7").putString("broker_ip", "127.0.0.1")
                .putString("broker_port", Integer.toString(brokerPort)).commit();
    }

    private List<Integer> brokerStatuses() {
        List<Integer> statuses = new ArrayList<>();
        // Iterates over a copy of the recorded broadcasts; -1 marks an update without a
        // brokerStatus extra.
        for (Intent i : new java.util.ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
            if ("BROKER_CONNECTION_UPDATE".equals(i.getAction())) {
                statuses.add(i.getIntExtra("brokerStatus", -1));
            }
        }
        return statuses;
    }

    /** Starts the app as a registered user and runs the service it starts. */
    private MqttConnectionManager startApp() {
        // Set before anything here can fail, so tearDown still waits for the lost-connection
        // report when an assertion below stops the test.
        started = true;
        // Running onCreate again makes the application do its start work with the preferences set
        // above, which must start MqttConnectionManager.
        app.onCreate();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MqttConnectionManager.class.getName(), started.getComponent().getClassName());
        // Reuses the intent the app started, then runs onCreate and onStartCommand with flags 0
        // and start id 1.
        return Robolectric.buildService(MqttConnectionManager.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void registeredUserStartConnectsWithWill() throws Exception {
        registerUser(port);
        startApp();
        waitFor(() -> brokerStatuses().contains(1));
        String log = log();
        // The counter was reset to 1 in setUp, so the client id is the gamer id plus "_1", that is
        // g7_1.
        assertTrue(log, log.contains("as g7_1 (p2, c1, k60)"));
        assertTrue(log, log.contains("Will message specified (22 bytes) (r1, q0).\n\t/lwt"));
    }

    @Test
    public void brokerStoppedReportsZeroAndRetries() throws Exception {
        registerUser(port);
        startApp();
        waitFor(() -> brokerStatuses().contains(1));
        // Killing the broker drops the connection, which must be reported as status 0.
        broker.destroy();
        broker.waitFor();
        waitFor(() -> brokerStatuses().contains(0));
        // The immediate retry comes back failed; the next one waits 5 s on the reconnect timer.
        startBroker();
        // Advancing the main looper's clock by 6 s fires the reconnect timer without waiting in
        // real time; the counter has moved on, so the new client id is g7_2.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        waitFor(() -> log().contains("as g7_2 "));
    }

    @Test
    public void returningNetworkStartsTheConnection() throws Exception {
        registerUser(port);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startApp();
        shadowOf(Looper.getMainLooper()).idle();
        // With no active network, starting the app must not have connected any client.
        assertFalse(log().contains("as g7_"));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast lets the app see the restored network and connect.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> brokerStatuses().contains(1));
    }

    @Test
    public void wrongPortFailsAsConnectStatusZero() throws Exception {
        IMessagingService service = IMessagingService.Stub.asInterface(
                Robolectric.buildService(MessagingService.class).create().get().onBind(new Intent()));
        // freePort hands back a port nobody listens on, so the connect fails and comes back as a
        // reply with what 1 and connect_status 0.
        service.connectWithWill("g7_9", "127.0.0.1", Integer.toString(freePort()), true, 60, 60, "/lwt", "{}", 0, true, replyBundle());
        waitFor(() -> !replies.isEmpty());
        assertEquals(1, replies.get(0).what);
        assertEquals(0, replies.get(0).getData().getInt("connect_status"));
        assertFalse(service.isConnected());
    }

    @Test
    public void publishAndSubscribeReachTheBroker() throws Exception {
        IMessagingService service = IMessagingService.Stub.asInterface(
                Robolectric.buildService(MessagingService.class).create().get().onBind(new Intent()));
        service.connect("g7_5", "127.0.0.1", Integer.toString(port), true, 60, 60, replyBundle());
        waitFor(() -> replies.size() == 1);
        assertEquals(1, replies.get(0).getData().getInt("connect_status"));
        service.subscribe("/offers/ab/ab-12", 1, replyBundle());
        waitFor(() -> replies.size() == 2);
        assertEquals(3, replies.get(1).what);
        assertEquals(1, replies.get(1).getData().getInt("subscribe_status"));
        service.publish("/offers/ab/ab-12", "hello", 1, false, replyBundle());
        // The publish answers with what=2 and the subscription delivers the message as what=4.
        waitFor(() -> replies.size() == 4);
        // The publish result and the delivered message can arrive in either order, so each one is
        // picked by its what value.
        Message published = replies.get(2).what == 2 ? replies.get(2) : replies.get(3);
        Message arrived = replies.get(2).what == 4 ? replies.get(2) : replies.get(3);
        assertEquals(1, published.getData().getInt("publish_status"));
        assertEquals("hello", arrived.getData().getString("payload"));
        assertEquals("/offers/ab/ab-12", arrived.getData().getString("subscribed_topic"));
        String log = log();
        // The broker's log confirms that both requests came from this client id.
        assertTrue(log, log.contains("Received SUBSCRIBE from g7_5") && log.contains("Received PUBLISH from g7_5"));
    }

    private Bundle replyBundle() {
        Bundle bundle = new Bundle();
        // The handler runs on the main looper, so replies arrive only while waitFor idles it.
        bundle.putParcelable("MESSENGER", new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message after handleMessage returns, so a copy is kept
                // instead of the original.
                Message copy = Message.obtain(msg);
                replies.add(copy);
            }
        }));
        return bundle;
    }
}
