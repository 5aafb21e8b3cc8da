package com.raltanor.notify.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.customview.TimePickerPreference;
import com.raltanor.notify.utils.StaticMethods;
import com.raltanor.notify.widget.NoLEDWidget;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
		if(intent.getAction() == null)
			return;
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			autoStart(context);
		}
	}

	/**
	 * Starts the service when "autoStart" is set (default true). With "startOnSilent" set, it
	 * starts only when the audio mode is not in-call. The sleep and wake alarms are scheduled
	 * independently of whether the service started.
	 */
	public static void autoStart(Context context) {

		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoStart", true)){
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("startOnSilent", false)){
				AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				if(am.getMode() != AudioManager.MODE_IN_CALL){
					context.startService(new Intent(context, MainService.class));
					PreferenceManager.getDefaultSharedPreferences(context).edit()
							.putString("com.raltanor.notify.widget_state", NoLEDWidget.WidgetState.ON.toString()).commit();
				}
			} else {
				context.startService(new Intent(context, MainService.class));
				PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putString("com.raltanor.notify.widget_state", NoLEDWidget.WidgetState.ON.toString()).commit();
			}
		}
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sleepEnable", false)){
			setScheduler(context);
		}

	}

	/*
	 * The PendingIntent of the daily "sleep" or "start" alarm to AlarmReceiver. Both use request
	 * code 0 but differ by action, so they stay distinct. FLAG_UPDATE_CURRENT reuses an existing
	 * one, so a repeated call replaces the earlier alarm instead of adding another.
	 */
	public static PendingIntent alarmSender(Context context, String action){
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/*
	 * Sets a system scheduler to kill the service at the given time and restart it at the given time
	 */
	public static void setScheduler(Context context){
		/*
		 * Kill the service at given time
		 */
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		PendingIntent sleepSender = alarmSender(context, "sleep");
		
		/*
		 * Start the service at given time
		 */
		PendingIntent startSender = alarmSender(context, "start");
		
		Calendar sleepCalendar = Calendar.getInstance();
		long now = Calendar.getInstance().getTimeInMillis();
		
		sleepCalendar.setTimeInMillis(System.currentTimeMillis()); // set calendar to now
		// Times are stored as "H:M" strings; when unset, both default to "0:0".
		int hourSleep = TimePickerPreference.getHour(pref.getString("sleepTime", "0:0"));
		int minSleep = TimePickerPreference.getMinute(pref.getString("sleepTime", "0:0"));
		int hourWake = TimePickerPreference.getHour(pref.getString("startTime", "0:0"));
		int minWake = TimePickerPreference.getMinute(pref.getString("startTime", "0:0"));
		sleepCalendar.set(Calendar.SECOND, 0);
		sleepCalendar.set(Calendar.HOUR_OF_DAY, hourSleep);
		sleepCalendar.set(Calendar.MINUTE, minSleep);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		long sleep, start;
		// If the sleep time has already passed today, the first trigger moves to tomorrow. A past
		// start time would make setRepeating fire at once. For example, at 23:30 with sleep at
		// 22:00, the first sleep alarm is tomorrow at 22:00.
		if(now > sleepCalendar.getTimeInMillis()) { // already past the time! start tomorrow
			sleep = sleepCalendar.getTimeInMillis();
			sleepCalendar.add(Calendar.DAY_OF_MONTH, 1);
		} else {
			sleep = sleepCalendar.getTimeInMillis();
		}
		Calendar wakeCalendar = Calendar.getInstance();
		wakeCalendar.setTimeInMillis(System.currentTimeMillis()); // set calendar to now
		wakeCalendar.set(Calendar.SECOND, 0);
		wakeCalendar.set(Calendar.HOUR_OF_DAY, hourWake);
		wakeCalendar.set(Calendar.MINUTE, minWake);
		// The wake alarm gets the same rule: a start time earlier than now is pushed one day
		// ahead.
		if(now > wakeCalendar.getTimeInMillis()) { // already past the time! start tomorrow
			start = wakeCalendar.getTimeInMillis();
			wakeCalendar.add(Calendar.DAY_OF_MONTH, 1);
			if(start < sleep)
				sleep += 24 * 3600 * 1000;// sleep is tomorrow
		} else {
			start = wakeCalendar.getTimeInMillis();
			if(sleep > start)
				start += 24 * 3600 * 1000; // start is tomorrow
		}
		
		MainService.print("sleep is set date: " + sleepCalendar.get(Calendar.DAY_OF_MONTH) + " time: " + sleepCalendar.get(Calendar.HOUR_OF_DAY)+ ":"+ sleepCalendar.get(Calendar.MINUTE));
		// INTERVAL_DAY repeats every 24 hours from the first trigger.
		am.setRepeating(AlarmManager.RTC_WAKEUP, sleepCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sleepSender);
		
		MainService.print("start is set date: " + wakeCalendar.get(Calendar.DAY_OF_MONTH) + " time: " + wakeCalendar.get(Calendar.HOUR_OF_DAY)+ ":"+ wakeCalendar.get(Calendar.MINUTE));
		am.setRepeating(AlarmManager.RTC_WAKEUP, wakeCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, startSender);

		// already within the sleep time: sleep now
		if(StaticMethods.isTimeWithinRange(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), hourSleep, minSleep, hourWake, minWake)) {
			pref.edit().putString("com.raltanor.notify.widget_state", NoLEDWidget.WidgetState.SLEEP.toString()).commit();
			context.stopService(new Intent(context, MainService.class));
			MainService.print("killing service due to sleep");
		}
	}
}
