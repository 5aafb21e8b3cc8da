/*
 * Drives ScreenActivity the way the app does, by calling MainService.showNotification and running
 * the queued work, and then checks how the screen reacts to what it receives. The inputs are key
 * presses, touches, fired alarms, proximity readings and lifecycle steps, and the checks are
 * whether it finishes, which wake locks it holds and which items it keeps. show starts MainService
 * with BlinkerService and MediaService served as bound services on first use and returns the
 * static ScreenActivity.screenActivity. closeScreen resets Host between cases inside one test, so
 * the next show opens a fresh screen. Alarms are looked up in the shadow AlarmManager by receiver
 * class and intent action, then fired directly.
 */
package com.raltanor.notify.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.raltanor.notify.Host;
import com.raltanor.notify.MainService;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.receivers.AlarmReceiver;
import com.raltanor.notify.services.AccessibilityService;
import com.raltanor.notify.services.BlinkerService;
import com.raltanor.notify.services.MediaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The notification screen's own controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenControlsTest {
	@After
	public void tearDown() {
		// Static state such as MainService.mainService and ScreenActivity.screenActivity would
		// otherwise carry into the next test, so Host.reset runs after every test just as
		// closeScreen does between cases.
		Host.reset();
	}

	@Test
	public void eachKeyDismissesOnlyWhenItsSettingIsOn() {
		// codes and settings are parallel arrays, so codes[i] is dismissed by settings[i]; both
		// volume keys share "unlockWithVolume".
		int[] codes = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU};
		String[] settings = {"unlockWithBack", "unlockWithHome", "unlockWithVolume", "unlockWithVolume",
				"unlockWithDPad", "unlockWitMenu"};
		for (int i = 0; i < codes.length; i++) {
			for (boolean on : new boolean[] {true, false}) {
				// Every key setting is reset before each case: all off except unlockWithHome. With
				// home on, the home-blocking dialog stays hidden and presses reach the activity,
				// unless the case under test is HOME itself set to false.
				for (String key : settings)
					Host.prefs().edit().putBoolean(key, key.equals("unlockWithHome")).commit();
				Host.prefs().edit().putBoolean(settings[i], on).commit();
				ScreenActivity screen = show(RectView.SMS);
				press(screen, codes[i]);
				// The message names the case, e.g. "unlockWithVolume=false", so a failure shows
				// which key and value broke.
				assertEquals(settings[i] + "=" + on, on, screen.isFinishing());
				closeScreen();
			}
		}
	}

	@Test
	public void disabledVolumeKeysAndAnOffMenuKeyAreSwallowed() {
		// Volume unlocking is on, but disableVolumeKeys wins: the press is consumed and the screen
		// stays. The menu key's setting is left at its default and is likewise consumed without
		// finishing.
		Host.prefs().edit().putBoolean("unlockWithVolume", true).putBoolean("disableVolumeKeys", true).commit();
		ScreenActivity screen = show(RectView.SMS);
		assertTrue(press(screen, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(press(screen, KeyEvent.KEYCODE_MENU));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void withHomeOffTheInvisibleDialogTakesTheKeys() {
		for (boolean back : new boolean[] {true, false}) {
			Host.prefs().edit().putBoolean("unlockWithHome", false).putBoolean("unlockWithBack", back).commit();
			ScreenActivity screen = show(RectView.SMS);
			// With unlockWithHome off, the screen shows homeBlocker as soon as it opens, so press
			// routes the key to that dialog.
			assertTrue(screen.homeBlocker.isShowing());
			press(screen, KeyEvent.KEYCODE_BACK);
			assertEquals(back, screen.isFinishing());
			// When back dismisses, the dialog goes away with the screen; when it doesn't, the
			// dialog must keep showing to go on taking keys.
			assertEquals(!back, screen.homeBlocker.isShowing());
			closeScreen();
		}
	}

	@Test
	public void doubleTapDismissesOnlyWhenSet() {
		for (boolean on : new boolean[] {true, false}) {
			Host.prefs().edit().putBoolean("unlockWithDTap", on).commit();
			ScreenActivity screen = show(RectView.SMS);
			// Two taps, each 50 ms from down to up, with the second down 150 ms after the first,
			// both at the same point.
			long t = SystemClock.uptimeMillis();
			touch(screen, t, t, MotionEvent.ACTION_DOWN);
			touch(screen, t, t + 50, MotionEvent.ACTION_UP);
			touch(screen, t + 150, t + 150, MotionEvent.ACTION_DOWN);
			touch(screen, t + 150, t + 200, MotionEvent.ACTION_UP);
			assertEquals(on, screen.isFinishing());
			closeScreen();
		}
	}

	@Test
	public void timeoutAlarmClosesTheScreen() {
		Host.prefs().edit().putString("time_timeout", "30").commit();
		ScreenActivity screen = show(RectView.SMS);
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(screen, AlarmReceiver.class, "destroy");
		// 30 seconds from the string preference gives 30000 ms ahead of now; the 2000 ms tolerance
		// covers time spent opening the screen.
		assertEquals(System.currentTimeMillis() + 30000, alarm.triggerAtTime, 2000);
		fire(screen, alarm);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void timeoutSkipsTheChargingScreenAndSparesAnUnlockedOne() {
		Host.prefs().edit().putString("time_timeout", "30").commit();
		ScreenActivity charging = show(RectView.CHARGE);
		// The charging screen schedules no destroy alarm at all, so find returns null instead of
		// failing.
		assertEquals(null, find(charging, AlarmReceiver.class, "destroy"));
		closeScreen();

		ScreenActivity screen = show(RectView.SMS);
		// With the lock turned off the destroy alarm is still scheduled, but firing it must leave
		// the screen open.
		MainService.mainService.setLock(false);
		fire(screen, alarm(screen, AlarmReceiver.class, "destroy"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void coveringTheProximitySensorDismisses() {
		Sensor proximity = proximitySensor();
		Host.prefs().edit().putBoolean("proximity", true).commit();
		ScreenActivity screen = show(RectView.SMS);
		SensorManager sm = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
		// Listening does not start when the screen shows, only after Host.later(1000).
		assertFalse(shadowOf(sm).hasListener(screen));
		Host.later(1000);
		assertTrue(shadowOf(sm).hasListener(screen, proximity));
		// A reading of 5 leaves the screen open; only the reading of 0 that follows finishes it.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
		assertFalse(screen.isFinishing());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void proximityListeningStopsAfterTwoSecondsAndGuardHoldsItsWakeLock() {
		Sensor proximity = proximitySensor();
		Host.prefs().edit().putBoolean("proximity", true).putBoolean("proximityG", true).commit();
		ScreenActivity screen = show(RectView.SMS);
		SensorManager sm = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
		Host.later(1000);
		assertTrue(shadowOf(sm).hasListener(screen, proximity));
		// After the next Host.later(2000) the listener is gone, and the proximityG wake lock is
		// not yet held.
		Host.later(2000);
		assertFalse(shadowOf(sm).hasListener(screen, proximity));
		assertFalse(screen.proximityWakeLock.isHeld());
		Host.later(3000);
		// The lock is taken after a further Host.later(3000) and is released as soon as the window
		// loses focus.
		assertTrue(screen.proximityWakeLock.isHeld());
		screen.onWindowFocusChanged(false);
		assertFalse(screen.proximityWakeLock.isHeld());
	}

	@Test
	public void blinkTurnsTheScreenOnAndOffInTurns() {
		// AsyncTasks run inline, so the blinker's tasks happen during Host.later.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// On time is 200 ms and off time "2", which the service reads as 2000 ms, as SettingsTest
		// checks.
		Host.prefs().edit().putBoolean("blink", true).putString("blinkOnTime", "200").putString("blinkOffTime", "2").commit();
		ScreenActivity screen = show(RectView.SMS);
		assertNotNull(screen.blinkerService);
		Host.later(500);
		PowerManager.WakeLock first = blinkLock();
		assertTrue(first.isHeld());
		// Trace: the lock is held at 500 ms and released 200 ms later, once the on time is over.
		Host.later(200);
		assertFalse(first.isHeld());
		// 1900 ms into the 2000 ms off time no new lock exists yet; 100 ms later the next blink
		// takes a fresh one.
		Host.later(1900);
		assertSame(first, blinkLock());
		Host.later(100);
		assertNotEquals(first, blinkLock());
		assertTrue(blinkLock().isHeld());
	}

	@Test
	public void closingTheScreenWhileABlinkWakesItReleasesTheBlinkLock() {
		// AsyncTasks queue on Host.background, so the test chooses when the blink's task runs
		// relative to the activity stopping.
		ShadowPausedAsyncTask.overrideExecutor(Host.background);
		Host.prefs().edit().putBoolean("blink", true).commit();
		ScreenActivity screen = show(RectView.SMS);
		Host.later(500);
		Host.screen(true);
		Host.controller(screen).pause().stop();
		// the blink's task takes its lock after the unbind is asked for, before the service goes
		Host.background.runAll();
		PowerManager.WakeLock lock = blinkLock();
		assertTrue(lock.isHeld());
		// Once the rest of the queued work runs, the service's teardown must release the lock the
		// late task took.
		Host.run();
		assertFalse(lock.isHeld());
	}

	@Test
	public void keepScreenOffHoldsOneCpuLockWhateverTheCycles() {
		Host.prefs().edit().putBoolean("keepScreenOff", true).commit();
		ScreenActivity screen = show(RectView.SMS);
		// The CPU lock taken at show must still be the one released once a stop/start/resume cycle
		// and a final stop and destroy have run.
		PowerManager.WakeLock first = screen.keepCPUOn;
		assertTrue(first.isHeld());
		Host.screen(true);
		Host.controller(screen).pause().stop().start().resume();
		Host.controller(screen).pause().stop().destroy();
		assertFalse(first.isHeld());
	}

	@Test
	public void buttonBacklightGoesOffASecondAfterTheScreenShows() {
		ScreenActivity screen = show(RectView.SMS);
		// Reads the attributes the ViewRootImpl actually applied, via reflection, rather than the
		// activity's own copy.
		Object root = ReflectionHelpers.callInstanceMethod(screen.getWindow().getDecorView(), "getViewRootImpl");
		WindowManager.LayoutParams applied = ReflectionHelpers.getField(root, "mWindowAttributes");
		assertNotEquals(0f, applied.buttonBrightness, 0f);
		Host.later(1000);
		// One second after the screen shows, the applied button brightness is 0.
		assertEquals(0f, applied.buttonBrightness, 0f);
	}

	@Test
	public void vibrateAndAudioRemindersPlayOnTheirAlarms() {
		// Gives the default notification sound a 1000 ms duration and no preparation delay, so the
		// shadow player can start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		Host.prefs().edit().putBoolean("vibrate", true).putString("vibrateInterval", "5").putString("vibrateType", "300 200 300")
				.putBoolean("audioReminder", true).putString("audioRInterval", "20").commit();
		ScreenActivity screen = show(RectView.SMS);
		MediaService media = screen.mediaService;
		assertNotNull(media);
		ShadowAlarmManager.ScheduledAlarm vibrate = alarm(media, MediaService.AlarmReceiver.class,
				"com.raltanor.notify.fire_vibrate_reminder");
		// The interval is the 5 s setting plus the pattern's sum: 5000 + 300 + 200 + 300 = 5800
		// ms.
		assertEquals(5800, vibrate.interval);
		fire(media, vibrate);
		Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// The played pattern gains a leading 0, so vibration starts without delay.
		assertArrayEquals(new long[] {0, 300, 200, 300}, shadowOf(vibrator).getPattern());

		ShadowAlarmManager.ScheduledAlarm audio = alarm(media, MediaService.AlarmReceiver.class,
				"com.raltanor.notify.fire_audio_reminder");
		// The 20 s audio interval gives 20000 ms, with no pattern added.
		assertEquals(20000, audio.interval);
		// mediaPlayer is private, so it is read by reflection; it must not play until the audio
		// alarm fires.
		MediaPlayer player = ReflectionHelpers.getField(media, "mediaPlayer");
		assertFalse(player.isPlaying());
		fire(media, audio);
		assertTrue(player.isPlaying());
	}

	@Test
	public void remindersStaySilentInSilentModeAndOnAQuietScreen() {
		Host.prefs().edit().putBoolean("vibrate", true).commit();
		((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		ScreenActivity silent = show(RectView.SMS);
		assertEquals(null, find(silent.mediaService, MediaService.AlarmReceiver.class, "com.raltanor.notify.fire_vibrate_reminder"));
		closeScreen();

		((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		ScreenActivity charging = show(RectView.CHARGE);
		// The charging screen does schedule the vibrate alarm, but firing it produces no
		// vibration.
		fire(charging.mediaService, alarm(charging.mediaService, MediaService.AlarmReceiver.class,
				"com.raltanor.notify.fire_vibrate_reminder"));
		assertFalse(shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void restartKeepsTheItems() {
		// The "otherIcon" prefix plus a package name enables that app's item.
		Host.prefs().edit().putBoolean("delaySMS", true).putBoolean("otherIconcom.example.chat", true).commit();
		ScreenActivity first = show(RectView.SMS);
		show(RectView.SMS);
		for (int i = 0; i < 3; i++)
			showApp("com.example.chat");
		// With focus lost, the next notification replaces the activity: first is destroyed and a
		// new instance takes over the same RectView and items.
		first.onWindowFocusChanged(false);
		show(RectView.MISSED);
		ScreenActivity second = ScreenActivity.screenActivity;
		assertTrue(first.isDestroyed());
		assertNotEquals(first, second);
		assertNotNull(second);
		assertSame(second, ScreenActivity.mRectView.getContext());
		Map<String, Integer> after = savedItems();
		// Items keep their order and counts: the SMS item (type 0), then the app item (type 3)
		// keyed by package with a count of 3, then the new MISSED item (type 1).
		assertEquals(List.of("0:" + RectView.SMS_S, "3:com.example.chat", "1:" + RectView.MISSED_S),
				new ArrayList<>(after.keySet()));
		assertEquals(Integer.valueOf(3), after.get("3:com.example.chat"));
	}

	@Test
	public void restartKeepsEachItemsCount() {
		Host.prefs().edit().putBoolean("delaySMS", true).commit();
		ScreenActivity first = show(RectView.SMS);
		// Together with first, SMS is shown three times, GTALK twice and VMAIL once; EMAIL is then
		// added twice straight through MainService.
		for (short type : new short[] {RectView.SMS, RectView.SMS, RectView.GTALK, RectView.GTALK, RectView.VMAIL})
			show(type);
		for (int i = 0; i < 2; i++)
			MainService.mainService.showNotification(RectView.EMAIL, "me@example.com", false, false);
		Map<String, Integer> before = savedItems();
		first.onWindowFocusChanged(false);
		show(RectView.MISSED);
		assertTrue(first.isDestroyed());
		// MISSED arrives only after the snapshot, so its entry, with a count of 1, is added by
		// hand. Map equality ignores order, so only keys and counts are compared.
		before.put("1:" + RectView.MISSED_S, 1);
		assertEquals(before, savedItems());
		assertEquals(Integer.valueOf(3), before.get("0:" + RectView.SMS_S));
	}

	@Test
	public void rotationWithReorientKeepsTheScreenAndItsCounts() {
		ScreenActivity locked = show(RectView.SMS);
		// Without reorient the screen is locked to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, locked.getRequestedOrientation());
		closeScreen();

		Host.prefs().edit().putBoolean("reorient", true).commit();
		ScreenActivity screen = show(RectView.SMS);
		show(RectView.SMS);
		showApp("com.example.chat");
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
		Map<String, Integer> before = savedItems();
		Configuration landscape = new Configuration(screen.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A rotation must not recreate the screen: the same instance stays current, and the SMS
		// count of 2 survives.
		Host.controller(screen).configurationChange(landscape);
		assertSame(screen, ScreenActivity.screenActivity);
		assertEquals(before, savedItems());
		assertEquals(Integer.valueOf(2), savedItems().get("0:" + RectView.SMS_S));
	}

	private static ScreenActivity show(short type) {
		// Only the first call starts MainService; later calls reuse it and add to the open screen
		// or restart it.
		if (MainService.mainService == null) {
			Host.serveBound(BlinkerService.class, MediaService.class);
			Host.startService();
		}
		MainService.mainService.showNotification(type, "0", false, false);
		Host.run();
		// This may be a new instance when the notification restarted the screen, so tests reread
		// it after each show.
		return ScreenActivity.screenActivity;
	}

	/** The system destroys the screen; a destroyed activity's bound services are unbound with it. */
	private static void closeScreen() {
		Host.screen(true);
		Host.reset();
	}

	private static void showApp(String pkg) {
		// OTHER items take their key from this static field, as the saved key "3:com.example.chat"
		// shows.
		AccessibilityService.packageName = pkg;
		show(RectView.OTHER);
	}

	/** The system hands a key press to the focused window: the invisible dialog when it shows. */
	private static boolean press(ScreenActivity screen, int code) {
		Dialog dialog = screen.homeBlocker;
		Window.Callback focused = dialog != null && dialog.isShowing() ? dialog : screen;
		// Only the down event's result is returned. The up event is still sent so handlers that
		// act on release see a whole press.
		boolean consumed = focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		return consumed;
	}

	private static void touch(ScreenActivity screen, long downTime, long time, int action) {
		// A single pointer at (100, 100) with no meta state, recycled after dispatch.
		MotionEvent e = MotionEvent.obtain(downTime, time, action, 100, 100, 0);
		screen.dispatchTouchEvent(e);
		e.recycle();
	}

	private static ShadowAlarmManager.ScheduledAlarm find(Context context, Class<?> receiver, String action) {
		// Scans every scheduled alarm for a saved intent that matches both action and component
		// class. The binary name from getName matches nested receivers such as
		// MediaService$AlarmReceiver. Returns the first match, or null if none.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(a.operation).getSavedIntent();
			if (action.equals(intent.getAction()) && receiver.getName().equals(intent.getComponent().getClassName()))
				return a;
		}
		return null;
	}

	private static ShadowAlarmManager.ScheduledAlarm alarm(Context context, Class<?> receiver, String action) {
		ShadowAlarmManager.ScheduledAlarm a = find(context, receiver, action);
		assertNotNull(action + " alarm", a);
		return a;
	}

	private static void fire(Context context, ShadowAlarmManager.ScheduledAlarm alarm) {
		// The shadow sends the alarm's pending intent, and Host.run lets the receiver handle it.
		shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		Host.run();
	}

	private static Sensor proximitySensor() {
		Sensor s = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The sensor must be added before show, or the activity finds none to listen to.
		shadowOf((SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE)).addSensor(s);
		return s;
	}

	private static PowerManager.WakeLock blinkLock() {
		// This is the latest wake lock taken anywhere, so the tag check fails if any other lock
		// was created after the blinker's.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertEquals("NoLED-Blinker1", shadowOf(lock).getTag());
		return lock;
	}

	/** The screen's items as "type:key" -> count, read through RectView.saveAll. */
	private static Map<String, Integer> savedItems() {
		Bundle b = new Bundle();
		ScreenActivity.mRectView.saveAll(b);
		Map<String, Integer> items = new LinkedHashMap<>();
		// Entries are indexed from 0 up to the saved count; the key is "restore_type:package". The
		// LinkedHashMap keeps save order so order checks are possible.
		for (int i = 0; i < b.getInt("com.raltanor.notify.number_of_entries"); i++)
			items.put(b.getShort("com.raltanor.notify.restore_type" + i) + ":" + b.getString("package" + i),
					b.getInt("restore_count" + i));
		return items;
	}
}
