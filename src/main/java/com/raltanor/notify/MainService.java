/*
 * Runs as a service that turns notification triggers into a full-screen ScreenActivity. onCreate
 * publishes the instance in the static mainService and registers the call listener and the screen
 * on/off receivers. It copies preferences into static flags, can simulate charging or screen-off
 * broadcasts, loads monitoredApps and sets the delay. showNotification is the entry point: it
 * ignores a trigger, queues it on delayedStack, updates a displayed RectView, or starts
 * ScreenActivity. Wake lock wl covers about 2 s after each trigger, and wl2 covers the time that
 * delayed items are pending. onDestroy undoes the registrations and tells the widget the service
 * is off.
 */
package com.raltanor.notify;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.raltanor.notify.activities.AppsList;
import com.raltanor.notify.activities.Preference;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.errorhandler.ErrorReporter;
import com.raltanor.notify.observers.GtalkObserver;
import com.raltanor.notify.receivers.ChargingReceiver;
import com.raltanor.notify.receivers.PhoneListener;
import com.raltanor.notify.receivers.ScreenOffReceiver;
import com.raltanor.notify.receivers.ScreenOnReceiver;
import com.raltanor.notify.services.AccessibilityService;
import com.raltanor.notify.widget.NoLEDWidget;

import java.util.HashMap;
import java.util.Stack;

public class MainService extends Service {
	public static boolean isDuringCall;
	public static boolean isPermTime;
	PhoneListener plistener;
	/**
	 * Starts true. setLock and resetNotifications change it. A screen-on trigger is processed
	 * while the keyguard is up only if this is true.
	 */
	public static boolean isVirtualLocked = true;
	public static boolean isChargingToggle;
	public static boolean is100Charging = false;
	public static boolean isChargeDisable100 = false;
	public static boolean isUnlockWithPower = false;
	private boolean isBlink;
	/**
	 * wl is held for 2 s after the latest showNotification call, and wl2 while delayed
	 * notifications are queued.
	 */
	PowerManager.WakeLock wl, wl2;
	ScreenOnReceiver receiverOn;
	ScreenOffReceiver receiverOff;
	private boolean[] isGmailObserverEnabled;
	/**
	 * Used as a set: keys come from the stored monitoredApps string and every value is null.
	 */
	public HashMap<String, String> monitoredApps;
	private boolean isGtalkObserverEnabled;

	public static MainService mainService;
	public static PowerManager pm;
	public static ErrorReporter errorReporter;
	NotificationManager mNM;

	Handler handler = null;
	Vibrator vibrator;
	GtalkObserver gtalkObserver;
	KeyguardManager.KeyguardLock kl;
	ChargingReceiver chargingReceiver;
	TelephonyManager tm;
	/**
	 * Delay in milliseconds after setDelayAll; 0 means triggers are shown at once.
	 */
	public int delayAll;

	private static boolean isForegroundIcon;
	/**
	 * LIFO queue of deferred triggers. It exists only once setDelayAll has seen a non-zero delay.
	 */
	Stack<stackedItems> delayedStack;

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	// this is the binder used to communicate with other activities
	private final IBinder mBinder = new LocalBinder();

	/**
	 * With show true, posts a foreground notification with id 444 that opens Preference. With
	 * false, drops foreground state and removes that notification.
	 */
	public void setForegroundIcon(boolean show) {
		if (!show) {
			stopForeground(true);
			startForeground(0, null);
		} else {
			int icon = R.drawable.iconnotif;        // icon from resources
			CharSequence tickerText = getString(R.string.noled_icon_started);              // ticker-text
			long when = System.currentTimeMillis();         // notification time
			Context context = getApplicationContext();      // application Context
			CharSequence contentTitle = getString(R.string.app_name);  // message title
			// The on/off text reflects the accessibility state at call time. It changes only when
			// this method is called again.
			CharSequence contentText = getString(R.string.noled_icon_text) +" "+ (AccessibilityService.isAccessibilityStarted ? getString(R.string.on) : getString(R.string.off));      // message text

			Notification notification = new Notification(icon, tickerText, when);
			Intent notificationIntent = new Intent(this, Preference.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

			startForeground(444, notification);
		}
	}

	/**
	 * Class for clients to access the service.
	 */
	public class LocalBinder extends Binder {
		@SuppressWarnings("unused")
		MainService getService() {
			return MainService.this;
		}
	}

	@Override
	public void onCreate() {
		// Set first so other classes reach this instance through the static field while the rest
		// of setup runs.
		mainService = this;
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		handler = new Handler();
		plistener = new PhoneListener(this);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Listens for call state and the message-waiting indicator; onDestroy removes it with
		// LISTEN_NONE.
		tm.listen(plistener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR); // register call state listener
		isDuringCall = false;
		
		print("Started");

		if (errorReporter == null) {
			errorReporter = new ErrorReporter();
		}
		// The reporter is static and may survive an earlier instance, so Init runs again with this
		// context on every create.
		errorReporter.Init(this);
		
		gtalkObserver = new GtalkObserver(handler,getContentResolver());
		
		Intent intent = new Intent(this, NoLEDWidget.class);
		intent.setAction("NoLEDEnabledDisabled");
		intent.putExtra("status", true);
		// Tells the widget the service is enabled; onDestroy sends the same action with status
		// false.
		sendBroadcast(intent);
		
		isUnlockWithPower = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("unlockWithPower", false);
		isBlink = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("blink", false);
		isChargingToggle = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("chargingEnable", false);
		is100Charging = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("charging100Enable", false);
		isChargeDisable100 = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("charging100Disable", false);
		isPermTime = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("permTime", false);
		isForegroundIcon = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useNotifIcon", false);


		setForegroundIcon(isForegroundIcon);

		receiverOn = new ScreenOnReceiver();
		receiverOff = new ScreenOffReceiver();

		registerReceiver(receiverOn, new IntentFilter(Intent.ACTION_SCREEN_ON));
		registerReceiver(receiverOff, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		// The battery and screen checks run only when the charging toggle or permTime is on.
		if (isChargingToggle || isPermTime) {

			// Registering a null receiver only returns the sticky last battery broadcast; nothing
			// stays registered.
			Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			if (batteryStatus != null){
				int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				// FULL counts as charging, so a full battery that is still plugged in also sends
				// the power-connected broadcast.
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
						status == BatteryManager.BATTERY_STATUS_FULL;

				if (isCharging)
				{
					Intent powerIntent = new Intent(this, ChargingReceiver.class);
					powerIntent.setAction("com.raltanor.notify.ACTION_POWER_CONNECTED");
					sendBroadcast(powerIntent);
				}
				else
				{
					ChargingReceiver.isWatching = false;
				}
			}

			// If the screen is already off at start, ScreenOffReceiver gets an explicit broadcast
			// as if it had just turned off.
			if (!pm.isScreenOn())
			{
					Intent intentOff = new Intent(this, ScreenOffReceiver.class);
					intentOff.setAction("com.raltanor.notify.ACTION_SCREEN_OFF");
					sendBroadcast(intentOff);
			}
		}

		populateMonitoredApps();
		
		setDelayAll(PreferenceManager.getDefaultSharedPreferences(this).getString("delayAll", "0"));
	}
	
	/**
	 * Parses whole seconds and falls back to 0 on any parse failure, then converts to
	 * milliseconds. For example, "5" gives 5000 and "abc" gives 0. A non-zero value makes a new
	 * empty stack, which drops items queued under the old stack.
	 */
	public void setDelayAll(String value)
	{
		try
		{
			delayAll = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			delayAll = 0;
		}
		
		delayAll *= 1000;
		
		if (delayAll != 0)
		{
			delayedStack = new Stack<stackedItems>();
		}
		
	}
	
	public boolean isGmailObserverEnabled(int index)
	{
		// Nothing allocates the array, so no Gmail observer is enabled.
		return isGmailObserverEnabled != null && isGmailObserverEnabled[index];
	}


	public void registerGtalkContentObserver()
	{
		if (gtalkObserver != null)
			gtalkObserver.register();
		
		// The flag is set even when gtalkObserver is null.
		isGtalkObserverEnabled = true;
	}

	public void unregisterGtalkContentObserver()
	{
		if (gtalkObserver != null)
			gtalkObserver.unregister();
		
		isGtalkObserverEnabled = false;
	}

	public boolean isGtalkObserverEnabled() 
	{
		return isGtalkObserverEnabled;
	}
	
	

	public void registerChargingReceiver()
	{
		if (chargingReceiver == null){
			chargingReceiver = new ChargingReceiver();
		}
		registerReceiver(chargingReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	public void unregisterChargingReceiver()
	{
		// Unregisters only if an instance exists, and always clears the field so a later register
		// makes a fresh receiver.
		if (chargingReceiver != null){
			unregisterReceiver(chargingReceiver);

		}
		chargingReceiver = null;
	}
	
	/**
	 * Rebuilds the map from preferences on every call. A null parse result leaves it empty.
	 */
	public void populateMonitoredApps()
	{

		String storedMonitoredApps = PreferenceManager.getDefaultSharedPreferences(this).getString("monitoredApps", "");

		monitoredApps = new HashMap<String, String>();
		String [] parsed = AppsList.parseStoredValue(storedMonitoredApps);


		if (parsed != null){

			for (int i=0; i<parsed.length; i++){

				monitoredApps.put(parsed[i], null);
			}

		}

	}

	public Handler getHandler() {
		return handler;
	}


	@Override
	public void onDestroy() {
		/* Service is being stopped */
		tm.listen(plistener, PhoneStateListener.LISTEN_NONE); //unregister the listener
		// Queued delayed notifications die with the service; their runnables find the stack empty.
		if (delayedStack != null)
			delayedStack.clear();
		// Wake locks go first so neither stays held after the service ends.
		releaseWakeLock();

		unregisterGtalkContentObserver();
		unregisterChargingReceiver();
		
		mainService = null;
		print("Destroying main service");
		
		Intent intent = new Intent(this, NoLEDWidget.class);
		intent.setAction("NoLEDEnabledDisabled");
		intent.putExtra("status", false);
		sendBroadcast(intent);

		unregisterReceiver(receiverOn);
		// receiverOff is unregistered only when isBlink, read in onCreate, is false.
		if (!isBlink)
			unregisterReceiver(receiverOff);
		
		receiverOn = null;
		receiverOff = null;
		

		setIsNotificationDisplayed(false);

		// The accessibility service is stopped along with this service.
		stopService(new Intent(this, AccessibilityService.class));

		super.onDestroy();
	}
	
	private static boolean isNotificationDisplayed = false;
	public static synchronized void setIsNotificationDisplayed(boolean value)
	{
		isNotificationDisplayed = value;
	}
	public static synchronized boolean isNotificationDisplayed()
	{
		return isNotificationDisplayed;
	}

	/**
	 * Checks isHeld before releasing each lock and nulls it, so a repeated call does nothing.
	 */
	private void releaseWakeLock()
	{
		if (wl != null && wl.isHeld())
		{
			wl.release();
			wl = null;
		}
		if (wl2 != null && wl2.isHeld())
		{
			wl2.release();
			wl2 = null;
		}
	}
	

	/**
	 * Synchronized, so this method and the queued runnables that call it back run one at a time on
	 * this instance.
	 */
	public synchronized void showNotification(short typeOfNotification, String emailAccount, boolean isDelayed, boolean ignoreScreen) {

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		print("in showNotification");
		// Keep the CPU running while the notification is handled
		if (wl == null)
		{
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLED-Main1");
			wl.acquire();
		}
		else
		{
			print("canceling and posting again");
		}

		// Removing and then reposting moves the release to 2 s after the latest call. For example,
		// calls at t=0 and t=1.5 s keep wl until t=3.5 s.
		handler.removeCallbacks(cancelWakeLock);
		handler.postDelayed(cancelWakeLock, 2000);

		KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		print("iskeyguard on? " + kgm.inKeyguardRestrictedInputMode());

		// A trigger is dropped during a call, or when the screen is on, nothing is displayed,
		// ignoreScreen is false, and the keyguard is not both shown and virtually locked. For
		// example, with the screen on and unlocked and nothing showing, the trigger is ignored.
		if (pm.isScreenOn() && (!isNotificationDisplayed) && (!ignoreScreen) && !(kgm.inKeyguardRestrictedInputMode() && isVirtualLocked)
				|| isDuringCall) {
			/* no-op */
			print("ignored a notification trigger");
		} else if ((delayAll != 0) && !isDelayed)
		{
			// isDelayed is false only for first-time triggers, so a re-shown item is never queued
			// twice.
			scheduleDelayedNotification(typeOfNotification, emailAccount, ignoreScreen);
		}
		else {
			// A displayed notification with a live activity is only updated; the else path creates
			// a new screen.
			if (isNotificationDisplayed() && ScreenActivity.screenActivity != null) { 
				if (ScreenActivity.screenActivity != null)
				{
					print("Update notification triggered: " + typeOfNotification);
					if (ScreenActivity.mRectView != null){
						ScreenActivity.mRectView.updateGUI(typeOfNotification, emailAccount);
					}
				}				
			} else {
				// this is a new email notification
				print("New notification triggered");

				/* Destroy preferences to not let it interfere with the drawing */
				if (Preference.preference != null) Preference.preference.killSelf();
				// Closes any existing screen first so the new activity starts without an old one.
				if (ScreenActivity.screenActivity != null) ScreenActivity.screenActivity.destroySelf();

				// start activity!!
				startIntent(typeOfNotification, emailAccount);
			}
		}
	}
	
	

	/**
	 * Each call posts its own runnable delayAll ms ahead and pushes one item. Each run pops the
	 * newest item, not necessarily the one queued with it. For example, with A queued at t=0 and B
	 * at t=1 s and a 5000 ms delay, the run at t=5 s shows B and the run at t=6 s shows A.
	 */
	private void scheduleDelayedNotification(final short typeOfNotification, final String emailAccount, final boolean ignoreScreen)
	{

		if (wl2 == null)
		{
			wl2 = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLED-Main2");
			wl2.acquire();
		}
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The stack may already be empty after resetNotifications or erasePendingEmail, in
				// which case the run only releases wl2.
				if (delayedStack.size() != 0)
				{
					stackedItems item = delayedStack.pop();
					// Only SMS and MISSED keep their stored ignoreScreen flag; all other types are
					// re-shown with false.
					if (item.type != RectView.MISSED &&
							item.type != RectView.SMS){
						// isDelayed=true makes showNotification display the item instead of
						// queueing it again.
						showNotification(item.type, item.emailAccount, true, false);
					}
					else
						showNotification(item.type, item.emailAccount, true, item.ignoreScreen);
				}
				// wl2 is released once the last pending item has been taken.
				if (delayedStack.size() == 0 && wl2 != null)
				{
					wl2.release();
					wl2 = null;
				}
			}
		}, delayAll);
		
		delayedStack.push(new stackedItems(typeOfNotification, emailAccount, ignoreScreen));
	}
	
	/**
	 * Drops every pending delayed item and releases wl2. Clears the virtual lock and displayed
	 * flags, and closes any screen activity.
	 */
	public void resetNotifications()
	{
		if (wl2 != null)
		{
			wl2.release();
			wl2 = null;
		}
		
		if (delayedStack != null)
			delayedStack.clear();
		
		isVirtualLocked = false;
		isNotificationDisplayed = false;
		if (ScreenActivity.screenActivity != null)
			ScreenActivity.screenActivity.destroySelf();
	}

	public void erasePendingEmail(String emailAccount)
	{
		if (delayedStack != null && delayedStack.size() != 0)
		{
			// Only the newest pending item is checked. Older items for the same account stay
			// queued.
			if (delayedStack.peek().emailAccount.equals(emailAccount))
			{
				print("Erasing pending email");
				delayedStack.pop();
			}
		}
	}
	/**
	 * Runs 2 s after the latest showNotification and releases wl if still set.
	 */
	private Runnable cancelWakeLock = new Runnable() {
		@Override
		public void run() {
			if (wl != null) {
				wl.release();
				wl = null;
			}
			print("canceling show notification wakelock");
		}
	};

	
	/**
	 * Copies a trigger's arguments so the delayed runnable can replay them later.
	 */
	private class stackedItems
	{
		short type; String emailAccount; boolean ignoreScreen;
		
		public stackedItems(short _type, String _emailAccount, boolean _ignoreScreen)
		{
			type = _type;
			emailAccount = _emailAccount;
			ignoreScreen = _ignoreScreen;
		}
		
	}

	private void startIntent(short typeOfNotification, String emailAccount) {
		Intent screen = new Intent(this, ScreenActivity.class);

		// NEW_TASK is needed to start an activity from a service. CLEAR_TOP reuses an existing
		// ScreenActivity in the task.
		screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		// Adds one of two raw flag sets, chosen by whether blink or keepScreenOff is enabled.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("blink", false) || PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keepScreenOff", false))
		{
			print("no flags added");
			screen.addFlags(0x80410);
		}
		else
			screen.addFlags(0x288480);
		
		screen.removeExtra("com.raltanor.notify.type");
		screen.removeExtra("com.raltanor.notify.email");
		print("putting in: "+typeOfNotification);
		// The type goes in as a short, so the receiver must read it as a short extra.
		screen.putExtra("com.raltanor.notify.type", typeOfNotification);
		screen.putExtra("com.raltanor.notify.email", emailAccount);
		startActivity(screen);
	}

	/**
	 * Creates the keyguard lock once and reuses it. The lock argument re-enables or disables the
	 * keyguard and keeps isVirtualLocked in step.
	 */
	public void setLock(boolean lock) {
		KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		print("Setting LOCK to " + lock);

		if (kl == null) {
			kl = kgm.newKeyguardLock("NoLED");
		}

		if (lock)
		{
			kl.reenableKeyguard();
			isVirtualLocked = true;
		} else {
			kl.disableKeyguard();
			isVirtualLocked = false;
			print("inKeyguardMode?" + kgm.inKeyguardRestrictedInputMode());
		}
	}

	public static void print(String x) {
	}
}
