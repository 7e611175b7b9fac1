/*
 * Takes notification button broadcasts and queues those whose action starts with "Data " on
 * JobNotificationServices, which decodes and acts on the button.
 */
package com.torvonix.softcontroller.screenwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	final String receiverTag = "NotificationBroadcast";
	
	public NotificationBroadcastReceiver() {
	    
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    String Action = intent.getAction();
	    new StringBuilder().append(intent.getAction());

	    // Empty or other actions are ignored; the intent is queued unchanged, so its button extra
	    // stays under the action key.
	    if (!TextUtils.isEmpty(Action) && intent.getAction().startsWith("Data ")) {
            JobNotificationServices.enqueueJob(context, intent);
        }
	}
}
