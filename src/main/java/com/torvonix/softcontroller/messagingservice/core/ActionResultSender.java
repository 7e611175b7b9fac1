/*
 * Reports the outcome of one asynchronous MQTT action back to a client process through a
 * Messenger. An instance is made with one action type and given to the MQTT client as its action
 * listener. onSuccess and onFailure pick the reply for that type and pass it to sendSuccess or
 * sendFailure, which build a Message whose what code and bundle key name the action. The status
 * value is 1 on success and 0 on failure. The what codes 1, 2, 3, 5 and 7 used here leave 4 and 6
 * for the events ServiceCallback sends to the same Messenger.
 */
package com.torvonix.softcontroller.messagingservice.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

public final class ActionResultSender implements IMqttActionListener
{
	private final Context context;
    /**
     * Fixed at construction; it alone decides which reply goes out. A value the switches don't
     * handle, such as CONNECT_WITH_WILL, makes both callbacks return without sending anything.
     */
    private final int actionType;  
    private Messenger replyMessenger;
    /**
     * A new bundle is made on every send, so this field only ever holds the data of the latest
     * reply.
     */
    private Bundle statusBundle;   
    
    public ActionResultSender(Context context, int actionType, Messenger msg)
    {
    	this.context = context;
        this.actionType = actionType;
        this.replyMessenger = msg;
    }
    
    /**
     * Maps the action to a what code and status key with value 1. For example, SUBSCRIBE (3) gives
     * what 3 with "subscribe_status"=1, but UNSUBSCRIBE (4) gives what 5 and DISCONNECT (6) gives
     * what 7, so the what codes differ from the ActionType values. Callers pass only the five
     * handled types, since msg stays null for any other.
     */
    private void sendSuccess(int msgType)
    {		
    	statusBundle = new Bundle();
    	Message msg = null;
    	
    	switch (msgType) 
		{
			case ActionType.CONNECT: {
				msg = Message.obtain(null, 1);
				statusBundle.putInt("connect_status", 1);
				break;
			}
			
			case ActionType.PUBLISH: {
				msg = Message.obtain(null, 2);
				statusBundle.putInt("publish_status", 1);
				break;
			}
			
			case ActionType.SUBSCRIBE: {
				msg = Message.obtain(null, 3);
				statusBundle.putInt("subscribe_status", 1);
				break;
			}
			
			case ActionType.UNSUBSCRIBE: {
				msg = Message.obtain(null, 5);
				statusBundle.putInt("unsubscribe_status", 1);
				break;
			}
			
			case ActionType.DISCONNECT: {
				msg = Message.obtain(null, 7);
				statusBundle.putInt("disconnect_status", 1);
				break;
			}
			
		}
				
		// The bundle must be attached before send, because the receiving process reads the status
		// only from the message data.
		msg.setData(statusBundle);
		
		try {
			replyMessenger.send(msg);
		} catch (RemoteException e) {
			// A RemoteException here means the client's Messenger could not be reached; the reply
			// is dropped, with no retry.
			e.printStackTrace();
		}
	}
    
    /**
     * Uses the same what codes as sendSuccess, so the receiver tells success from failure only by
     * the status value 0 under the same key.
     */
    private void sendFailure(int msgType)
    {		
    	statusBundle = new Bundle();
    	Message msg = null;
    	
    	switch (msgType) 
		{
			case ActionType.CONNECT: {
				msg = Message.obtain(null, 1);
				statusBundle.putInt("connect_status", 0);
				break;
			}
			
			case ActionType.PUBLISH: {
				msg = Message.obtain(null, 2);
				statusBundle.putInt("publish_status", 0);
				break;
			}
			
			case ActionType.SUBSCRIBE: {
				msg = Message.obtain(null, 3);
				statusBundle.putInt("subscribe_status", 0);
				break;
			}
			
			case ActionType.UNSUBSCRIBE: {
				msg = Message.obtain(null, 5);
				statusBundle.putInt("unsubscribe_status", 0);
				break;
			}
			
			case ActionType.DISCONNECT: {
				msg = Message.obtain(null, 7);
				statusBundle.putInt("disconnect_status", 0);
				break;
			}
			
		}
				
		msg.setData(statusBundle);
		
		try {
			replyMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public void onSuccess(IMqttToken asyncActionToken)
    {
    	int msgType = 0;
        switch (actionType)
        {

            case ActionType.CONNECT:             
           		Log.e("ActionListener", "CONNECT Success..");
           		msgType = ActionType.CONNECT;
                break;
                
            case ActionType.PUBLISH:             
           		Log.e("ActionListener", "PUBLISH Success..");
           		msgType = ActionType.PUBLISH;
                break;
                
            case ActionType.SUBSCRIBE:
            	Log.e("ActionListener", "SUBSCRIBE Success..");
           		msgType = ActionType.SUBSCRIBE;
                break;
                
            case ActionType.UNSUBSCRIBE: 
           		Log.e("ActionListener", "UNSUBSCRIBE Success..");
           		msgType = ActionType.UNSUBSCRIBE;
                break;
                
            case ActionType.DISCONNECT:      
           		Log.e("ActionListener", "DISCONNECT Success..");
           		// DISCONNECT sends here and then falls through to default and returns, so the
           		// shared send below is skipped and exactly one reply goes out.
           		sendSuccess(ActionType.DISCONNECT);
            default:
                return;
        }
        
        this.sendSuccess(msgType);
    }
    

	@Override
	public void onFailure(IMqttToken asyncActionToken, Throwable exception) 
	{
		int msgType = 0;
		
        switch (actionType)
        {

            case ActionType.CONNECT:             
            	Log.e("ActionListener", "CONNECT fails..");
            	// Only CONNECT failures print the exception's stack trace; the other actions log
            	// just their name.
            	exception.printStackTrace();
            	msgType = ActionType.CONNECT;
                break;
                
            case ActionType.PUBLISH:             
            	Log.e("ActionListener", "PUBLISH fails..");
            	msgType = ActionType.PUBLISH;
                break;
                
            case ActionType.SUBSCRIBE:
            	Log.e("ActionListener", "SUBSCRIBE fails..");
            	msgType = ActionType.SUBSCRIBE;
                break;
                
            case ActionType.UNSUBSCRIBE: 
            	Log.e("ActionListener", "UNSUBSCRIBE fails..");
            	msgType = ActionType.UNSUBSCRIBE;
                break;
                
            case ActionType.DISCONNECT:      
            	Log.e("ActionListener", "DISCONNECT fails..");
            	sendFailure(ActionType.DISCONNECT);
            default:	
                return;
        }
        
        sendFailure(msgType);
	}

	/**
	 * Integer action codes 1 to 6, used both to construct listeners and to select replies.
	 */
	static final class ActionType
	{
		public static final int CONNECT = 1;
		public static final int PUBLISH = 2;
		public static final int SUBSCRIBE = 3;
		public static final int UNSUBSCRIBE = 4;
		public static final int CONNECT_WITH_WILL = 5;
		public static final int DISCONNECT = 6;		
		
		private static final int[] ALL_VALUES = new int[] { CONNECT, PUBLISH, SUBSCRIBE, UNSUBSCRIBE, CONNECT_WITH_WILL, DISCONNECT };
		
		public static int[] values() {
		    // Returns a copy, so callers cannot change the shared array.
		    return ALL_VALUES.clone();
		}
		
		protected ActionType(){}
	}
}
