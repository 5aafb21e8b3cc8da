/*
 * Works out on the worker thread whether the intent is a real screen-off, then posts all screen
 * work to MainService's main-thread handler. The posted task may first end the showing
 * ScreenActivity and clear mRectView. It then shows the permanent time item and, while charging is
 * watched, the battery level item, both through MainService.showNotification. Because the old
 * screen is ended first, these items go to a new screen.
 */
package com.raltanor.notify.services.helpers;

import android.app.IntentService;
import android.content.Intent;

import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.constants.Static;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.receivers.ChargingReceiver;

/**
 * Does the work of ScreenOffReceiver. On Intent.ACTION_SCREEN_OFF, or on
 * "com.raltanor.notify.ACTION_SCREEN_OFF" sent by MainService when it starts with the screen
 * already off, it dismisses the screen showing (power button) and shows the permanent time and
 * the charging level.
 */
public class ScreenOFFHelper extends IntentService {

	public ScreenOFFHelper() {
		super("ScreenOFFHelper");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only a real screen-off is a press of the power button.
		final boolean isPowerButton = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
		MainService.print("screen is off: " + intent.getAction());

		// Everything here touches the screen or MainService, so it runs on the main thread.
		MainService service = MainService.mainService;
		if (service == null)
			return;
		service.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// The power button dismisses the screen showing. With blink or keep-screen-off the
				// screen goes off by itself, so it is kept.
				if (isPowerButton && MainService.isUnlockWithPower && !Static.isBlink && !Static.isKeepScreenOff
						&& ScreenActivity.screenActivity != null) {
					MainService.print("power button is destroying ScreenActivity");
					ScreenActivity.screenActivity.destroySelf();
					// As in restart(), the next screen (the permanent time) starts with a view of its own.
					ScreenActivity.mRectView = null;
				}

				// The task may run after the service has stopped. The screen part above doesn't
				// need the service, so the check comes after it.
				if (MainService.mainService == null)
					return;

				// the permanent time is shown every time the screen goes off
				if (MainService.isPermTime)
					MainService.mainService.showNotification(RectView.PERMTIME, "0", false, false);

				// ChargingReceiver's own trigger is dropped while the screen is on, so the charge
				// is shown here. With charge-at-100, only a full battery is shown.
				if (ChargingReceiver.isWatching && (!MainService.is100Charging || ChargingReceiver.level == 100))
					MainService.mainService.showNotification(RectView.CHARGE, ChargingReceiver.level + "", false, false);
			}
		});
	}
}
