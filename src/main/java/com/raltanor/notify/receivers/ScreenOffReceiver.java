/*
 * Relays each broadcast it receives, keeping only the action, to the ScreenOFFHelper service as a
 * start command.
 */
package com.raltanor.notify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltanor.notify.services.helpers.ScreenOFFHelper;

public class ScreenOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent screenOff = new Intent(context, ScreenOFFHelper.class);
		screenOff.setAction(intent.getAction());
		context.startService(screenOff);
	}
}
