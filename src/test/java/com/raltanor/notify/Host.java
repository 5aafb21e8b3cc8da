/*
 * Plays the Android system around the app inside Robolectric, so tests can start services, send
 * broadcasts and open screens the way the app expects. Every entry point (startService, broadcast,
 * launch, later) ends in run(), which drains the main looper, destroys services the app stopped,
 * and creates and starts the services and activities the app asked for. It keeps going until a
 * round finds nothing new. The static services and activities collections hold the live
 * controllers between calls, so reset() must run after each test to tear them down and return the
 * app's statics to a fresh-process state. settle() also waits for AsyncTasks on the paused
 * executor and for worker threads started since the last baseline.
 */
package com.raltanor.notify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.raltanor.notify.activities.Preference;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.customview.classes.Items;
import com.raltanor.notify.receivers.ChargingReceiver;
import com.raltanor.notify.receivers.EnableDisableNoLEDReceiver;
import com.raltanor.notify.services.helpers.SMSHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android system for the tests: runs the services and activities the app
 * starts, stops the services it stops, and switches the screen.
 */
public class Host {
	/**
	 * One controller per service class, as Android keeps one instance: run() reuses an entry, so a
	 * second start reaches the same instance's onStartCommand instead of creating it again.
	 */
	public static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Kept in launch order so lastActivity() can read the end; finished activities stay listed
	 * until reset(), which skips the destroyed ones.
	 */
	public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * Service classes registered by serveBound(); run() throws away their start intents.
	 */
	private static final Set<Class<?>> bound = new HashSet<>();
	/** Runs the app's AsyncTasks when a test hands it to ShadowPausedAsyncTask.overrideExecutor. */
	public static final PausedExecutorService background = new PausedExecutorService();
	/** Threads alive before the test (the executor's own among them); settle() waits for the app's threads started since. */
	private static Set<Thread> baseline;

	static {
		// A method reference: a lambda body would wait for this class to finish initialising.
		background.execute(Thread::yield);
		// Running one task makes the executor start its thread now, so the snapshot on the next
		// line already contains it and settle() never joins it.
		background.runAll();
		baseline = new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	/** Stops what the last test left running, so the app's statics start clean (as in a new process). */
	public static void reset() {
		for (ActivityController<? extends Activity> c : activities) {
			// Activities already destroyed, whether by run() when they finished or by a test's
			// leave(), are skipped so their lifecycle is not driven a second time.
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		}
		// IntentServices are not in the map, because run() drops them once their intent is
		// handled, so only long-running services are destroyed here.
		for (ServiceController<? extends Service> c : services.values())
			c.destroy();
		activities.clear();
		services.clear();
		// Runs whatever onDestroy posted before the statics below are cleared; if it ran later it
		// could set them again for the next test.
		shadowOf(Looper.getMainLooper()).idle();
		bound.clear();
		// Without this the next test gets Robolectric's default null binder again unless it calls
		// serveBound() itself.
		System.clearProperty("robolectric.bindRealServices");
		// These statics survive from test to test in the same JVM; each is set to the value a
		// newly started process would have.
		ScreenActivity.screenActivity = null;
		ScreenActivity.mRectView = null;
		ScreenActivity.screenOnFlag = ScreenActivity.isRestarted = false;
		ScreenActivity.mBoundMedia = ScreenActivity.mBoundBlinker = false;
		RectView.isQuiet = false;
		MainService.isDuringCall = false;
		MainService.setIsNotificationDisplayed(false);
		SMSHelper.dismissAllowed = true;
		ChargingReceiver.isWatching = false;
		ChargingReceiver.level = 0;
		// A fresh snapshot, so threads this test leaked are never joined by the next test's
		// settle().
		baseline = new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	/** Lets the app's worker threads and AsyncTasks finish, then runs what they posted. */
	public static void settle() {
		boolean busy;
		// Each pass counts as busy if the executor ran any task or a new worker thread had to be
		// joined, since either may have posted more work; the loop ends only when a pass finds
		// neither and the main looper is idle.
		do {
			run();
			busy = background.runAll() > 0;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Only threads with the default Java name "Thread-N" (an unnamed new Thread())
				// that are not in the baseline count as the app's workers; one that never ends
				// makes settle() block forever.
				if (!baseline.contains(t) && t.getName().matches("Thread-\\d+") && t.isAlive()) {
					try {
						t.join();
					} catch (InterruptedException e) {
						// Rethrown unchecked so tests calling settle() need no throws clause.
						throw new IllegalStateException(e);
					}
					busy = true;
				}
			}
		} while (busy || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	public static SharedPreferences prefs() {
		// The default preferences file the app itself reads, so values written here are the app's
		// settings.
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void screen(boolean on) {
		// Changes only what PowerManager.isInteractive() reports and sends no broadcast; callers
		// that need SCREEN_OFF send it themselves, as ScreenOffTest.screenOff() does.
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	/**
	 * Sends a broadcast and lets the app run until it settles. Robolectric registers manifest
	 * receivers by action only, so one carrying data or a type is also sent to each manifest
	 * receiver whose full filter takes it (PackageManager), as Android delivers it.
	 */
	public static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		// An explicit intent already reaches its target. For example, PACKAGE_REPLACED with a
		// "package:" URI in LifecycleTest carries data, so it is also sent directly to every
		// receiver the PackageManager resolves for it.
		if (intent.getComponent() == null && (intent.getData() != null || intent.getType() != null)) {
			for (ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(intent, 0))
				app().sendBroadcast(new Intent(intent).setClassName(app(), r.activityInfo.name));
		}
		// Lets the receivers' work and any services or activities they started run before the test
		// goes on.
		run();
	}

	/** The app's on/off switch (settings row, widget): broadcasts enableDisableNoLED. */
	public static void toggleService() {
		broadcast(new Intent(app(), EnableDisableNoLEDReceiver.class).setAction("enableDisableNoLED"));
	}

	/** Switches these boolean settings on and MainService on the app's own way, then the screen off. */
	public static MainService startService(String... settingsOn) {
		// commit() writes synchronously, so the service reads these values when it starts.
		for (String key : settingsOn)
			prefs().edit().putBoolean(key, true).commit();
		toggleService();
		// The switch may legitimately leave the service off, for example inside a sleep window;
		// tests that call this expect it to start.
		if (MainService.mainService == null)
			throw new AssertionError("MainService did not start");
		// Tests begin with a dark device; ScreenOffTest switches the screen back on after this.
		screen(false);
		return MainService.mainService;
	}

	/** Lets ms pass on the main looper's clock, then runs what the app started. */
	public static void later(long ms) {
		// idleFor moves the looper clock forward and runs the messages that fall due: later(1000)
		// runs a post delayed by 800 ms but not one delayed by 1500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		run();
	}

	/** Waits (at most 10 s) for the app's own worker threads to post what makes done true. */
	public static void await(BooleanSupplier done) {
		// 100 rounds of a 100 ms poll gives the 10 s cap, and done is checked before each round,
		// so a condition that is already true returns at once.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(100);
			run();
		}
		// Checked once more because the last round's run() may have made done true.
		if (!done.getAsBoolean())
			throw new AssertionError("the app's worker thread posted no result");
	}

	/** Launches the settings screen and waits for its loader thread to hand over the settings tree. */
	public static Preference openPreference() {
		Preference p = launch(Preference.class, null);
		// The settings tree is empty until the loader thread hands it over, so a non-empty screen
		// marks the handover.
		await(() -> p.getPreferenceScreen().getPreferenceCount() > 0);
		return p;
	}

	/** The items the notification screen shows, by key. */
	public static Map<String, Items> items() {
		// mRectView is set only while ScreenActivity shows the notification view, so null means
		// the app opened no screen.
		if (ScreenActivity.mRectView == null)
			throw new AssertionError("no screen");
		return items(ScreenActivity.mRectView);
	}

	public static Map<String, Items> items(RectView view) {
		// Read by reflection from the view's private itemsList field; renaming that field breaks
		// every test that uses items().
		return ReflectionHelpers.getField(view, "itemsList");
	}

	/**
	 * Robolectric hands bindService a null binder and lists the bound service as started.
	 * For these services bindService creates the real service and hands over its binder, and its
	 * intent is not started; the service is destroyed when unbound.
	 */
	@SafeVarargs
	public static void serveBound(Class<? extends Service>... classes) {
		System.setProperty("robolectric.bindRealServices", "true");
		// run() checks this set to drop the start intents that bindService also records.
		bound.addAll(Arrays.asList(classes));
	}

	/** Starts an activity the way the launcher or another screen does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() drives the activity through create, start, postCreate, resume and visible, as
		// the launcher does.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		// Listed so reset() can tear it down and controller() can find it; run() then handles what
		// onCreate or onResume started.
		activities.add(controller);
		run();
		return controller.get();
	}

	/** The activity started last. */
	public static Activity lastActivity() {
		// Throws IndexOutOfBoundsException when no activity has been started.
		return activities.get(activities.size() - 1).get();
	}

	/** The controller that runs this activity (for configuration changes, leaving it). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> controller(T activity) {
		for (ActivityController<? extends Activity> c : activities)
			if (c.get() == activity)
				return (ActivityController<T>) c;
		throw new AssertionError(activity + " is not running");
	}

	/** Runs queued work, started services and started activities until nothing new comes. */
	@SuppressWarnings("unchecked")
	public static void run() {
		// At most 20 rounds, so an app that keeps restarting a service cannot loop forever;
		// anything still queued after the last round stays queued.
		for (int round = 0; round < 20; round++) {
			// Idles first, so messages posted in the previous step run before the started and
			// stopped queues are read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent stopped;
			// Drains every stop request; a stop for a service that was never tracked is ignored.
			while ((stopped = shadowOf(app()).getNextStoppedService()) != null) {
				ServiceController<? extends Service> c = services.remove(classOf(stopped));
				if (c != null)
					c.destroy();
			}
			Intent next; // bindService also lists its intent here; a served bound service is not started
			// Skips the start intents of served bound services until it finds a real start or the
			// queue runs empty.
			do
				next = shadowOf(app()).getNextStartedService();
			while (next != null && bound.contains(classOf(next)));
			// An activity is taken only when no service start is waiting, so each round handles
			// exactly one start.
			Intent activity = next == null ? shadowOf(app()).getNextStartedActivity() : null;
			if (next == null && activity == null)
				return;
			if (next != null) {
				Class<? extends Service> cls = (Class<? extends Service>) classOf(next);
				ServiceController<? extends Service> c = services.get(cls);
				// The service is created only on its first start; later starts go to the existing
				// instance.
				if (c == null) {
					c = Robolectric.buildService(cls, next).create();
					services.put(cls, c);
				}
				// Every start is delivered with flags 0 and startId 1.
				c.withIntent(next).startCommand(0, 1);
				// An IntentService handles its intent on its own looper, read here through the
				// private mServiceLooper field and idled so onHandleIntent runs. The controller is
				// then dropped from the map without destroy, so its next start creates a new
				// instance.
				if (c.get() instanceof IntentService) {
					Looper looper = ReflectionHelpers.getField(c.get(), "mServiceLooper");
					shadowOf(looper).idle();
					services.remove(cls);
				}
			} else if (activity.getComponent() != null
					&& activity.getComponent().getPackageName().equals(app().getPackageName())) {
				// As Android does: a finished activity is paused, the new one resumed, then the
				// finished one stopped and destroyed.
				List<ActivityController<? extends Activity>> finished = new ArrayList<>();
				// Finishing activities are only paused here, and stopped and destroyed after the
				// new one is set up.
				for (ActivityController<? extends Activity> c : activities) {
					if (c.get().isFinishing() && !c.get().isDestroyed()) {
						if (c.get().isResumed())
							c.pause();
						finished.add(c);
					}
				}
				// The app's own intent becomes the activity's intent, so its extras reach
				// onCreate.
				activities.add(Robolectric.buildActivity((Class<? extends Activity>) classOf(activity), activity).setup());
				for (ActivityController<? extends Activity> c : finished)
					c.stop().destroy();
			}
		}
	}

	private static Class<?> classOf(Intent intent) {
		try {
			// Needs an explicit intent, because the component's class name is loaded; the class
			// must be on the test classpath.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
