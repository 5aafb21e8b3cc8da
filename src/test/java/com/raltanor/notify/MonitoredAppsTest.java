/*
 * Tests monitoring of other apps: MainService is started with a monitoredApps list, and
 * AccessibilityServiceJB is created directly and fed notification events as the system would send
 * them. After each event the looper clock moves 1 s so the app's delayed work can open the screen.
 * A shown notification appears as an item keyed by the package name, and a filtered one leaves
 * mRectView null. Per-app settings under the package name followed by "|text" and "|exclude"
 * filter by text; the tests show matching ignores case. With logMA on, the log gets a line ending
 * with the app's label and a line with the text.
 */
package com.raltanor.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.accessibility.AccessibilityEvent;

import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.services.AccessibilityServiceJB;
import com.raltanor.notify.utils.LogReadWrite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.function.Consumer;

/** A notification event from a monitored app shows its item (type 3), filtered by text; logMA logs it. */
@RunWith(RobolectricTestRunner.class)
public class MonitoredAppsTest {
	private static final String APP = "com.example.chat";
	/**
	 * Set by start(); notification() cannot be used before start() has run.
	 */
	private AccessibilityServiceJB service;

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void monitoredAppNotificationShowsItsItem() {
		start(p -> {});
		notification(APP, "New message");
		assertTrue(Host.items().containsKey(APP));
	}

	@Test
	public void unmonitoredAppShowsNothing() {
		start(p -> {});
		notification("com.example.other", "New message");
		assertNull(ScreenActivity.mRectView);
	}

	@Test
	public void textFilterKeepsOnlyMatchingText() {
		start(p -> p.putString(APP + "|text", "bob"));
		notification(APP, "Message from Alice");
		assertNull(ScreenActivity.mRectView);
		notification(APP, "Message from BOB");
		assertTrue(Host.items().containsKey(APP));
	}

	@Test
	public void excludeFilterDropsMatchingText() {
		start(p -> p.putString(APP + "|text", "bob").putBoolean(APP + "|exclude", true));
		notification(APP, "Message from Bob");
		assertNull(ScreenActivity.mRectView);
		notification(APP, "Message from Alice");
		assertTrue(Host.items().containsKey(APP));
	}

	@Test
	public void logMAWritesAnEntry() {
		// The log is written to external storage, so the test marks it mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo info = new PackageInfo();
		info.packageName = APP;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = APP;
		info.applicationInfo.nonLocalizedLabel = "Chat";
		// Installing the package gives the app a label to look up, which is why the log line is
		// expected to end with " --- Chat".
		shadowOf(Host.app().getPackageManager()).installPackage(info);
		start(p -> p.putBoolean("logMA", true));
		notification(APP, "Hello");
		List<String> log = LogReadWrite.readEntries();
		// Exactly two entries: first the line naming the app, then the line with the notification
		// text.
		assertEquals(2, log.size());
		assertTrue(log.get(0).endsWith(" --- Chat"));
		assertTrue(log.get(1).contains("Hello"));
	}

	/** Stores `monitoredApps` as the app list does, starts MainService and lets the system bind the accessibility service. */
	private void start(Consumer<SharedPreferences.Editor> prefs) {
		SharedPreferences.Editor editor = Host.prefs().edit().putString("monitoredApps", "com.example.mail,,," + APP);
		prefs.accept(editor);
		editor.commit();
		Host.startService();
		// Robolectric does not bind accessibility services, so the test creates this one itself
		// and puts it in Host.services so that reset() destroys it.
		ServiceController<AccessibilityServiceJB> controller = Robolectric.buildService(AccessibilityServiceJB.class).create();
		Host.services.put(AccessibilityServiceJB.class, controller);
		service = controller.get();
	}

	private void notification(String pkg, String text) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(pkg);
		event.getText().add(text);
		service.onAccessibilityEvent(event);
		// One second of looper time lets the app's delayed posts after the event run before the
		// test checks the screen.
		Host.later(1000);
	}
}
