package com.torvonix.softcontroller.messagingservice.core;

import android.os.Messenger;

import com.torvonix.resources2.ResourceIds.raw;
import com.torvonix.softcontroller.messagingservice.config.AppConfig;
import com.torvonix.softcontroller.messagingservice.model.ConnectionParams;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public final class ConnectionManager 
{	
	/**
	 * Null until the first connect; package-visible so MessagingService can publish, subscribe and
	 * disconnect on it.
	 */
	MqttAndroidClient mqttClient = null;
	private static ConnectionManager instance = null;	
	
	/**
	 * Creates the single instance on first call and returns it on every later call.
	 */
	public static ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}	
	
	/**
	 * Returns false before any connect, and also when the client's check throws.
	 */
	public final boolean isConnected() {
		boolean isConnected = false;
		try {
			if (mqttClient != null) {
				isConnected = mqttClient.isConnected();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isConnected = false;
		}
		return isConnected;
	}
	
	/**
	 * A null params object returns at once, and no reply is sent to the Messenger. willFlag is
	 * true only on the path from connectWithWill.
	 */
	final void connect(ConnectionParams params, Messenger msgr, boolean willFlag) {
		
		if (params == null)
		{
			return;
		}
		
		try {
			MqttConnectOptions options = new MqttConnectOptions();			
			
			// The old client's connection is not closed: a new client with the same id and server
			// gets that connection back from the service, and a closed one can't connect again.
			if (mqttClient != null) {
				try {
					mqttClient.unregisterResources();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (isCertificateAvailable()) {				
				mqttClient = new MqttAndroidClient(AppConfig.getContext(), "ssl://" + params.serverurl + ":" + params.portnumber, params.clientid);
				try {
				options.setSocketFactory(mqttClient.getSSLSocketFactory(AppConfig.getContext().getResources().openRawResource(raw.x18p_gamepad_truststore), ""));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				mqttClient = new MqttAndroidClient(AppConfig.getContext(), "tcp://" + params.serverurl + ":" + params.portnumber, params.clientid);
			} 
			    		    
		    options.setCleanSession(params.cleansession);
		    options.setKeepAliveInterval(params.keepalive);
		    options.setConnectionTimeout(params.connectiontimeout);
		    // With automatic reconnect off, a dropped link is reported only through
		    // ServiceCallback.connectionLost, and the client has to call connect again.
		    options.setAutomaticReconnect(false);
		    
		    // The will is set only when both its topic and message are non-empty. A null willTopic
		    // or willMessage throws here; the outer catch prints it and no connect is attempted.
		    if(willFlag && (!(params.willTopic.equals("")) && !(params.willMessage.equals(""))))
			{
				options.setWill(params.willTopic, params.willMessage.getBytes(), params.willQos, params.willRetained);
			}
		    
		    ActionResultSender resultSender = new ActionResultSender(AppConfig.getContext(), ActionResultSender.ActionType.CONNECT, msgr);
		    // The callback is set before connect so that messages or a lost link right after
		    // connecting already reach the Messenger.
		    mqttClient.setCallback(new ServiceCallback(AppConfig.getContext(), msgr));
		    mqttClient.connect(options, null, resultSender);
		} catch (MqttException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// The truststore counts as present when the raw resource id resolves in this package.
	private static boolean isCertificateAvailable() {
		boolean isFileExist = false;
		// getIdentifier returns 0 when no resource matches, so a nonzero result makes the method
		// report the truststore as present.
		isFileExist = (AppConfig.getContext().getResources().getIdentifier(String.valueOf(raw.x18p_gamepad_truststore), "raw", AppConfig.getContext().getPackageName()) == 0);
		return (!isFileExist);				  
	}	
	
}
