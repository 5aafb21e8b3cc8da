/*
 * Forwards a weather update broadcast to the WeatherSetHelper service. It does so only when the
 * action matches, the "weatherEnable" preference is on, and the broadcast carries a bundle, which
 * is passed on under the key "bundle".
 */
package com.raltanor.notify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.raltanor.notify.services.helpers.WeatherSetHelper;

public class WeatherUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	
		if(!intent.getAction().equals("com.devasque.noled.UPDATE_WEATHER")) return;
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if(!sharedPref.getBoolean("weatherEnable", false))
			return;
		
		Intent i = new Intent(context, WeatherSetHelper.class);
		Bundle bundle = intent.getBundleExtra("com.devasque.noled.weather.bundle");
		// A broadcast without a bundle ends here and no service is started.
		if(bundle != null){
			i.putExtra("bundle", bundle);
			context.startService(i);
		}	
	}

}
