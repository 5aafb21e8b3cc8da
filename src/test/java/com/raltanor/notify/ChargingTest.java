/*
 * Robolectric tests of the charging flow, driven through Host: a service start with chosen
 * settings, sticky battery broadcasts, power connect and disconnect broadcasts, and waits. Each
 * test checks the item map of the screen view, ChargingReceiver's static fields and the activity
 * itself. tearDown resets Host so that static state does not carry over between tests. plugIn
 * sends the battery state before POWER_CONNECTED, so a level is on record when the plug-in
 * arrives.
 */
package com.raltanor.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.customview.classes.Items;
import com.raltanor.notify.receivers.ChargingReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Map;

/** Plugging in shows the battery level (type 6), unplugging closes it; charge-at-100 options. */
@RunWith(RobolectricTestRunner.class)
public class ChargingTest {
	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void powerConnectedShowsLevelAndDisconnectClosesIt() {
		plugIn(80, "chargingEnable");
		assertShowsLevel(80);

		// The instance is kept before the broadcast, because the static field is null afterwards;
		// the test checks both.
		ScreenActivity screen = ScreenActivity.screenActivity;
		Host.broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertTrue(screen.isFinishing());
		assertNull(ScreenActivity.screenActivity);
		assertFalse(ChargingReceiver.isWatching);
	}

	@Test
	public void chargingDisabledShowsNothing() {
		Host.prefs().edit().putBoolean("chargingEnable", false).commit();
		plugIn(80);
		assertNull(ScreenActivity.mRectView);
	}

	@Test
	public void serviceStartedWhileChargingShowsLevel() {
		battery(70, BatteryManager.BATTERY_STATUS_CHARGING);
		Host.startService("chargingEnable");
		Host.later(2000);
		assertShowsLevel(70);
	}

	@Test
	public void charge100EnableWaitsForFullBattery() {
		plugIn(90, "chargingEnable", "charging100Enable");
		// At 90 percent with charge-at-100 enabled, nothing is shown until the battery is full.
		assertNull(ScreenActivity.mRectView);

		battery(100, BatteryManager.BATTERY_STATUS_FULL);
		Host.later(6000);
		assertShowsLevel(100);
	}

	@Test
	public void charge100DisableErasesItemWhenFull() {
		plugIn(95, "chargingEnable", "charging100Disable");
		ScreenActivity screen = ScreenActivity.screenActivity;
		// This same map object is checked again after the battery update, so it must be the view's
		// live map, not a copy.
		Map<String, Items> items = Host.items();
		assertTrue(items.containsKey(RectView.CHARGE_S));

		battery(100, BatteryManager.BATTERY_STATUS_FULL);
		assertFalse(items.containsKey(RectView.CHARGE_S));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void unplugBeforeTheLevelShowsReleasesTheChargeLock() {
		Host.startService("chargingEnable");
		battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
		Host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// The newest wake lock right after the plug-in is expected to be the charge lock. The test
		// checks its tag, then checks that unplugging released it.
		PowerManager.WakeLock charge = ShadowPowerManager.getLatestWakeLock();
		assertEquals("NoLED-Charge2", shadowOf(charge).getTag());
		Host.broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		Host.later(2000);
		assertNull(ScreenActivity.mRectView);
		assertFalse(charge.isHeld());
	}

	@Test
	public void fullBatteryErasingTheChargeItemEndsChargingMode() {
		plugIn(95, "chargingEnable", "charging100Disable");
		// The SMS item shown before and after the full battery keeps a view alive, so isCharge can
		// still be read once the charge item is erased.
		MainService.mainService.showNotification(RectView.SMS, "0", false, false);
		battery(100, BatteryManager.BATTERY_STATUS_FULL);
		MainService.mainService.showNotification(RectView.SMS, "0", false, false);
		assertFalse(Host.items().containsKey(RectView.CHARGE_S));
		assertFalse(ScreenActivity.mRectView.isCharge());
	}

	/** Starts the service, then the charger reports the level and is plugged in. */
	private static void plugIn(int level, String... settingsOn) {
		Host.startService(settingsOn);
		battery(level, BatteryManager.BATTERY_STATUS_CHARGING);
		Host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		Host.later(2000);
	}

	/** The system's sticky battery state, also delivered to registered receivers. */
	private static void battery(int level, int status) {
		// EXTRA_SCALE 100 makes the level a percentage.
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
		// Runs pending work, so the receivers have handled the broadcast before the caller
		// asserts.
		Host.run();
	}

	private static void assertShowsLevel(int level) {
		assertTrue(Host.items().containsKey(RectView.CHARGE_S));
		// ChargingReceiver.level holds the last level the receiver read.
		assertEquals(level, ChargingReceiver.level);
	}
}
