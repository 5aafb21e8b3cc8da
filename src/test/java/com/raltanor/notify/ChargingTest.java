package com.raltanor.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.receivers.ChargingReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.Consumer;

/** Job 10: plugging in shows the battery level (type 6), unplugging closes it; charge-at-100 options. */
@RunWith(RobolectricTestRunner.class)
public class ChargingTest {
	@Before
	public void setUp() {
		ChargingReceiver.isWatching = false;
		ChargingReceiver.level = 0;
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void powerConnectedShowsLevelAndDisconnectClosesIt() {
		start(p -> {});
		battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
		power(Intent.ACTION_POWER_CONNECTED, 2);
		assertTrue(items().containsKey(RectView.CHARGE_S));
		assertEquals(80, ChargingReceiver.level);

		ScreenActivity screen = ScreenActivity.screenActivity;
		power(Intent.ACTION_POWER_DISCONNECTED, 0);
		assertTrue(screen.isFinishing());
		assertNull(ScreenActivity.screenActivity);
		assertFalse(ChargingReceiver.isWatching);
	}

	@Test
	public void chargingDisabledShowsNothing() {
		start(p -> p.putBoolean("chargingEnable", false));
		battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
		power(Intent.ACTION_POWER_CONNECTED, 2);
		assertNull(ScreenActivity.mRectView);
	}

	@Test
	public void serviceStartedWhileChargingShowsLevel() {
		battery(70, BatteryManager.BATTERY_STATUS_CHARGING);
		start(p -> {});
		after(2);
		assertTrue(items().containsKey(RectView.CHARGE_S));
		assertEquals(70, ChargingReceiver.level);
	}

	@Test
	public void charge100EnableWaitsForFullBattery() {
		start(p -> p.putBoolean("charging100Enable", true));
		battery(90, BatteryManager.BATTERY_STATUS_CHARGING);
		power(Intent.ACTION_POWER_CONNECTED, 2);
		assertNull(ScreenActivity.mRectView);

		battery(100, BatteryManager.BATTERY_STATUS_FULL);
		after(6);
		assertTrue(items().containsKey(RectView.CHARGE_S));
		assertEquals(100, ChargingReceiver.level);
	}

	@Test
	public void charge100DisableErasesItemWhenFull() {
		start(p -> p.putBoolean("charging100Disable", true));
		battery(95, BatteryManager.BATTERY_STATUS_CHARGING);
		power(Intent.ACTION_POWER_CONNECTED, 2);
		ScreenActivity screen = ScreenActivity.screenActivity;
		Map<String, ?> items = items();
		assertTrue(items.containsKey(RectView.CHARGE_S));

		battery(100, BatteryManager.BATTERY_STATUS_FULL);
		assertFalse(items.containsKey(RectView.CHARGE_S));
		assertTrue(screen.isFinishing());
	}

	private static void start(Consumer<SharedPreferences.Editor> prefs) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putBoolean("chargingEnable", true);
		prefs.accept(editor);
		editor.commit();
		Host.app().startService(new Intent(Host.app(), MainService.class));
		Host.run();
		Host.screen(false);
	}

	/** The system's sticky battery state, also delivered to registered receivers. */
	private static void battery(int level, int status) {
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
		Host.run();
	}

	private static void power(String action, int waitSeconds) {
		Host.broadcast(new Intent(action));
		after(waitSeconds);
	}

	private static void after(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Host.run();
	}

	private static Map<String, ?> items() {
		assertNotNull("no screen", ScreenActivity.mRectView);
		return ReflectionHelpers.getField(ScreenActivity.mRectView, "itemsList");
	}
}
