/*
 * Toggles MainService on the "enableDisableNoLED" action and stores the matching widget state. A
 * running service (MainService.mainService is non-null) is stopped and its state set to OFF. A
 * stopped service is started and set to ON, with one exception: when sleep scheduling is enabled,
 * the current time falls inside the sleep range and the stored state is OFF. In that case the
 * state becomes SLEEP, the widget is asked to refresh and the service stays stopped.
 */
package com.raltanor.notify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.customview.TimePickerPreference;
import com.raltanor.notify.utils.StaticMethods;
import com.raltanor.notify.widget.NoLEDWidget;

import java.util.Calendar;

public class EnableDisableNoLEDReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction() == null)
			return;
		
		if(intent.getAction().equals("enableDisableNoLED")){
			
			/*
			 * If the service is running
			 * Turn the service OFF
			 * else
			 * Turn the service ON
			 */
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			
			if(MainService.mainService == null){
				
				/*	
				 * check if the time is within the sleep time
				 */
				
				if(isWithinSleepRange(context) && 
						PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sleepEnable", false) &&
						pref.getString("com.raltanor.notify.widget_state", NoLEDWidget.WidgetState.SLEEP.toString()).equals(NoLEDWidget.WidgetState.OFF.toString())){
					
					// Reached only from OFF. A missing state defaults to SLEEP, which fails the
					// OFF test, so the code falls through to starting the service.
					editor.putString("com.raltanor.notify.widget_state", NoLEDWidget.WidgetState.SLEEP.toString());
					Intent widgetIntent = new Intent(context, NoLEDWidget.class);
					widgetIntent.setAction("updateWidget");
					context.sendBroadcast(widgetIntent);
					
				} else {
					
					/*
					 * Turn on the service
					 */
					
					context.startService(new Intent(context, MainService.class));
					editor.putString("com.raltanor.notify.widget_state", NoLEDWidget.WidgetState.ON.toString());
				}		
					
			} else {
				
				context.stopService(new Intent(context, MainService.class));
				editor.putString("com.raltanor.notify.widget_state", NoLEDWidget.WidgetState.OFF.toString());
			}
			
			// Every branch writes through this one editor, and the changes are committed once
			// here.
			editor.commit();
			
		} 
	}

	/*
	 * Check if the current time is within sleep range
	 */
	
	private static boolean isWithinSleepRange(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int hourSleep = TimePickerPreference.getHour(pref.getString("sleepTime", "0:0"));
		int minSleep = TimePickerPreference.getMinute(pref.getString("sleepTime", "0:0"));
		int hourWake = TimePickerPreference.getHour(pref.getString("startTime", "0:0"));
		int minWake = TimePickerPreference.getMinute(pref.getString("startTime", "0:0"));
		
		// Compares the current hour and minute against sleepTime and startTime, both read as "h:m"
		// strings that default to "0:0".
		return StaticMethods.isTimeWithinRange(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), hourSleep, minSleep, hourWake, minWake);
	}
}
