package com.raltanor.notify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of the Android system for the tests: runs the services and activities the app
 * starts, stops the services it stops, and switches the screen.
 */
public class Host {
	public static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

	/** Stops what the last test left running, so the app's statics start clean. */
	public static void reset() {
		for (ActivityController<? extends Activity> c : activities) {
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> c : services.values())
			c.destroy();
		activities.clear();
		services.clear();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void screen(boolean on) {
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	/** Sends a broadcast and lets the app run until it settles. */
	public static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		run();
	}

	/** Starts an activity the way the launcher or another screen does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		activities.add(controller);
		run();
		return controller.get();
	}

	/** Runs queued work, started services and started activities until nothing new comes. */
	@SuppressWarnings("unchecked")
	public static void run() {
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent stopped;
			while ((stopped = shadowOf(app()).getNextStoppedService()) != null) {
				ServiceController<? extends Service> c = services.remove(classOf(stopped));
				if (c != null)
					c.destroy();
			}
			Intent next = shadowOf(app()).getNextStartedService();
			Intent activity = next == null ? shadowOf(app()).getNextStartedActivity() : null;
			if (next == null && activity == null)
				return;
			if (next != null) {
				Class<? extends Service> cls = (Class<? extends Service>) classOf(next);
				ServiceController<? extends Service> c = services.get(cls);
				if (c == null) {
					c = Robolectric.buildService(cls, next).create();
					services.put(cls, c);
				}
				c.withIntent(next).startCommand(0, 1);
				if (c.get() instanceof IntentService) {
					Looper looper = ReflectionHelpers.getField(c.get(), "mServiceLooper");
					shadowOf(looper).idle();
					services.remove(cls);
				}
			} else if (activity.getComponent() != null
					&& activity.getComponent().getPackageName().equals(app().getPackageName())) {
				activities.add(Robolectric.buildActivity((Class<? extends Activity>) classOf(activity), activity).setup());
			}
		}
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
