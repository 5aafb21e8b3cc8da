/*
 * Runs on the IntentService worker thread each time it is started, and brings the alarms in line
 * with the sleepEnable setting. When the setting is on, BootReceiver.setScheduler sets both alarms
 * again; when it is off, the sleep and start alarms are cancelled.
 */
package com.raltanor.notify.services.helpers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.raltanor.notify.MainService;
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
		// sleepEnable defaults to false, so the alarms are cancelled when no value is stored.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sleepEnable", false)) {
			// The PendingIntents are the same as before, so the new times replace the old alarms.
			BootReceiver.setScheduler(this);
		} else {
			MainService.print("canceling sleep and start alarms");
			// The same PendingIntents as BootReceiver.setScheduler's, so they cancel its alarms.
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(BootReceiver.alarmSender(this, "sleep"));
			am.cancel(BootReceiver.alarmSender(this, "start"));
		}
	}
}
