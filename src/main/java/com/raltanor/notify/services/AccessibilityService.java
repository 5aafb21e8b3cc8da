/*
 * Watches notification-state events from apps listed in MainService.mainService.monitoredApps and
 * asks MainService to show a notification one second later. A per-app "|text" preference can
 * require the event text to contain, or with "|exclude" to lack, a keyword first. A partial wake
 * lock is taken when an event from a monitored app arrives and no lock is held; triggerNotif
 * releases it. The fields wl, isIgnore and packageName are shared between onAccessibilityEvent and
 * that delayed runnable.
 */
package com.raltanor.notify.services;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.utils.LogReadWrite;

import java.text.DateFormat;
import java.util.Calendar;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService{
  /**
   * Passed as notificationTimeout, the minimum gap in milliseconds between deliveries of events of
   * the same type.
   */
  private static final int EVENT_NOTIFICATION_TIMEOUT_MILLIS = 80;
  private PowerManager.WakeLock wl;
  /**
   * Static so other classes can see whether the service is running; set in onCreate and cleared in
   * onDestroy.
   */
  public static boolean isAccessibilityStarted = false;
  private boolean isInfrastructureInitialized;	
  /**
   * Set only when a new wake lock is taken, so it names the package whose event started the
   * current lock.
   */
  public static String packageName;
  private Handler mHandler;

  /**
   * Shows the notification with the latest isIgnore value, then releases and clears the lock so
   * the next event can take a new one; a later run that finds wl null skips the release.
   */
  private Runnable triggerNotif = new Runnable()  {
      public void run() {
		if(MainService.mainService != null)
			MainService.mainService.showNotification(RectView.OTHER,"0", false, isIgnore);
		if(wl != null) wl.release();
		wl = null;
      }
  };

  /**
   * Rewritten on every event, so the delayed runnable uses the value from the most recent event,
   * not from the one that posted it.
   */
  private boolean isIgnore; // ignore notification

  @Override
 public void onCreate(){
	MainService.print("Accessibility service is created");
	mHandler = new Handler();
	isAccessibilityStarted = true;   
  }
  
  

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// True when the screen is off or MainService already reports a notification on display.
		isIgnore = !pm.isScreenOn() || MainService.isNotificationDisplayed();
		MainService.print("removed count: " + event.getRemovedCount() + " and " + event.toString());	
		// Logging runs for every received event, before the event-type check, and only while
		// MainService is running and "logMA" is on.
		if(MainService.mainService != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("logMA",false))
			logEntry(event);
		if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED ) {

			// Events from packages that are not monitored reach only the print below.
			if(MainService.mainService != null && MainService.mainService.monitoredApps.containsKey(event.getPackageName())){
				//make sure only one notification at a time is being handled
				if(wl == null){
					// Keeps the CPU awake through the one-second delay before triggerNotif runs.
					wl = MainService.pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLED-Accessibility1");
					wl.acquire();
					packageName = (String) event.getPackageName();
				}
			
				//check to see if app filter enabled
				String textFilter = PreferenceManager.getDefaultSharedPreferences(this).getString(
							event.getPackageName()+"|text","");
				//no filter enabled
				if(textFilter.equals(""))
					mHandler.postDelayed(triggerNotif, 1000);
				//filter enabled
				else{
					
					//look or exclude search
					String text = "";
					// Joins the event's text parts with trailing spaces, e.g. ["Big", "Sale"]
					// gives "Big Sale ", which is then matched case-insensitively as a substring.
					for(int i = 0; i < event.getText().size(); i++)//scan for keyword
						text += event.getText().get(i) + " ";
						
					// With exclude on, a notification follows only when the text lacks the filter;
					// with it off, only when it contains it. For example, filter "sale" and text
					// "Big Sale " notify only if exclude is off.
					boolean isExclude = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
							event.getPackageName()+"|exclude",false);
		
					//notify when search found and exclude is off or search not found and excluded
					if((isExclude &&  !text.toLowerCase().contains(textFilter.toLowerCase())) || 
								(!isExclude && text.toLowerCase().contains(textFilter.toLowerCase())))
						mHandler.postDelayed(triggerNotif, 1000);		
					else{//filter did not match, release the wake lock
						// No match means no runnable is posted, so the lock is released here
						// instead.
						wl.release();
						wl = null;	
					}
				}
			}
			
			
			
			// Printed for every notification event, whether or not the app is monitored.
			MainService.print("Accessibility notification: " + event.getPackageName()+ " | class: " + event.getClassName());
		}
	
  }

  /**
   * Writes a line with today's date and the app's label, plus a line of the event text, through
   * LogReadWrite.addEntry. An unknown package prints a stack trace, and a NullPointerException
   * ends the method without writing an entry.
   */
  private void logEntry(AccessibilityEvent event) {
	try{
		PackageInfo p = getPackageManager().getPackageInfo((String)event.getPackageName(), 0);
		String toPrint = DateFormat.getDateInstance().format(Calendar.getInstance().getTime())+" --- " + p.applicationInfo.loadLabel(getPackageManager());
		String bigtext = "   " + this.getString(R.string.text_colon) + " ";
		for(int i = 0; i < event.getText().size(); i++)
			bigtext += event.getText().get(i) + " ";
	
		MainService.print(toPrint);
		LogReadWrite.addEntry(toPrint, bigtext, 10);
	}catch(PackageManager.NameNotFoundException e){
		e.printStackTrace();
	}catch(NullPointerException e){
	}
  }

  @Override
  public void onInterrupt() {
	MainService.print("is this interrupted");
  }

  @Override
  public void onServiceConnected(){
	MainService.print("service connected");
	// The flag applies the configuration only once per instance, even if onServiceConnected is
	// called again.
	if ( !isInfrastructureInitialized) {
		setServiceInfo(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
		isInfrastructureInitialized = true;
	}
	
  }

  /**
   * Limits delivery to notification-state-changed events and sets visual feedback. The
   * feedbackType argument is not read.
   */
  private void setServiceInfo(int feedbackType){
	AccessibilityServiceInfo info = new AccessibilityServiceInfo();
	info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
	info.notificationTimeout = EVENT_NOTIFICATION_TIMEOUT_MILLIS;
	info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
	setServiceInfo(info);

  	}

    @Override
  	public void onDestroy(){
		isAccessibilityStarted = false;
	}
}
