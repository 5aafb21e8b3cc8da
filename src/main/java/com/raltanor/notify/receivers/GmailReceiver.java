/*
 * Forwards each received broadcast, with its action, data string and extras, to the mail helper
 * service, but only while MainService is running; otherwise the broadcast is dropped.
 */
package com.raltanor.notify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltanor.notify.MainService;
import com.raltanor.notify.services.helpers.GmailHelper;

public class GmailReceiver extends BroadcastReceiver{
	public static String GMAIL_ACTION = "com.android.mail.action.update_notification";
	@Override
	public void onReceive(Context context, Intent intent) {
		if (MainService.mainService != null){
			Intent gmailIntent = new Intent(context, GmailHelper.class);
			gmailIntent.setAction(intent.getAction());
			// The helper receives the data string under "string" and the extras under "bundle".
			gmailIntent.putExtra("string", intent.getDataString());
			gmailIntent.putExtra("bundle", intent.getExtras());
			context.startService(gmailIntent);
		}
	}
}
