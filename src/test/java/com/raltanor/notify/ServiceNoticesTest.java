/*
 * Tests crash reports, the low-memory hint and the status-bar icon. Crash tests put a collecting
 * default exception handler in place before the service starts, so the handler the app installs
 * passes each exception on to it. The report file it writes is offered for mail the next time
 * settings open, and deleted once the offer is shown. The low-memory tests call MainApp's memory
 * callbacks and follow the posted notification to the hint dialog. Icon tests read the service's
 * foreground notification through ShadowService. setUp and tearDown keep the real default handler
 * and MainService.errorReporter from leaking between tests.
 */
package com.raltanor.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.raltanor.notify.activities.Preference;
import com.raltanor.notify.services.AccessibilityService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Crash reports, the low-memory hint and the status-bar icon. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNoticesTest {
	/**
	 * Exceptions the app's handler passes on; each crash should arrive here exactly once.
	 */
	private final List<Throwable> handedOn = new ArrayList<>();
	private Thread.UncaughtExceptionHandler realHandler;

	@Before
	public void setUp() {
		realHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before any service starts, so the handler the app installs later wraps this
		// one.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
		// Cleared so the service installs a new reporter in this test instead of keeping one from
		// an earlier test.
		MainService.errorReporter = null;
		AccessibilityService.isAccessibilityStarted = false;
		Host.prefs().edit().putBoolean("firstTime", false).commit();
	}

	@After
	public void tearDown() {
		Host.reset();
		Thread.setDefaultUncaughtExceptionHandler(realHandler);
		MainService.errorReporter = null;
	}

	// Crash reports

	@Test
	public void crashIsSavedAndOfferedByMailOnTheNextStart() {
		Host.startService();
		// The exception goes to the app's handler, which saves the report and passes the exception
		// on once.
		crash("boom");
		assertEquals(1, handedOn.size());
		assertTrue(report().exists());
		// Resets as a new process would, so the next settings screen acts as the next start.
		Host.reset();

		Preference p = Host.openPreference();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.encountered_error), shadowOf(offer).getMessage());
		// The report is deleted as soon as the offer is shown, whatever the user answers.
		assertFalse(report().exists());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the looper is idled, not Host.run(), because run() would take the chooser off the
		// started-activity queue.
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
	}

	@Test
	public void crashesAfterAServiceRestartAreSavedAndHandedOnOnce() throws IOException {
		Host.startService();
		Host.reset();
		Host.startService();
		// After a stop and a second start, two crashes must reach the collector twice, not once
		// per installed handler, and both go into the same report.
		crash("first");
		crash("second");
		assertEquals(2, handedOn.size());
		String saved = new String(Files.readAllBytes(report().toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains(": first") && saved.contains(": second"));
		Host.reset();

		Preference p = Host.openPreference();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining starts nothing, and the report is still gone.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		assertFalse(report().exists());

		int shown = ShadowDialog.getShownDialogs().size();
		Host.openPreference();
		// The report was deleted, so a second opening shows no offer and adds just one dialog.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // only the "please wait" dialog
	}

	// Low-memory hint

	@Test
	public void lowMemoryHintTurnsTheIconOn() throws Exception {
		MainService service = Host.startService();
		((MainApp) Host.app()).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);

		PendingIntent open = shadowOf(notifications()).getNotification(2).contentIntent;
		open.send();
		Host.run();
		assertTrue(Host.lastActivity() instanceof MainApp.DialogActivity);
		ShadowDialog.getLatestDialog().findViewById(R.id.GoSMS_yes).performClick();

		assertTrue(Host.prefs().getBoolean("useNotifIcon", false));
		// With the icon on, the service runs in the foreground under notification id 444.
		assertEquals(444, shadowOf(service).getLastForegroundNotificationId());
		assertFalse(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void lowMemoryHintOnlyWhenNothingKeepsTheServiceAlive() {
		MainApp app = (MainApp) Host.app();
		Host.prefs().edit().putBoolean("useNotifIcon", true).commit();
		// Each of these calls is blocked by one condition: the icon already on, a monitored app,
		// the reminder switched off, or the accessibility service running. A RUNNING_LOW trim is
		// not enough either, so no notification is posted yet.
		app.onLowMemory();
		Host.prefs().edit().clear().putString("monitoredApps", "com.example.chat").commit();
		app.onLowMemory();
		Host.prefs().edit().clear().putBoolean("lowMemoryReminder", false).commit();
		app.onLowMemory();
		Host.prefs().edit().clear().commit();
		AccessibilityService.isAccessibilityStarted = true;
		app.onLowMemory();
		AccessibilityService.isAccessibilityStarted = false;
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

		// With cleared preferences and no accessibility service, a low-memory call posts the hint.
		app.onLowMemory();
		assertNotNull(shadowOf(notifications()).getNotification(2));
	}

	@Test
	public void lowMemoryHintNoLeavesTheIconOffAndCanStopReminding() {
		Host.launch(MainApp.DialogActivity.class, null);
		Dialog hint = ShadowDialog.getLatestDialog();
		((CheckBox) hint.findViewById(R.id.GoSMSDontRemindMeCB)).setChecked(true);
		hint.findViewById(R.id.GoSMS_no).performClick();

		assertFalse(Host.prefs().getBoolean("useNotifIcon", false));
		assertFalse(Host.prefs().getBoolean("lowMemoryReminder", true));
		assertTrue(((MainApp.DialogActivity) Host.lastActivity()).isFinishing());
	}

	// Status-bar icon

	@Test
	public void statusBarIconKeepsTheServiceInTheForegroundAndOpensSettings() {
		ShadowService service = shadowOf(Host.startService("useNotifIcon"));

		assertEquals(444, service.getLastForegroundNotificationId());
		assertFalse(service.isForegroundStopped());
		// The foreground notification's content intent opens the settings screen.
		Intent open = shadowOf(service.getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Preference.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void statusBarIconFollowsItsSettingWhileTheServiceRuns() {
		ShadowService service = shadowOf(Host.startService());
		assertNull(service.getLastForegroundNotification());
		// The setting is changed while settings are open, as a user would change it; the running
		// service follows each change into or out of the foreground.
		Host.openPreference();

		Host.prefs().edit().putBoolean("useNotifIcon", true).commit();
		assertEquals(444, service.getLastForegroundNotificationId());
		Host.prefs().edit().putBoolean("useNotifIcon", false).commit();
		assertTrue(service.isForegroundStopped());
	}

	/** What the system does with an exception no code caught. */
	private static void crash(String message) {
		// Calls the default handler directly on the test thread, so no thread dies and the
		// collector sees the exception right away.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(message));
	}

	private static File report() {
		// Where the tests expect the app's handler to save the report, in the app's files
		// directory.
		return new File(Host.app().getFilesDir(), "crash_report.txt");
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
