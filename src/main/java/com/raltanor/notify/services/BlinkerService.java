/*
 * Bound service that wakes the screen in repeated short pulses. onBind reads the intervals, takes
 * a partial wake lock and posts the first blink after 500 ms. Each blink runs a WakeAsyncTask that
 * takes a screen wake lock. When the task finishes, it schedules cancelWakeLock after the on
 * interval and the next blink after the on and off intervals together, which repeats the cycle
 * while alive is true.
 */
package com.raltanor.notify.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;

public class BlinkerService extends Service {
	private SharedPreferences sharedPref;
    private final IBinder mBinder = new LocalBinder();
	/**
	 * Milliseconds after the screen lock is released before the next blink, converted from
	 * seconds.
	 */
	int blinkOffInterval;
	int blinkOnInterval; 
	Handler mHandler;
	PowerManager.WakeLock wl2;
	PowerManager.WakeLock wl;
	WakeAsyncTask backgroundTask;
	PowerManager pm;
	/**
	 * Cleared in onDestroy so a finishing task schedules nothing further.
	 */
	boolean alive = false;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		
		alive = true;
		MainService.print("BlinkerService: started");
				
		mHandler = new Handler();
		pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		try{
			// The preference is in seconds; an unparseable value falls back to 8.
			blinkOffInterval = Integer.parseInt(sharedPref.getString("blinkOffTime", "8"));
		}catch(Exception e){
			blinkOffInterval = 8;
		}
		// e.g. "5" becomes 5000 ms.
		blinkOffInterval *= 1000;
		
		// Used as milliseconds unchanged, e.g. "100" keeps the screen lock for 100 ms.
		blinkOnInterval = Integer.parseInt(sharedPref.getString("blinkOnTime", "100"));
		
		MainService.print("blinker id: " + Thread.currentThread().getId());
		startBlink();
		
		return mBinder;
	}
	
	
	@Override
	public void onDestroy(){
		alive = false;
		MainService.print("BlinkerService: Destroyed");
		
		// cancel(false) lets a running doInBackground finish. onCancelled then runs instead of
		// onPostExecute, so nothing is rescheduled, and releases the screen lock it took.
		if(backgroundTask != null)
			if(backgroundTask.getStatus() != AsyncTask.Status.FINISHED)
				backgroundTask.cancel(false);
			else
				MainService.print("asynctask is done");
		// A cancelWakeLock that is already posted is not removed, so a screen lock held now is
		// still released after the on interval.
		stopBlink();	
		
		
	}

	
	private Runnable blinker = new Runnable()  {
	      public void run() {
	    	  ScreenActivity.screenOnFlag = true;
	    	  MainService.print("Blink");
	    	  
	    	  // A new task is built for each blink because an AsyncTask instance can execute only
	    	  // once.
	    	  backgroundTask = new WakeAsyncTask();
	  		  backgroundTask.execute(pm);
	    	  
	      }
	  };
	  
	  
	  /**
	   * The null check makes a second run, such as from onCancelled after a posted release, do
	   * nothing.
	   */
	  private Runnable cancelWakeLock = new Runnable()  {
	      public void run() {
		     if(wl != null){
		    	MainService.print("blink off" );  	 
		    	wl.release();
		    	wl = null;
		     }
	      }
	  };
		  
	private void startBlink(){
		ScreenActivity.screenOnFlag = true;
		// Held across all cycles from startBlink until stopBlink.
		wl2 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLED-Blinker2");
		wl2.acquire();
		
		
		// Removing a pending blinker first keeps a repeated start from running two blink chains.
		mHandler.removeCallbacks(blinker);
		mHandler.postDelayed(blinker, 500);
	}
	
	private void stopBlink(){
		mHandler.removeCallbacks(blinker);
		if(wl2 != null)  wl2.release();
		wl2 = null;
	}




/**
 * 
 * Binder handed to bound clients
 */
    public class LocalBinder extends Binder {
        /**
         * Gives in-process clients the running service instance.
         */
        public BlinkerService getService() {
            return BlinkerService.this;
       }
    } 
    
    
    private class WakeAsyncTask extends AsyncTask<PowerManager, Void, Void> {
		
	 @Override
	 protected void onCancelled(){
	 	MainService.print("cancelling the blinker asynctask");
	 	cancelWakeLock.run();
	 }
		
     @Override
     protected Void doInBackground(PowerManager... params) {
     	 // Bright-screen lock that also turns the screen on when acquired.
     	 wl = params[0].newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "NoLED-Blinker1");
     	 wl.acquire();
     	 
     	 return null;
     }

     @Override
     protected void onPostExecute(Void result) {
    	 // Drops any pending release so only one is queued per blink.
    	 mHandler.removeCallbacks(cancelWakeLock);
    	
    	 if(alive){
	    	 mHandler.postDelayed(cancelWakeLock, blinkOnInterval);
	    	 
	    	 // With the defaults of 100 ms and 8000 ms, the next blink comes 8100 ms later, that
	    	 // is 8000 ms after the 100 ms release.
	    	 mHandler.postDelayed(blinker, blinkOffInterval+blinkOnInterval);
    	 }
     }
 }



}
