/*
 * Forwards incoming message broadcasts to SMSHelper, with their action and with the extras under
 * "bundle", while MainService runs and "smsEnable" is on. Before that, it sets the static
 * ignoreScreen when the screen is off or a notification is already displayed, and clears
 * SMSHelper.dismissAllowed when the screen is off.
 */
package com.raltanor.notify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.services.helpers.SMSHelper;

public class SMSReceiver extends BroadcastReceiver {
	public static long contactID=-1;
	public static String phoneNumber;
	public static boolean ignoreScreen=false;

	@Override
	public void onReceive(Context context, Intent intent) {

		// the message itself is handled in the helper
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		ignoreScreen = !pm.isScreenOn() || MainService.isNotificationDisplayed();
		if(!pm.isScreenOn())
			SMSHelper.dismissAllowed=false;
		// The flags above are updated even when forwarding is skipped.
		if (MainService.mainService != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("smsEnable", true)){
			Intent helperIntent = new Intent(context, SMSHelper.class);
			helperIntent.setAction(intent.getAction());
			helperIntent.putExtra("bundle", intent.getExtras());
			context.startService(helperIntent);
		}
	}

}
