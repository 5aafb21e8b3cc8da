/*
 * Handles the three alarm actions by name. "sleep" closes any open ScreenActivity, records the
 * SLEEP widget state and stops MainService. "start" records ON and restarts the service only when
 * the stored state is still SLEEP, so any other stored state, such as OFF, leaves the service
 * stopped. "destroy" closes ScreenActivity only while MainService.isVirtualLocked is set.
 */
package com.raltanor.notify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.widget.NoLEDWidget;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("sleep")){
			if(ScreenActivity.screenActivity != null)
				ScreenActivity.screenActivity.destroySelf();
			// The state is written with commit(), which stores it synchronously, so it is saved
			// before the service is stopped.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("com.raltanor.notify.widget_state", NoLEDWidget.WidgetState.SLEEP.toString()).commit();
			context.stopService(new Intent(context, MainService.class));
		}
		else if(intent.getAction().equals("start")){
			if(PreferenceManager.getDefaultSharedPreferences(context).getString("com.raltanor.notify.widget_state", "").equals(NoLEDWidget.WidgetState.SLEEP.toString())){
				PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString("com.raltanor.notify.widget_state", NoLEDWidget.WidgetState.ON.toString()).commit();
				context.startService(new Intent(context, MainService.class));
			}
		}
		if(intent.getAction().equals("destroy")) {
			if(MainService.isVirtualLocked && ScreenActivity.screenActivity != null)
				ScreenActivity.screenActivity.destroySelf();
		}
	}
}
