/*
 * Tests the app's on/off lifecycle: the settings switch and the widget toggle MainService, time
 * settings schedule the sleep and start alarms, and boot, package replacement and those alarms
 * start or stop the service. Each test drives the app only through Host, by opening settings,
 * sending broadcasts or firing alarms with ShadowAlarmManager. It then reads
 * MainService.mainService for whether the service runs and the widget_state preference for the
 * state the app recorded. WidgetManagerShadow forwards the component-name form of updateAppWidget
 * so the widget's image can be read back. setUp clears the widget's static isOn, and tearDown
 * calls Host.reset().
 */
package com.raltanor.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TimePicker;

import com.raltanor.notify.activities.Preference;
import com.raltanor.notify.customview.TimePickerPreference;
import com.raltanor.notify.receivers.AlarmReceiver;
import com.raltanor.notify.utils.StaticMethods;
import com.raltanor.notify.widget.NoLEDWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Calendar;

/** The on/off switch, the time settings, boot and sleep, and the widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LifecycleTest.WidgetManagerShadow.class)
public class LifecycleTest {
	/**
	 * The preference the app writes its state to; the tests expect "ON", "OFF" or "SLEEP".
	 */
	private static final String STATE = "com.raltanor.notify.widget_state";

	/** Robolectric drops updateAppWidget(ComponentName, ...), the form the widget uses; Android updates every id of the provider. */
	@Implements(AppWidgetManager.class)
	public static class WidgetManagerShadow extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Expands to every id bound to the provider, so a provider with no bound ids updates
			// nothing.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Before
	public void setUp() {
		// A static that outlives each test; set to false so the widget starts in its off state,
		// which is why a new widget first shows the red image.
		ReflectionHelpers.setStaticField(NoLEDWidget.class, "isOn", false);
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	// On/off switch

	@Test
	public void switchRowStartsAndStopsServiceAndStoresWidgetState() {
		Preference settings = Host.openPreference();
		// Row 0 of the settings list is the switch; each click goes through the app's own toggle
		// broadcast.
		clickSwitch(settings);
		assertNotNull(MainService.mainService);
		assertEquals("ON", state());
		clickSwitch(settings);
		assertNull(MainService.mainService);
		assertEquals("OFF", state());
	}

	@Test
	public void switchInsideSleepWindowAfterUserOffFirstSleepsThenForcesOn() {
		// The window runs from an hour ago to an hour ahead, so now lies inside it.
		sleepWindow(-1, 1);
		Host.prefs().edit().putString(STATE, "OFF").commit();
		// Inside the window, a toggle from a user "OFF" goes to sleep and does not start the
		// service; the next toggle overrides the window and starts it.
		Host.toggleService();
		assertNull(MainService.mainService);
		assertEquals("SLEEP", state());
		Host.toggleService();
		assertNotNull(MainService.mainService);
		assertEquals("ON", state());
	}

	// Time settings

	@Test
	public void timePickedInSettingsSchedulesDailyAlarmsOnLeaving() {
		// Times are stored as hour:minute with no zero padding, so "7:0" means 07:00.
		Host.prefs().edit().putBoolean("sleepEnable", true).putString("startTime", "7:0").commit();
		Preference settings = Host.openPreference();
		TimePickerPreference sleepTime = (TimePickerPreference) settings.findPreference("sleepTime");
		// performClick is called by reflection with the screen, as the preference list would call
		// it when the row is tapped.
		ReflectionHelpers.callInstanceMethod(sleepTime, "performClick",
				ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
		// The dialog's picker is read from the private picker field, so the test can set the time
		// before confirming.
		TimePicker picker = ReflectionHelpers.getField(sleepTime, "picker");
		picker.setHour(23);
		picker.setMinute(5);
		((AlertDialog) sleepTime.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run();
		// Stored unpadded: 23:05 becomes "23:5".
		assertEquals("23:5", Host.prefs().getString("sleepTime", ""));

		// The alarms are expected only once the settings screen is left, and not when the time is
		// picked.
		leave(settings);
		assertDaily(alarm("sleep"), 23, 5);
		assertDaily(alarm("start"), 7, 0);
	}

	@Test
	public void leavingSettingsWithSleepOffCancelsTheAlarms() {
		// With sleep enabled, leaving settings schedules exactly two alarms, sleep and start; with
		// it off, leaving cancels both.
		sleepWindow(2, 4);
		leave(Host.openPreference());
		assertEquals(2, alarms().getScheduledAlarms().size());
		Host.prefs().edit().putBoolean("sleepEnable", false).commit();
		leave(Host.openPreference());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void schedulingInsideSleepWindowStopsRunningService() {
		Host.startService();
		// The window is set after the service starts, so scheduling on leave has to notice that
		// now is inside it and stop the service.
		sleepWindow(-1, 1);
		leave(Host.openPreference());
		assertNull(MainService.mainService);
		assertEquals("SLEEP", state());
	}

	@Test
	public void timeStringsAndSleepWindows() {
		assertEquals(7, TimePickerPreference.getHour("7:5"));
		assertEquals(5, TimePickerPreference.getMinute("7:5"));
		// 08:30-17:15
		assertFalse(StaticMethods.isTimeWithinRange(8, 29, 8, 30, 17, 15));
		assertTrue(StaticMethods.isTimeWithinRange(8, 30, 8, 30, 17, 15));
		assertTrue(StaticMethods.isTimeWithinRange(17, 14, 8, 30, 17, 15));
		assertFalse(StaticMethods.isTimeWithinRange(17, 15, 8, 30, 17, 15));
		// 22:30-06:15 crosses midnight
		assertFalse(StaticMethods.isTimeWithinRange(22, 29, 22, 30, 6, 15));
		assertTrue(StaticMethods.isTimeWithinRange(22, 30, 22, 30, 6, 15));
		assertTrue(StaticMethods.isTimeWithinRange(23, 59, 22, 30, 6, 15));
		assertTrue(StaticMethods.isTimeWithinRange(0, 0, 22, 30, 6, 15));
		assertTrue(StaticMethods.isTimeWithinRange(6, 14, 22, 30, 6, 15));
		assertFalse(StaticMethods.isTimeWithinRange(6, 15, 22, 30, 6, 15));
		assertFalse(StaticMethods.isTimeWithinRange(12, 0, 22, 30, 6, 15));
		// 10:40-10:20 wraps the whole day; 08:15-08:15 is empty
		assertTrue(StaticMethods.isTimeWithinRange(10, 50, 10, 40, 10, 20));
		assertTrue(StaticMethods.isTimeWithinRange(10, 5, 10, 40, 10, 20));
		assertTrue(StaticMethods.isTimeWithinRange(23, 59, 10, 40, 10, 20));
		assertFalse(StaticMethods.isTimeWithinRange(10, 30, 10, 40, 10, 20));
		assertFalse(StaticMethods.isTimeWithinRange(8, 15, 8, 15, 8, 15));
	}

	// Boot and sleep

	@Test
	public void bootStartsServiceAndSleepAndStartAlarmsStopAndRestartIt() {
		// The window starts two hours ahead, so at boot now is outside it and the service should
		// start; that also puts both alarms in place for fire() below.
		sleepWindow(2, 4);
		Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull(MainService.mainService);
		assertEquals("ON", state());

		fire("sleep");
		assertNull(MainService.mainService);
		assertEquals("SLEEP", state());
		fire("start");
		assertNotNull(MainService.mainService);
		assertEquals("ON", state());
	}

	@Test
	public void packageReplacedAutostartsOnlyForThisApp() {
		// The data URI carries the package name; only this app's own name starts the service.
		packageReplaced("org.other.app");
		assertNull(MainService.mainService);
		packageReplaced("com.raltanor.notify");
		assertNotNull(MainService.mainService);
	}

	@Test
	public void bootLeavesServiceOffWithoutAutoStartOrDuringCallWithStartOnSilent() {
		// Three boots: autoStart off keeps the service off; startOnSilent during a call keeps it
		// off; the same settings with normal audio mode start it.
		Host.prefs().edit().putBoolean("autoStart", false).commit();
		Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(MainService.mainService);

		Host.prefs().edit().putBoolean("autoStart", true).putBoolean("startOnSilent", true).commit();
		AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
		audio.setMode(AudioManager.MODE_IN_CALL);
		Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(MainService.mainService);

		audio.setMode(AudioManager.MODE_NORMAL);
		Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull(MainService.mainService);
	}

	@Test
	public void startAlarmLeavesServiceTheUserSwitchedOffOff() {
		// A start alarm must respect a user "OFF" and leave the service off.
		Host.prefs().edit().putString(STATE, "OFF").commit();
		Host.broadcast(new Intent(Host.app(), AlarmReceiver.class).setAction("start"));
		assertNull(MainService.mainService);
		assertEquals("OFF", state());
	}

	// Widget

	@Test
	public void widgetClickTogglesServiceAndItsImage() {
		int id = addWidget();
		// Starts red because setUp set isOn to false.
		assertEquals(R.drawable.red, widgetImage(id));
		clickWidget(id);
		assertNotNull(MainService.mainService);
		assertEquals("ON", state());
		assertEquals(R.drawable.green, widgetImage(id));
		clickWidget(id);
		assertNull(MainService.mainService);
		assertEquals("OFF", state());
		assertEquals(R.drawable.red, widgetImage(id));
	}

	@Test
	public void widgetShowsScheduleImageWhenSleepAlarmStopsService() {
		int id = addWidget();
		// sleepEnable is switched on so the sleep alarm broadcast acts; the widget then shows the
		// schedule variant of the off image.
		Host.startService("sleepEnable");
		Host.broadcast(new Intent(Host.app(), AlarmReceiver.class).setAction("sleep"));
		assertEquals(R.drawable.redschedule, widgetImage(id));
	}

	// helpers

	private static String state() {
		// An empty string means the app has not written a state.
		return Host.prefs().getString(STATE, "");
	}

	/** Sleep mode on, from now + sleepHours to now + startHours. */
	private static void sleepWindow(int sleepHours, int startHours) {
		Host.prefs().edit().putBoolean("sleepEnable", true).putString("sleepTime", hoursFromNow(sleepHours))
				.putString("startTime", hoursFromNow(startHours)).commit();
	}

	private static String hoursFromNow(int hours) {
		// Calendar carries past midnight: at 23:30, an offset of 2 gives "1:30", and an offset of
		// -1 at 00:10 gives "23:10".
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, hours);
		// Same unpadded form the app stores, so 07:05 gives "7:5".
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}

	private static void packageReplaced(String pkg) {
		// Host.broadcast also sends this directly to manifest receivers whose filter takes the
		// package data.
		Host.broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg)));
	}

	private static void clickSwitch(Preference settings) {
		ListView list = settings.getListView();
		// getView builds the row view for position 0 so performItemClick has a real view to pass
		// to the list's click listener.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Host.run();
	}

	private static void leave(Activity activity) {
		// pause, stop and destroy, as when the user backs out of the screen.
		Host.controller(activity).pause().stop().destroy();
		Host.run();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
	}

	private static ScheduledAlarm alarm(String action) {
		// Alarms are told apart by the action of the intent saved in their PendingIntent; the
		// first match is returned.
		for (ScheduledAlarm a : alarms().getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		throw new AssertionError("no " + action + " alarm");
	}

	private static void assertDaily(ScheduledAlarm alarm, int hour, int minute) {
		Calendar at = Calendar.getInstance();
		// Checks the time of day, that the first trigger is in the future and at most one day
		// ahead, that it repeats every day, and that it targets AlarmReceiver.
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
		long ahead = alarm.triggerAtTime - System.currentTimeMillis();
		assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	private static void fire(String action) {
		// fireAlarm sends the alarm's PendingIntent; run() then handles the services the receiver
		// started or stopped.
		alarms().fireAlarm(alarm(action));
		Host.run();
	}

	private static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(Host.app()));
	}

	/** The launcher binds a new widget id and sends APPWIDGET_UPDATE for it. */
	private static int addWidget() {
		// bindAppWidgetId ties the id to the provider, which is what lets the component-name
		// update in WidgetManagerShadow reach it.
		int id = 7;
		widgets().bindAppWidgetId(id, new ComponentName(Host.app(), NoLEDWidget.class));
		Host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		return id;
	}

	private static ImageView widgetButton(int id) {
		// getViewFor gives the view built from the last RemoteViews applied to that id.
		return widgets().getViewFor(id).findViewById(R.id.widget_button);
	}

	private static int widgetImage(int id) {
		// The drawable's resource id tells which image the widget shows.
		return shadowOf(widgetButton(id).getDrawable()).getCreatedFromResId();
	}

	private static void clickWidget(int id) {
		widgetButton(id).performClick();
		Host.run();
	}
}
