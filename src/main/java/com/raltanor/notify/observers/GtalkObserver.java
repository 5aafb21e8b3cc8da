/*
 * Watches the talk messages content provider and asks the main service to show a notification when
 * a newer incoming message appears. The constructor records the newest incoming message date in
 * lastDate, then registers the observer if the enable preference allows. Each onChange holds a
 * partial wake lock and schedules runCheck, which queries again, compares with lastDate and
 * releases the lock.
 */
package com.raltanor.notify.observers;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.customview.RectView;

public class GtalkObserver extends ContentObserver {
    ContentResolver cr;
    private Handler handler;
    /**
     * Newest real_date seen among incoming (type 1) messages; stays 0 if the table was empty at
     * start, so the first message seen later counts as new.
     */
    long lastDate;
	/**
	 * Column 0, real_date, is read as a string and parsed as a long.
	 */
	String[] columns = new String[] { "real_date","type" };
    private PowerManager.WakeLock wl;
    
    /**
     * Only the newest incoming row matters: with lastDate 1000 and a newest date of 1200 it
     * notifies once and stores 1200, and a later check that still finds 1200 stays quiet.
     */
    private Runnable runCheck = new Runnable() {
    	@Override
    	public void run() {
    		  Cursor cursor = null;
	            try {
	            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            		cursor = cr.query(Uri.parse("content://com.google.android.providers.talk/messages"), columns, "type==1",
		                        new String[]{""}, "real_date desc");
	            	} else {
	            		cursor = cr.query(Uri.parse("content://com.google.android.providers.talk/messages"), columns, "type==1", null, "real_date DESC");
	            	}
	                
	            } catch (SecurityException e) {
	            	// A permission failure shows a toast; other runtime errors also leave cursor
	            	// null and are only logged below.
	            	cursor = null;
	            	showPermissionDialog();
	            } catch (RuntimeException e) {
	            }
	            if (cursor == null) {
	                MainService.print("cursor is NULL");
	            } else {
	            	
	                if (cursor.moveToFirst()) {
	                    long temp = Long.parseLong(cursor.getString(0));
	                    if(temp > lastDate) {
	                    	MainService.print("New GTALK");
	                    	lastDate = temp;
	                    if(MainService.mainService != null)MainService.mainService.showNotification(
	                    		RectView.GTALK, "0", false, false);
	                    }
	                    lastDate = Long.parseLong(cursor.getString(0));
	                }
	                cursor.close();
	            }

    		// Released after every run, even when the query failed, so the lock taken in onChange
    		// is let go once the delayed check runs.
    		if(wl != null)wl.release();
    		wl = null;
    	}
    };
    
	public GtalkObserver(Handler h, android.content.ContentResolver contentResolver) {
		super(h);
		cr = contentResolver;
        // This handler, not the one passed to super, runs the delayed checks, on the looper of the
        // thread that builds the observer.
        handler = new Handler();
        // The baseline is read before registering, otherwise the first change would treat the
        // existing newest message as new.
        initializeCount();
        register();
	}
    
    private void initializeCount() {
        Cursor cursor = null;
        try {
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        	 cursor = cr.query(Uri.parse("content://com.google.android.providers.talk/messages"), columns, "type==1",
	                     new String[]{""}, "real_date desc");
        	} else {
        		cursor = cr.query(Uri.parse("content://com.google.android.providers.talk/messages"), columns, "type==1", null, "real_date DESC");
        	}
        } catch (SecurityException e) {
        	cursor = null;
        	showPermissionDialog();
        } catch (RuntimeException e) {
        }
        if (cursor == null) {
        	MainService.print("cursor is NULL2");
        } else {
        	MainService.print("GTALK cursor returned: " + cursor.getCount() + " results");
            if (cursor.moveToFirst()) {
                
                lastDate = Long.parseLong(cursor.getString(0));
            }
            cursor.close();
        }
        
    }
    
    private void showPermissionDialog() {
    	if (MainService.mainService != null) {
    		Toast.makeText(MainService.mainService, R.string.permission_alert, Toast.LENGTH_LONG).show();
    	}
    }
    
    
    public void register() {
    	// Reads the preference through MainService.mainService, so that instance is expected to be
    	// set; with the preference off nothing is registered.
    	boolean enabled = PreferenceManager.getDefaultSharedPreferences(MainService.mainService).getBoolean("gtalkEnable", true);
    	if (enabled) {
	    	try {
	    		cr.registerContentObserver(Uri.parse("content://com.google.android.providers.talk/messages"), false, this);
	    	} catch (NullPointerException e) {
	    	}
	    	MainService.print("registering GTALK observer");
    	}
    }
    
    public void unregister() {
    	cr.unregisterContentObserver(this);
    	MainService.print("unregister GTALK observer");
    }
    
    
	@Override
	public void onChange(boolean selfChange) {
	    // A lock is created only when none is held, so a burst of changes shares one lock until
	    // runCheck releases it.
	    if (wl == null) {
	        wl = MainService.pm.newWakeLock(
	                PowerManager.PARTIAL_WAKE_LOCK,
	                "NoLED-Gtalk");
	        wl.acquire();
	    	}
	    
        // coalesce bursts of changes into a single delayed check
        handler.removeCallbacks(runCheck);
        // Each change restarts a 1.5 second delay: changes at 0, 500 and 1000 ms give one check
        // near 2500 ms.
        handler.postDelayed(runCheck, 1500);
	}

}
