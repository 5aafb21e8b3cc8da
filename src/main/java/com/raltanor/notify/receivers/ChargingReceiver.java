/*
 * Turns battery level, power-connected and power-disconnected broadcasts into a charge
 * notification shown through MainService. Connecting power registers the level watcher and, unless
 * full-charge mode (MainService.is100Charging) is set, shows the level after two seconds. A
 * full-battery report instead shows it after six seconds, or erases it when
 * MainService.isChargeDisable100 is set. Delayed displays run on MainService's handler while wake
 * lock wl2 keeps the CPU awake, and whichever ends first, the runnable or a disconnect, releases
 * it. The static level is shared by every instance.
 */
package com.raltanor.notify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.RectView;

public class ChargingReceiver extends BroadcastReceiver{
	/**
	 * Held only while one power-connected broadcast is handled, and released at the end of that
	 * handling.
	 */
	PowerManager.WakeLock wl;
	/**
	 * Held from the moment a delayed charge display is scheduled until that runnable runs or power
	 * is disconnected. Null means no lock is held, which keeps a second acquire from stacking.
	 */
	PowerManager.WakeLock wl2;
	Handler handler;
	/**
	 * Last battery percentage computed from an ACTION_BATTERY_CHANGED intent. A value of 0 means
	 * the level is unknown or was reset on disconnect, and postCharging skips showing it.
	 */
	public static int level = 0;
	public static boolean isWatching=false;
	
	Runnable postCharging = new Runnable() {
		
		@Override
		public void run() {
			MainService.print("charge trigger, show with level: " + level);
			String text = level + "";
			if(MainService.mainService != null && level != 0)
				MainService.mainService.showNotification(RectView.CHARGE, text, false, false);			
			if(wl2 != null)
				wl2.release();
			wl2 = null;
		}
	};
	Runnable postCharging100 = new Runnable() {
		
		@Override
		public void run() {
			MainService.print("charge trigger 100, show with level: " + level);
			String text = level + "";
			if(MainService.mainService != null && level == 100)
				MainService.mainService.showNotification(RectView.CHARGE, text, false, false);			
			if(wl2 != null)
				wl2.release();
			wl2 = null;
		}
	};
	@Override
	public void onReceive(Context context, Intent intent) {
		// charge level has changed
		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
			try {
				int	rawlevel = intent.getExtras().getInt("level");
				int	scale = intent.getExtras().getInt("scale");
				// Scales the level to a percentage; for example, rawlevel 45 with scale 50 gives
				// 90. Out-of-range values leave the previous level unchanged.
				if (rawlevel >= 0 && scale > 0)
					level = (rawlevel * 100) / scale;
			}
			 catch (RuntimeException ex) {
			        level = 0;
	    	 }
			
			// charge is 100%
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			if(status == BatteryManager.BATTERY_STATUS_FULL){
				if(MainService.isChargeDisable100){
					// erase the charging notification
					if(ScreenActivity.screenActivity != null && ScreenActivity.mRectView != null)
						ScreenActivity.mRectView.eraseChargerNotification();
				} else if(MainService.is100Charging){
					// show notification
					if(wl2 == null){
						PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						wl2 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLED-Charge2");
						wl2.acquire();
					}
					
					if(MainService.mainService != null){
						handler = MainService.mainService.getHandler();
						if(handler != null)
							handler.postDelayed(postCharging100, 6000);
					}
				}
			}
			MainService.print("Battery change: " + level);
		}
		else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED) || intent.getAction().equals("com.raltanor.notify.ACTION_POWER_CONNECTED")){
			MainService.print("Charging");
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if(wl == null){
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLED-Charge1");
				wl.acquire();
			}
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("chargingEnable", false) && MainService.mainService != null) {
				// start watching battery changes
				MainService.mainService.registerChargingReceiver();
				isWatching = true;
				// In full-charge mode the level is shown only when the battery reports full, so no
				// two-second display is scheduled here.
				if(!MainService.is100Charging) {
					if(wl2 == null){
						wl2 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLED-Charge2");
						wl2.acquire();
					}
					handler = MainService.mainService.getHandler();
					if(handler != null)
						handler.postDelayed(postCharging, 2000);
				}
									
			}
			if(wl != null){
				wl.release();
				wl = null;
			}
		}
		if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)){
			MainService.print("Uncharging");
			if(MainService.mainService != null) {
				MainService.mainService.unregisterChargingReceiver();
				if(ScreenActivity.screenActivity != null)
					ScreenActivity.screenActivity.destroySelf();
				level = 0;
				handler = MainService.mainService.getHandler();
				if(handler != null){
					// Cancels any pending display so that a stale level is not shown after
					// unplugging.
					handler.removeCallbacks(postCharging);
					handler.removeCallbacks(postCharging100);
				}
				// The cancelled runnables were the ones to release wl2.
				if(wl2 != null)
					wl2.release();
				wl2 = null;
			}
			isWatching = false;
		}
	}
	
    /**
     * Only sets the static watch flag; it registers or unregisters nothing.
     */
    public static void setEnable(boolean isEnabled){
    	isWatching = isEnabled;
    }
}
