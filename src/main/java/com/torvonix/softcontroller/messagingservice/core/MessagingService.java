/*
 * Bound Android service that exposes the IMessagingService AIDL interface for MQTT connect,
 * publish, subscribe, unsubscribe and disconnect. Each call takes the reply Messenger from the
 * caller's bundle under "MESSENGER" and stores the arguments in one shared ConnectionParams. It
 * then hands the work to the ConnectionManager singleton's client, with an ActionResultSender for
 * that action, so the result returns to the same Messenger. Publish, subscribe, unsubscribe and
 * disconnect return with no reply when not connected. The binder methods are synchronized on the
 * stub, so binder-thread calls to them run one at a time.
 */
package com.torvonix.softcontroller.messagingservice.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.torvonix.aidl.IMessagingService;
import com.torvonix.softcontroller.messagingservice.config.AppConfig;
import com.torvonix.softcontroller.messagingservice.model.ConnectionParams;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MessagingService extends Service {
	
	private Context appContext = null;
	/**
	 * Shared by all calls, so fields set by an earlier call stay in place. Will fields left by
	 * connectWithWill are ignored by a plain connect only because it passes willFlag false.
	 */
	private ConnectionParams connectionParams;
	/**
	 * Overwritten by each call, so it always refers to the most recent caller's Messenger.
	 */
	Messenger replyMessenger;
	
		@Override
	public void onCreate()
	{	
		super.onCreate();
		appContext = getApplicationContext();
		// Must happen before any binder call, because ConnectionManager and the listeners all
		// obtain their Context through AppConfig.getContext().
		AppConfig.setContext(appContext);
		connectionParams = new ConnectionParams();
	}

	
	@Override
	public IBinder onBind(Intent intent)
	{
		return serviceBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the connection
		// state is not restored by this code.
		return START_STICKY;
	}

	private final IMessagingService.Stub serviceBinder = new IMessagingService.Stub() {
		@Override
		public synchronized void connect(String clientid, String serverurl, String portnumber, boolean cleansession, int connectiontimeout, int keepalive, Bundle sender) {

			// The bundle must carry the Messenger under "MESSENGER"; a null bundle throws here,
			// before any state changes.
			replyMessenger = (Messenger) sender.getParcelable("MESSENGER");
			
			connectionParams.clientid = clientid;
			connectionParams.serverurl = serverurl;
			connectionParams.portnumber = portnumber;
			connectionParams.cleansession = cleansession;
			connectionParams.connectiontimeout = connectiontimeout;
			connectionParams.keepalive = keepalive;
			ConnectionManager.getInstance().connect(connectionParams, replyMessenger, false);
		}

		@Override
		public synchronized void publish(String topicname, String message, int qos, boolean retain, Bundle sender) {
			
			// When not connected, the call returns before reading the Messenger, so the caller
			// gets no publish status at all.
			if (ConnectionManager.getInstance().isConnected()) {
				Log.e("MessagingService", "client is already connected check at publish::");
			} else {
				Log.e("MessagingService", "client not connected check at publish::");
				return;
			}
			
			replyMessenger = (Messenger) sender.getParcelable("MESSENGER");
			connectionParams.topicname = topicname;
			connectionParams.message = message;
			connectionParams.qos = qos;
			connectionParams.retain = retain;
			ConnectionManager connectionManager = ConnectionManager.getInstance();
			try {
				ActionResultSender resultSender = new ActionResultSender(AppConfig.getContext(), ActionResultSender.ActionType.PUBLISH, replyMessenger);
				// Replacing the callback sends later arriving messages and lost-connection events
				// to this caller's Messenger.
				connectionManager.mqttClient.setCallback(new ServiceCallback(AppConfig.getContext(), replyMessenger));
				MqttAndroidClient client = connectionManager.mqttClient;
				String topic = connectionParams.topicname;
				byte[] payload = connectionParams.message.getBytes();
				int messageQos = connectionParams.qos;
				boolean retained = connectionParams.retain;
				MqttMessage mqttMessage = new MqttMessage(payload);
				// The MQTT library rejects a qos outside 0 to 2 by throwing; the catch below
				// prints it and no reply is sent.
				mqttMessage.setQos(messageQos);
				mqttMessage.setRetained(retained);
				// The client stores the token, so the later result is tied back to resultSender.
				client.publish(topic, mqttMessage, null, resultSender);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public synchronized void subscribe(String topicname, int qos, Bundle sender) {
			
			if(ConnectionManager.getInstance().isConnected()) {
				Log.e("MessagingService", "client is already connected check at subscribe::");
			} else {
				Log.e("MessagingService", "client not connected check at subscribe::");
				return;
			}
			
			replyMessenger = (Messenger) sender.getParcelable("MESSENGER");
			connectionParams.topicname = topicname;
			connectionParams.qos = qos;
			ConnectionManager connectionManager = ConnectionManager.getInstance();
			try {
				ActionResultSender resultSender = new ActionResultSender(AppConfig.getContext(), ActionResultSender.ActionType.SUBSCRIBE, replyMessenger);
				connectionManager.mqttClient.setCallback(new ServiceCallback(AppConfig.getContext(), replyMessenger));
				MqttAndroidClient client = connectionManager.mqttClient;
				String topic = connectionParams.topicname;
				int topicQos = connectionParams.qos;
				// The client checks the state again and reports "not connected" as a failure to
				// resultSender.
				client.subscribe(topic, topicQos, null, resultSender);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public synchronized void unsubscribe(String topicname, Bundle sender) {
			
			// Unlike the other operations, this does not replace the callback, so arrivals keep
			// going to the Messenger set by the last connect, publish, subscribe or disconnect.
			if (!ConnectionManager.getInstance().isConnected()) {
				return;
			}
			
			replyMessenger = (Messenger) sender.getParcelable("MESSENGER");
			connectionParams.topicname = topicname;
			ConnectionManager connectionManager = ConnectionManager.getInstance();
			ActionResultSender resultSender = new ActionResultSender(AppConfig.getContext(), ActionResultSender.ActionType.UNSUBSCRIBE, replyMessenger);
			MqttAndroidClient client = connectionManager.mqttClient;
			String topic = connectionParams.topicname;
			try {
				// Only MqttException is caught here; any other exception propagates out of the
				// binder call.
				client.unsubscribe(topic, null, resultSender);
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}

		@Override
		public synchronized void disconnect(Bundle sender) 
		{
			if (ConnectionManager.getInstance().isConnected()) {
				Log.e("MessagingService", "client is already connected check at disconnect::");
			} else {
				Log.e("MessagingService", "client not connected check at disconnect::");
				return;
			}
			
			replyMessenger = (Messenger) sender.getParcelable("MESSENGER");
			ConnectionManager connectionManager = ConnectionManager.getInstance();
			try {
				ActionResultSender resultSender = new ActionResultSender(AppConfig.getContext(), ActionResultSender.ActionType.DISCONNECT, replyMessenger);
				connectionManager.mqttClient.setCallback(new ServiceCallback(AppConfig.getContext(), replyMessenger));
				MqttAndroidClient client = connectionManager.mqttClient;
				// The client's service disconnects the connection, drops it from its map and
				// stops itself.
				client.disconnect(null, resultSender);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		// -------------------- will --------------------
		@Override
		public synchronized void connectWithWill(String clientid, String serverurl,	String portnumber,	boolean cleansession, int connectiontimeout, int keepalive, String willTopic, String willMessage, int willQos, boolean willRetained, Bundle sender)
		{
			Log.e("MessagingService", ((ConnectionManager.getInstance().isConnected()) ? "it is already connected .." : "it is not connected .." ));
			Log.e("MessagingService", "in createConnectionWithLwt of msgService..");
			
			replyMessenger = (Messenger) sender.getParcelable("MESSENGER");
			
			connectionParams.clientid = clientid;
			connectionParams.serverurl = serverurl;
			connectionParams.portnumber = portnumber;
			connectionParams.cleansession = cleansession;
			connectionParams.connectiontimeout = connectiontimeout;
			connectionParams.keepalive = keepalive;
			
			connectionParams.willTopic = willTopic;
			connectionParams.willMessage = willMessage;			
			connectionParams.willQos = willQos;
			connectionParams.willRetained = willRetained;
			
			ConnectionManager.getInstance().connect(connectionParams, replyMessenger, true);
		}
		
		@Override
		public boolean isConnected() {
			return ConnectionManager.getInstance().isConnected();
		}
	};
}
