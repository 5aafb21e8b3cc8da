/*
 * Shows a full-screen notification view over the lock screen and decides which keys, touches and
 * proximity readings close it, using preference values copied into Static flags in onCreate.
 * onCreate builds a RectView, or reuses the one held in a static field. onStart runs setup once
 * per display cycle: wake locks, a timeout alarm, service bindings, proximity checks, and an
 * invisible dialog that takes keys when home unlock is off. onStop undoes that setup only when the
 * screen is on, a call is active or the activity is finishing. The static screenActivity and
 * mRectView fields are shared with the next instance, and isTakenOver keeps an older instance's
 * teardown from clearing what a newer instance holds.
 */
package com.raltanor.notify.activities;

import static com.raltanor.notify.MainService.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.constants.Consts;
import com.raltanor.notify.constants.Static;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.receivers.AlarmReceiver;
import com.raltanor.notify.receivers.ChargingReceiver;
import com.raltanor.notify.services.BlinkerService;
import com.raltanor.notify.services.MediaService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

public class ScreenActivity extends Activity implements SensorEventListener {

	/**
	 * Gates the setup block in onStart so it runs once per display cycle. It is set true in
	 * onCreate, in onStop's teardown branch, in onDestroy and in onUserLeaveHint.
	 */
	private boolean isFirstCycle;
	public static boolean isRestarted = false;
	/**
	 * Static reference to the instance now showing. isTakenOver compares against it, and onDestroy
	 * clears it only while it still points to this instance.
	 */
	public static ScreenActivity screenActivity = null;
	/**
	 * Static so the view and its state outlive one instance; onCreate reuses it when it is not
	 * null.
	 */
	public static RectView mRectView;
	public static boolean isFocused;
	public Handler mHandler;
	public static boolean screenOnFlag = false;

	/**
	 * Each of these locks that is still held is released in releaseWakeLocks when the activity is
	 * destroyed.
	 */
	PowerManager.WakeLock proximityWakeLock, wl, wl2, keepOnWL, keepCPUOn;
	SensorManager sensorManager;
	PowerManager pm;
	/**
	 * movingInterval holds milliseconds once onCreate converts it. dimScreenLevel is a percentage
	 * read in onStart, where 100 means the brightness is left alone.
	 */
	int movingInterval, dimScreenLevel;
	SharedPreferences sharedPref;
	AudioManager am;
	/**
	 * Static so a later instance can see whether the services are still bound; the flags are set
	 * by the ServiceConnection callbacks.
	 */
	public static boolean mBoundMedia = false, mBoundBlinker = false;
	public MediaService mediaService;
	public BlinkerService blinkerService;
	Dialog homeBlocker;
	KeyguardManager mKeyGuardManager;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		// These flags are read before the window flags below because they decide whether the
		// window may turn the screen on.
		Static.isBlink = sharedPref.getBoolean("blink", false);
		Static.isWhiteBackground = sharedPref.getBoolean("whiteBlinkBackground", false);
		Static.isKeepScreenOff = sharedPref.getBoolean("keepScreenOff", false);

		print("Screen Activity created");

		mHandler = new Handler();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// In blink or keep-screen-off mode the window only shows over the lock screen; otherwise
		// it also turns the screen on and keeps it on while visible.
		if (Static.isBlink || Static.isKeepScreenOff)
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
							| WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		ScreenActivity.screenActivity = this;

		Static.useBackButton = sharedPref.getBoolean("unlockWithBack", true);
		Static.isProximity = sharedPref.getBoolean("proximityG", false);
		Static.isDismissWProximity = sharedPref.getBoolean("proximity", false);
		Static.useHomeButton = sharedPref.getBoolean("unlockWithHome", true);
		Static.useDPadButton = sharedPref.getBoolean("unlockWithDPad", false);
		Static.useVolumeButton = sharedPref.getBoolean("unlockWithVolume", false);
		Static.useDoubleTap = sharedPref.getBoolean("unlockWithDTap", false);
		Static.useMenuButton = sharedPref.getBoolean("unlockWitMenu", false);
		Static.isReorientScreen = sharedPref.getBoolean("reorient", false);
		Static.isHideNavKeys = sharedPref.getBoolean("hideNavKeys", false);
		Static.isDisplayTime = (sharedPref.getBoolean("displaytimeEnable", false) || sharedPref
				.getBoolean("permTime", false));
		Static.isDisableVolumeKeys = sharedPref.getBoolean("disableVolumeKeys", false);
		Static.isLaunchApps = sharedPref.getBoolean("launchApps", false);

		// dot_time is stored as a string of seconds; a value that does not parse falls back to 3.
		try {
			movingInterval = Integer.parseInt(sharedPref.getString("dot_time", "3"));
		} catch (Exception e) {
			movingInterval = 3;
		}

		// Zero is replaced by 3 before the conversion, so "0" gives 3000 ms and "5" gives 5000 ms.
		if (movingInterval == 0)
			movingInterval = 3;
		movingInterval = movingInterval * 1000;
		if (movingInterval == 0)
			movingInterval = 3000;

		// The proximity wake lock exists only when the device reports a proximity sensor, so later
		// code checks it for null.
		final List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		if (sensorList.size() != 0) {
			proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
					"NoLED-Proximity1");
		}

		Bundle mybundle = getIntent().getExtras();
		// Type 0 means no new notification, and the branches below then leave an existing RectView
		// as it is. A missing email extra becomes "0".
		short type = mybundle.getShort("com.raltanor.notify.type", (short)0);
		String whichEmail = mybundle.getString("com.raltanor.notify.email");
		if (whichEmail == null)
			whichEmail = "0";

		mybundle.remove("com.raltanor.notify.type");
		mybundle.remove("com.raltanor.notify.email");
		
		isFocused = true;

		// Clears any views left in the content root; an OutOfMemoryError here is ignored so
		// creation continues.
		try {
			final ViewGroup rootVG = (ViewGroup) findViewById(android.R.id.content);
			if (rootVG.getChildCount() > 0)
				rootVG.removeAllViews();
		} catch (OutOfMemoryError e) {
		}
		
		// restart() puts isRestored and my_bundle into the intent, so this path rebuilds the
		// RectView from saved state. isRestarted is true only while the restore runs.
		if (mybundle.getBoolean("isRestored")) {
			print("Restoring data . . .");
			isRestarted = true;
			mRectView = new RectView(this, RectView.RESTORE, "0");
			Bundle firstTimeBundle = mybundle.getBundle("my_bundle");
			mRectView.restoreAll(firstTimeBundle);
			isRestarted = false;
		} else {
			print("received type: " + type + " and which email: " + whichEmail);
			isFocused = true;

			print("Starting screenactivity");

			// icicle carries the state from onSaveInstanceState, which uses the same two keys as
			// restart().
			if (icicle != null) {
				print("bundle is not null");

				if (icicle.getBoolean("isRestored")) {
					print("Restoring data . . .");
					isRestarted = true;
					mRectView = new RectView(this, RectView.RESTORE, "0");
					Bundle firstTimeBundle = icicle.getBundle("my_bundle");
					mRectView.restoreAll(firstTimeBundle);
					isRestarted = false;
				} else {
					print("New instance of RectView");
					// A RectView left by an earlier instance is reused; a nonzero type updates it
					// with the new notification instead of building another view.
					if (mRectView == null) {
						mRectView = new RectView(this, type, whichEmail);
					} else {
						if (type != 0)
							mRectView.updateGUI(type, whichEmail);
					}
				}

			} else {
				print("New instance of RectView");
				if (mRectView == null) {
					mRectView = new RectView(this, type, whichEmail);
				} else {
					if (type != 0)
						mRectView.updateGUI(type, whichEmail);
				}
			}
		}

		// The static view may still be attached to an earlier instance's content. A View can have
		// only one parent, so setContentView would throw without this detach.
		final ViewGroup vg = (ViewGroup) mRectView.getParent();
		if (vg != null) {
			vg.removeAllViews();
		}

		setContentView(mRectView);
		// Focus on the view lets it receive key events.
		mRectView.setFocusableInTouchMode(true);
		mRectView.setFocusable(true);
		mRectView.requestFocus();

		isFirstCycle = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, while false lets the platform handle it, so back still
		// gets its default handling. For example, volume up is swallowed when disableVolumeKeys is
		// set, and closes the screen when only useVolumeButton is set.
		boolean retValue = false;
		if (keyCode == KeyEvent.KEYCODE_MENU && !Static.useMenuButton) {
			retValue = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Static.useBackButton) {
				finish();
			}
		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			if (Static.isDisableVolumeKeys)
				retValue = true;
			else if (Static.useVolumeButton) {
				finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			if (Static.useHomeButton) {
				finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (Static.useDPadButton) {
				finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (Static.useMenuButton) {
				finish();
			}
		}
		return retValue;
	}

	@Override
	protected void onStart() {
		super.onStart();

		print("on start executed");

		// A stop while the screen is off leaves isFirstCycle false, so the next start does not
		// repeat wake locks, alarms and bindings.
		if (isFirstCycle)
		{
			isFirstCycle = false;

			print("isFirstCycle");
			if (!Static.isBlink) {
				screenOnFlag = true;
			}

			MainService.setIsNotificationDisplayed(true);

			if (!Static.isReorientScreen) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// A lock still held from the last cycle is kept, not replaced.
			if (Static.isKeepScreenOff && keepCPUOn == null) {
				keepCPUOn = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLED-CPUOn");
				keepCPUOn.acquire();
			}

			enableTouch(false);

			boolean disableLights = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("disableBacklight", true);

			// The backlight step runs 1 s after start. Removing callbacks first leaves at most one
			// copy pending.
			if (disableLights) {
				mHandler.removeCallbacks(disableSoftKeysLight);
				mHandler.postDelayed(disableSoftKeysLight, 1000);
			}

			// Read here and used in onResume, which the lifecycle always runs after onStart.
			dimScreenLevel = PreferenceManager.getDefaultSharedPreferences(this).getInt(
					"dimScreenValue", 100);

			// Proximity dismissal listens only for a short window: checkProximity registers the
			// listener 1 s after start, and cancelProximity removes it 2 s later.
			if (Static.isDismissWProximity) {
				mHandler.removeCallbacks(checkProximity);
				mHandler.postDelayed(checkProximity, 1000);
			}

			// The proximity screen-off lock is acquired 6 s after start, unless it is already
			// held.
			if (Static.isProximity && proximityWakeLock != null && !proximityWakeLock.isHeld()) {
				mHandler.removeCallbacks(enableProximityG);
				mHandler.postDelayed(enableProximityG, 6000);
			}

			// Without home unlock, an invisible system alert dialog is shown to take keys and
			// touches.
			if (!Static.useHomeButton) {
				createInvisibleDialog();
			}

			// time_timeout is in seconds; "30" sets an RTC_WAKEUP alarm 30 s ahead that sends the
			// destroy action to AlarmReceiver. A value of 0, or a RectView reporting isCharge,
			// sets no alarm. Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent
			// each time, so a new alarm replaces an earlier one.
			final int temp = Integer.parseInt(sharedPref.getString("time_timeout", "0"));
			if (temp != 0 && mRectView != null && !mRectView.isCharge()) {
				final Intent intent = new Intent(this, AlarmReceiver.class);
				intent.setAction("destroy");
				final PendingIntent destroySender = PendingIntent.getBroadcast(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				final Calendar cal = Calendar.getInstance();
				cal.add(Calendar.SECOND, temp);
				final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), destroySender);
			}

			// mBoundMedia is set in the connection callback, not here, so it stays false until the
			// bind completes.
			if (sharedPref.getBoolean("vibrate", false) || sharedPref.getBoolean("audioReminder", false)) {
				final Intent intentBindMedia = new Intent(this, MediaService.class);
				bindService(intentBindMedia, mConnectionMedia, Context.BIND_AUTO_CREATE);
			}

			if (Static.isBlink) {
				final Intent intentBindBlinker = new Intent(getApplicationContext(),
						BlinkerService.class);
				bindService(intentBindBlinker, mConnectionBlinker, Context.BIND_AUTO_CREATE);
			}

			if (Static.isDisplayTime && MainService.mainService != null) {
				MainService.mainService.registerChargingReceiver();
			}

			// Hiding the navigation bar needs API 14. The listener hides it again after
			// Consts.HIDE_NAV_KEYS_DELAY whenever the system shows it.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (Static.isHideNavKeys && mRectView != null) {
					mRectView
							.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
								@Override
								public void onSystemUiVisibilityChange(int visibility) {
									if (visibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
										print("Forcing a hide of navigation bar");
										mHandler.removeCallbacks(updateUI);
										mHandler.postDelayed(updateUI, Consts.HIDE_NAV_KEYS_DELAY);
									}
								}
							});
					mRectView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void createInvisibleDialog() {
		// Alpha and dimAmount of 0 make the dialog window invisible and stop it from darkening the
		// screen.
		homeBlocker = new myInvisibleDialog(this);
		homeBlocker.setContentView(R.layout.empty_dialog);
		homeBlocker.getWindow().getAttributes().alpha = 0f;
		// Matches onKeyDown with two differences: back is consumed when back unlock is off, and
		// there is no home branch.
		homeBlocker.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				print("keypress on dialog");

				boolean retValue = false;

				if (keyCode == KeyEvent.KEYCODE_MENU && !Static.useMenuButton) {
					retValue = true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (Static.useBackButton) {
						ScreenActivity.this.finish();
					} else {
						retValue = true;
					}
				} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
					if (Static.isDisableVolumeKeys)
						retValue = true;
					else if (Static.useVolumeButton) {
						ScreenActivity.this.finish();
					}
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					if (Static.useDPadButton) {
						ScreenActivity.this.finish();
					}
				} else if (keyCode == KeyEvent.KEYCODE_MENU) {
					if (Static.useMenuButton) {
						ScreenActivity.this.finish();
					}
				}

				return retValue;
			}
		});

		homeBlocker.getWindow().getAttributes().dimAmount = 0f;
		homeBlocker.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		homeBlocker.show();
		// The dialog has its own decor view, so it needs its own hide request and listener.
		if (Static.isHideNavKeys && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final View view = homeBlocker.getWindow().getDecorView();
			view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@SuppressLint("NewApi")
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if (visibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
						print("Forcing a hide of navigation bar");
						mHandler.removeCallbacks(updateUI);
						mHandler.postDelayed(updateUI, Consts.HIDE_NAV_KEYS_DELAY);
					}
				}
			});
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Posted by both visibility listeners; it sets the hide flag again on the RectView and, while
	 * it is showing, on the dialog.
	 */
	public Runnable updateUI = new Runnable() {
		@SuppressLint("NewApi")
		public void run() {
			print("supressing navigation keys");
			if (ScreenActivity.mRectView != null) {
				ScreenActivity.mRectView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				if ((homeBlocker != null && homeBlocker.isShowing())) {
					if (homeBlocker.getWindow() != null) {
						final View view = homeBlocker.getWindow().getDecorView();
						view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
				}
			}
		}
	};

	@Override
	protected void onResume() {
		// dimScreenLevel was set in onStart, so the dim runs 1 s after each resume unless the
		// level is 100.
		if (dimScreenLevel != 100) {
			mHandler.removeCallbacks(dimScreen);
			mHandler.postDelayed(dimScreen, 1000);
		}

		if (mRectView != null) {
			mRectView.resume(movingInterval);
		}

		print("OnResume() focused? " + hasWindowFocus() + " our focus variable= " + isFocused);

		if (!Static.isBlink) {
			screenOnFlag = true;
		}

		// The static flag may have been set by an earlier instance while this instance's
		// mediaService is still null, so both are checked.
		if (mBoundMedia && mediaService != null) {
			mediaService.checkMedia();
		}

		if (MainService.mainService != null)
			MainService.mainService.setLock(true);

		super.onResume();

	}

	@Override
	protected void onStop() {
		print("on stop executed");
		// When a stop comes from the screen turning off, outside a call and without finishing,
		// everything stays in place and isFirstCycle stays false.
		if (pm.isScreenOn() || MainService.isDuringCall || isFinishing()) {
			print("Screen on in onStop");
			isFirstCycle = true;
			if (homeBlocker != null)
				homeBlocker.dismiss();

			// When a newer screen holds screenActivity, this step is skipped so the newer screen's
			// state survives.
			if (!isTakenOver())
				MainService.setIsNotificationDisplayed(false);

			if (MainService.mainService != null && Static.isDisplayTime
					&& !ChargingReceiver.isWatching && !isTakenOver()) {
				MainService.mainService.unregisterChargingReceiver();
			}

			// The lock is released and any pending acquire is cancelled, so the screen cannot be
			// switched off after the stop.
			if (proximityWakeLock != null) {
				if (proximityWakeLock.isHeld()) {
					proximityWakeLock.release();
				}
				mHandler.removeCallbacks(enableProximityG);
			}

			enableTouch(true);

			// unbindService throws IllegalArgumentException if the connection is no longer
			// registered. The flag is cleared either way, unless a newer screen set it.
			if (mBoundMedia) {
				try {
					unbindService(mConnectionMedia);
				} catch (final IllegalArgumentException e) {

				}
				if (!isTakenOver())
					mBoundMedia = false;
			}
			if (mBoundBlinker) {
				try {
					unbindService(mConnectionBlinker);
				} catch (final IllegalArgumentException e) {

				}
				if (!isTakenOver())
					mBoundBlinker = false;
			}
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (mRectView != null) {
			// Pausing the view first stops its updates. Unregistering the listener closes any open
			// proximity window.
			mRectView.pause();
		}
		super.onPause();

		print("on pause executed. focused: " + hasWindowFocus() + " our focus variable="
				+ isFocused);
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending acquires are cancelled before the locks are released, so none is taken again
		// after destruction.
		isFirstCycle = true;
		mHandler.removeCallbacks(enableProximityG);
		releaseWakeLocks();

		// Static references are cleared so nothing reaches this instance or its bitmaps after
		// destruction, unless a newer screen holds them.
		if (!isTakenOver()) {
			MainService.setIsNotificationDisplayed(false);
			ScreenActivity.screenActivity = null;

			if (mRectView != null) {
				mRectView.clearBitmaps();
				mRectView = null;
			}
		}
		print("screenactivity on destroy executed");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		print("Saving instance");
		// The same keys as restart(), so onCreate's icicle branch restores the view.
		savedInstanceState.putBoolean("isRestored", true);

		final Bundle bundle = new Bundle();
		if (mRectView != null)
			mRectView.saveAll(bundle);
		savedInstanceState.putBundle("my_bundle", bundle);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void releaseWakeLocks() {
		// A lock is released and set to null only if it is held; a lock that is not held keeps its
		// reference.
		if (wl != null && wl.isHeld()) {
			wl.release();
			wl = null;
		}
		if (wl2 != null && wl2.isHeld()) {
			wl2.release();
			wl2 = null;
		}
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
			proximityWakeLock.release();
			proximityWakeLock = null;
		}
		if (keepOnWL != null && keepOnWL.isHeld()) {
			keepOnWL.release();
			keepOnWL = null;
		}
		if (keepCPUOn != null && keepCPUOn.isHeld()) {
			keepCPUOn.release();
			keepCPUOn = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Touch is disabled while this window has focus and enabled again when it loses focus.
		// Losing focus also drops the proximity lock and any pending acquire.
		if (hasFocus) {
			enableTouch(false);
			print("i have focus");
			isFocused = true;
		} else {
			enableTouch(true);

			if (proximityWakeLock != null) {

				if (proximityWakeLock.isHeld()) {
					proximityWakeLock.release();
				}
				mHandler.removeCallbacks(enableProximityG);
			}

			print("i lost focus");
			isFocused = false;
		}
	}

	/**
	 * The write runs on a new thread, keeping file I/O off the main thread. Nothing happens when
	 * disableTouch is off or the file is absent, and I/O errors are ignored.
	 */
	private void enableTouch(final boolean doEnable) {

		try {
			if (sharedPref.getBoolean("disableTouch", true)) {

				Thread thread = new Thread() {
					public void run() {
						try {
							File onFile = new File("/sys/devices/virtual/touch/switch/set_touchscreen");
							if (onFile.isFile()) {
								FileWriter onWriter = new FileWriter(onFile);
								if (doEnable)
									onWriter.write("143");
								else
									onWriter.write("0");
								onWriter.close();
							}
						} catch (IOException e) {
						}

					}
				};
				thread.start();

			}
		} catch (Exception e) {
		}
	}

	private Runnable disableSoftKeysLight = new Runnable() {
		@Override
		public void run() {
			// Tries two routes in turn, the window attribute and then a brightness file if it
			// exists. A failure in either is ignored and does not stop the other.
			final WindowManager.LayoutParams winParams = ScreenActivity.this.getWindow().getAttributes();
			try {
				// buttonBrightness is not a public field, so it is set by reflection
				final Field buttonBrightness = winParams.getClass().getDeclaredField(
						"buttonBrightness");
				buttonBrightness.set(winParams, Integer.valueOf(0));
				ScreenActivity.this.getWindow().setAttributes(winParams);
			} catch (final IllegalArgumentException e) {

			} catch (final RuntimeException e) {

			} catch (final Exception e) {

			}

			try {
				File softKeysFile = new File("/sys/devices/virtual/misc/melfas_touchkey/brightness");
				if (softKeysFile.isFile()) {
					FileWriter softKeysWriter = new FileWriter(softKeysFile);
					softKeysWriter.write("2");
					softKeysWriter.close();
				}
			} catch (IOException e) {
			}

		}
	};

	private Runnable dimScreen = new Runnable() {
		@Override
		public void run() {
			final WindowManager.LayoutParams winParams = ScreenActivity.this.getWindow().getAttributes();
			// Converts the percentage to a 0–1 fraction, so 50 gives 0.5 and 0 gives 0.01.
			float val;
			if (ScreenActivity.this.dimScreenLevel == 0)
				val = (float) 0.01;
			else
				val = (float) ScreenActivity.this.dimScreenLevel / 100;

			winParams.screenBrightness = val;
			print("dim value: " + val);
			ScreenActivity.this.getWindow().setAttributes(winParams);
		}
	};

	private Runnable cancelProximity = new Runnable() {
		@Override
		public void run() {
			// Closes the proximity window opened by checkProximity.
			sensorManager.unregisterListener(ScreenActivity.this);
		}
	};

	private Runnable checkProximity = new Runnable() {
		@Override
		public void run() {
			// Listens only to the first proximity sensor. The cancel is posted even when no sensor
			// is found.
			final List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
			if (sensorList.size() != 0) {
				sensorManager.registerListener(ScreenActivity.this, sensorList.get(0),
						SensorManager.SENSOR_DELAY_UI);
			}
			mHandler.postDelayed(cancelProximity, 2000);
		}
	};

	private Runnable enableProximityG = new Runnable() {
		@Override
		public void run() {
			if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
				proximityWakeLock.acquire();
			}
		}
	};

	/**
	 * A non-null keepOnWL means the lock is held, so repeated calls with the same value do
	 * nothing. ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
	 */
	public void keepScreenOn(boolean keepON) {
		if (keepON && keepOnWL == null) {
			keepOnWL = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "NoLED-KeepOn");
			keepOnWL.acquire();
		} else if (!keepON && keepOnWL != null) {
			keepOnWL.release();
			keepOnWL = null;
		}
	}

	/**
	 * Android starts the next screen before it stops and destroys a finished one. Once a screen
	 * started that way (restart, or a new screen after destroySelf) holds the statics, this one's
	 * teardown leaves them to it.
	 */
	private boolean isTakenOver() {
		return ScreenActivity.screenActivity != null && ScreenActivity.screenActivity != this;
	}

	public void destroySelf() {
		print("destroying self");
		if (MainService.mainService != null)
			MainService.mainService.setLock(true);
		// Clearing the field first makes isTakenOver false for this instance, so its onStop and
		// onDestroy run full teardown unless a new screen claims the field first.
		ScreenActivity.screenActivity = null;
		finish();
	}

	public void restart() {
		print("Restarting ScreenActivity");

		// Reuses its own intent with restore extras. mRectView is cleared so this instance's
		// onDestroy skips clearBitmaps, and the new instance rebuilds the view from the saved
		// bundle and takes over screenActivity.
		final Intent intent = getIntent();
		final Bundle bundle = new Bundle();

		intent.putExtra("isRestored", true);

		if (mRectView != null)
			mRectView.saveAll(bundle);
		intent.putExtra("my_bundle", bundle);

		mRectView = null;
		finish();
		startActivity(intent);
	}

	/**
	 * Sends touches to mRectView.gd when that is present, and handles focus the same way the
	 * activity does.
	 */
	private class myInvisibleDialog extends Dialog {
		public myInvisibleDialog(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			print("touched invisible dialog");
			if (mRectView != null && mRectView.gd != null) {
				return mRectView.gd.onTouchEvent(event);
			}
			return false;
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			if (hasFocus) {
				enableTouch(false);
				print("i have focus in invisible dialog");
				isFocused = true;
			} else {
				enableTouch(true);
				print("i lost focus in invisible dialog");
				isFocused = false;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		print("sensor changed??: " + event.values.length);

		print("Proximity sensor: " + event.values[0]);

		// Only a reading of exactly 0 closes the screen, and readings arrive only during the
		// window opened by checkProximity.
		if (event.values[0] == 0.0F) {
			mHandler.removeCallbacks(enableProximityG);
			print("proximity is destroying screenactivity");
			destroySelf();
		}

	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Consumes every touch that reaches the activity.
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		print("Configuration changed: " + config.orientation);

		if (mRectView != null)
			mRectView.reorient();

		super.onConfigurationChanged(config);
	}

	/**
	 * The callbacks set the static bound flags that onStop and onUserLeaveHint check before
	 * unbinding.
	 */
	private ServiceConnection mConnectionBlinker = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			BlinkerService.LocalBinder binder = (BlinkerService.LocalBinder) service;
			blinkerService = binder.getService();
			mBoundBlinker = true;

		}

		public void onServiceDisconnected(ComponentName arg0) {
			mBoundBlinker = false;
		}
	};

	private ServiceConnection mConnectionMedia = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {

			MediaService.LocalBinder binder = (MediaService.LocalBinder) service;
			mediaService = binder.getService();
			mBoundMedia = true;

		}

		public void onServiceDisconnected(ComponentName arg0) {
			mBoundMedia = false;
		}
	};

	@Override
	public void onUserLeaveHint() {
		print("ON USER LEAVE HINT");
		// Unbinds both services and clears the flags without the isTakenOver check. Resetting
		// isFirstCycle makes the next onStart run setup again.
		if (mBoundBlinker) {

			try {
				unbindService(mConnectionBlinker);
			} catch (IllegalArgumentException e) {

			}

			mBoundBlinker = false;
		}
		if (mBoundMedia) {
			try {
				unbindService(mConnectionMedia);
			} catch (IllegalArgumentException e) {

			}
			mBoundMedia = false;
		}
		isFirstCycle = true;
	}

}
