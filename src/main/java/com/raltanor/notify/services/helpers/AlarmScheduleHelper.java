package com.raltanor.notify.services.helpers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.receivers.AlarmReceiver;
import com.raltanor.notify.receivers.BootReceiver;

/**
 * Started by Preference.onStop: schedules the daily sleep and start alarms when sleep mode is on,
 * and cancels them when it is off.
 */
public class AlarmScheduleHelper extends IntentService {

	public AlarmScheduleHelper() {
		super("AlarmScheduleHelper");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sleepEnable", false)) {
			// The PendingIntents are the same as before, so the new times replace the old alarms.
			BootReceiver.setScheduler(this);
		} else {
			MainService.print("canceling sleep and start alarms");
			// Built like in BootReceiver.setScheduler, so they match the scheduled ones.
			Intent sleepIntent = new Intent(this, AlarmReceiver.class);
			sleepIntent.setAction("sleep");
			PendingIntent sleepSender = PendingIntent.getBroadcast(this, 0, sleepIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent startIntent = new Intent(this, AlarmReceiver.class);
			startIntent.setAction("start");
			PendingIntent startSender = PendingIntent.getBroadcast(this, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(sleepSender);
			am.cancel(startSender);
		}
	}
}
