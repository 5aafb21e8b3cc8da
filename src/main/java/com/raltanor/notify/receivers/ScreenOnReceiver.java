/*
 * On screen-on, decides whether to dismiss what the app is showing. With ScreenActivity open, the
 * first screen-on after screenOnFlag was set only clears that flag. Otherwise, a cleared
 * SMSHelper.dismissAllowed is re-armed, and the activity is destroyed only when dismissAllowed was
 * already set and Static.isBlink holds. Without the activity, the same re-arm applies, after which
 * notifications are reset if MainService.delayAll is nonzero.
 */
package com.raltanor.notify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.constants.Static;
import com.raltanor.notify.services.helpers.SMSHelper;

public class ScreenOnReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent){
		if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			MainService.print("screen is on");
			if(ScreenActivity.screenActivity != null) {
				MainService.print("screen on flag = " + ScreenActivity.screenOnFlag);
				if(ScreenActivity.screenOnFlag)
					ScreenActivity.screenOnFlag = false;
				else {
					if (!SMSHelper.dismissAllowed) {
						SMSHelper.dismissAllowed = true;
					} else if(Static.isBlink) {
						MainService.print("ScreenON is destroying ScreenActivity");
						ScreenActivity.screenActivity.destroySelf();
					}
				}
			} else if(MainService.mainService != null){
				if(!SMSHelper.dismissAllowed){
					SMSHelper.dismissAllowed = true;
				} else
					if(MainService.mainService.delayAll != 0)
						MainService.mainService.resetNotifications();
			}
		}	
		
	}
	
}
