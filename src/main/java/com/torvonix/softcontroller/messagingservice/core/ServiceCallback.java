/*
 * Forwards events the MQTT client raises outside any single action to the client's Messenger. An
 * arriving message becomes what 4, with the topic and the payload text in the bundle. A lost
 * connection with a non-null cause becomes what 6 with "connect_status"=2. Delivery-complete and
 * connect-complete events are only logged. MessagingService installs a new instance with the
 * current caller's Messenger on most operations.
 */
package com.torvonix.softcontroller.messagingservice.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;

public final class ServiceCallback implements MqttCallbackExtended
{
	private final Context context;
	private Messenger replyMessenger;
	/**
	 * A new bundle is made for each event, so this field only holds the data of the latest one.
	 */
	private Bundle payloadBundle;
	
	public ServiceCallback(Context context, Messenger msg) {
		this.context = context;
		this.replyMessenger = msg;
	}
	
	@Override
	public void connectionLost(Throwable cause)
	{
		// A null cause sends nothing to the Messenger.
		if (cause != null) {
			Log.e("ServiceCallback", "cause for connectionLost::"+cause.getMessage());
			Message msg = Message.obtain(null, 6);
			payloadBundle = new Bundle();
			// The value 2 is set apart from the success 1 and failure 0 that connect replies use
			// under the same key, though it arrives under what 6 instead of 1.
			payloadBundle.putInt("connect_status", 2);
			msg.setData(payloadBundle);
			try {
				replyMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void messageArrived(String topic, MqttMessage message)
	{
		Log.e("ServiceCallback", "messageArrived for topic ::"+topic);
		Message msg = Message.obtain(null, 4);
		payloadBundle = new Bundle();
		payloadBundle.putString("subscribed_topic", topic);
		// MqttMessage.toString turns the payload bytes into a String, so binary payloads reach the
		// receiver as text.
		payloadBundle.putString("payload", message.toString());
		msg.setData(payloadBundle);
		try {
			replyMessenger.send(msg);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		Log.e("ServiceCallback", "deliveryComplete");
	}
	
	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		Log.e("ServiceCallback", "reconnect connectComplete ::"+reconnect);
	}
}
