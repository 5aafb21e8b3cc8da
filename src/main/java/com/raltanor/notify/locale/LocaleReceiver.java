/*
 * Applies a saved setting when the host broadcasts its fire action: it starts or stops the main
 * service according to the switch value and, if a timeout was chosen, stores it as the
 * time_timeout preference. Other actions and intents without a setting bundle are ignored.
 */
package com.raltanor.notify.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.activities.ScreenActivity;

public class LocaleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"com.soldevo.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			return;
		}
		
		final Bundle bundle = intent.getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
		
		if (bundle != null) {
			int turnOn = bundle.getInt(LocaleActivity.SWITCH_STATE, LocaleActivity.SWITCH_NA);
			
			boolean isTimeout = bundle.getBoolean(LocaleActivity.ISTIMEOUT_SET, false);
			
			// SWITCH_NA and unknown values match neither case, so only the timeout part runs;
			// stopping happens only when a service instance exists and starting only when none
			// does.
			switch (turnOn) {
			case (LocaleActivity.SWITCH_OFF): {
				MainService.print("Turning NoLED off per Locale");
				if (MainService.mainService != null) {
					if (ScreenActivity.screenActivity!=null){ScreenActivity.screenActivity.destroySelf();};
					context.stopService(new Intent(context, MainService.class));
				}
				break;
			}
			case (LocaleActivity.SWITCH_ON): {
				MainService.print("Turning NoLED On per Locale");
				if (MainService.mainService == null) {
					context.startService(new Intent(context, MainService.class));
				}
				break;
			}
			}
			
			if (isTimeout) {
				// The position indexes timeout_dialog_values_real here and timeout_dialog_values
				// in the editor, so the two arrays must keep the same order; an out-of-range
				// position returns early, after any switch change has already been made.
				int position = bundle.getInt(LocaleActivity.TIMEOUT_VALUE, 0);
				
				CharSequence[] array = context.getResources().getTextArray(R.array.timeout_dialog_values_real);
				
				if (position < 0 || position >= array.length) {
					return;
				}
				
				MainService.print("Setting timeout in Locale to: " + array[position].toString());
				
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString
				("time_timeout", array[position].toString()).commit();
			}
		}
	}

}
