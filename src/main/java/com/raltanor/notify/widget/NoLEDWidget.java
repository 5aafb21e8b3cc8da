/*
 * Runs a home-screen widget button that shows and toggles an on/off state. A tap sends
 * ON_NOLED_CLICK back to this provider, which forwards ENABLE_DISABLE_NOLED to
 * EnableDisableNoLEDReceiver. A SERVICE_ENABLED_DISABLED broadcast carrying a "status" boolean
 * stores it in the static isOn field and redraws the button. UPDATE_WIDGET and system update
 * requests redraw from isOn alone. Icon choice also reads default shared preferences.
 */
package com.raltanor.notify.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.activities.Preference;
import com.raltanor.notify.receivers.EnableDisableNoLEDReceiver;

public class NoLEDWidget extends AppWidgetProvider { 

	public static final String ENABLE_DISABLE_NOLED = "enableDisableNoLED";
	public static final String ON_NOLED_CLICK = "onNoLedClick";
	public static final String UPDATE_WIDGET =  "updateWidget";
	public static final String SERVICE_ENABLED_DISABLED = "NoLEDEnabledDisabled";
	
	/**
	 * Process-wide and starts false, so after a process restart onUpdate draws the off icon until
	 * a status broadcast arrives.
	 */
	static boolean isOn = false;
	public static enum WidgetState { ON, OFF, SLEEP }
	
	
	
	@Override
	public void onEnabled(Context context) {
		
		super.onEnabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {		
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();	
		if (action.equals(ON_NOLED_CLICK)) {

			// A tap does not change isOn here; the icon changes only when a later
			// SERVICE_ENABLED_DISABLED broadcast reports the new status.
			Intent newIntent = new Intent(context, EnableDisableNoLEDReceiver.class);
			newIntent.setAction(ENABLE_DISABLE_NOLED);
			context.sendBroadcast(newIntent);

		} else if (action.equals(SERVICE_ENABLED_DISABLED)) {

			// A broadcast without the "status" extra is treated as off.
			isOn = intent.getBooleanExtra("status", false);
			RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.main);					
			ComponentName widget = new ComponentName(context, NoLEDWidget.class);
			if (!isOn) {		

				// The schedule icon needs both conditions: sleepEnable true and a stored
				// widget_state equal to the enum name "SLEEP". For example, sleepEnable true with
				// a state of "OFF" still gives plain red.
				if ( PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sleepEnable", false) &&
						PreferenceManager.getDefaultSharedPreferences(context).getString
						("com.raltanor.notify.widget_state", "").equals(WidgetState.SLEEP.toString() )) {
					widgetView.setImageViewResource(R.id.widget_button, R.drawable.redschedule);
				} else {
					widgetView.setImageViewResource(R.id.widget_button, R.drawable.red);
				}
				if ((PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onOffToast", false))) {
					Toast.makeText(context, context.getString(R.string.noled_is_off), Toast.LENGTH_SHORT).show();
				}			
				// The static settings screen reference can be null when that screen is not open,
				// so its toggle is synced only when present.
				if (Preference.preference != null) 
					Preference.preference.setOnOffToggle(false);			

			} else {

				widgetView.setImageViewResource(R.id.widget_button, R.drawable.green);
				if ((PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onOffToast", false))) {
					Toast.makeText(context, context.getString(R.string.noled_is_on), Toast.LENGTH_SHORT).show();	
				}			
				if (Preference.preference != null) 
					Preference.preference.setOnOffToggle(true);

			} 

			// The click handler is attached again on every redraw because each RemoteViews built
			// here is pushed as the whole widget view.
			Intent onNoLEDIntent = new Intent(context, NoLEDWidget.class);		
			onNoLEDIntent.setAction(ON_NOLED_CLICK);				
			// The same request code and intent are used on every redraw, so the same broadcast
			// target is matched each time.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, onNoLEDIntent, 0);												
			widgetView.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
			
			try {
			// Updating by ComponentName pushes this view to every placed instance of this widget.
			AppWidgetManager.getInstance(context).updateAppWidget(widget, widgetView);
			} catch (Exception e) {
				
			}

		} else if (action.equals(UPDATE_WIDGET)) {

			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Collects all instance ids so a redraw can be started on demand, outside the system's
			// own update schedule.
			int appWidgetIds[] = manager.getAppWidgetIds(new ComponentName(context, NoLEDWidget.class));
			onUpdate(context, manager, appWidgetIds);
			
		} else {
			
			try {
			// Other actions go to the base provider, which dispatches the standard widget
			// broadcasts to onUpdate, onDeleted, onEnabled and onDisabled.
			super.onReceive(context, intent);
			} catch (NullPointerException e) { }
			
		}
		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.main);					
		ComponentName widget = new ComponentName(context, NoLEDWidget.class);

		MainService.print("Updating button");
		if (!isOn) {					
				if ( PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sleepEnable", false) &&
						PreferenceManager.getDefaultSharedPreferences(context).getString
						("com.raltanor.notify.widget_state", "").equals(WidgetState.SLEEP.toString() )) {
					widgetView.setImageViewResource(R.id.widget_button, R.drawable.redschedule);
				} else {
					widgetView.setImageViewResource(R.id.widget_button, R.drawable.red);
				}
		} else {
			widgetView.setImageViewResource(R.id.widget_button, R.drawable.green);
		}	


		Intent onNoLEDIntent = new Intent(context, NoLEDWidget.class);		
		onNoLEDIntent.setAction(ON_NOLED_CLICK);				
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, onNoLEDIntent, 0);												
		widgetView.setOnClickPendingIntent(R.id.widget_button, pendingIntent);						
		// The ids passed in are not used for targeting; every instance gets the same view.
		appWidgetManager.updateAppWidget(widget, widgetView);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		
		
	}

}
