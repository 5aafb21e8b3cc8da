/*
 * Tests what MainService does on SCREEN_OFF: it opens a screen with the permanent time or the
 * charge level, and with unlockWithPower it closes a shown notification screen. Each test starts
 * the service with some settings, switches the screen back on, and then sends SCREEN_OFF after
 * setting PowerManager to non-interactive. Results are read from ScreenActivity's statics and the
 * items of its RectView.
 */
package com.raltanor.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.receivers.ChargingReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/** SCREEN_OFF while the service runs shows the permanent time or the charge, or closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOffTest {
	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void screenOffShowsPermanentTime() {
		start("permTime");
		screenOff();
		assertTrue(Host.items().containsKey(RectView.PERMTIME_S));
	}

	@Test
	public void screenOffShowsChargeWhileCharging() {
		start("chargingEnable");
		// A sticky battery broadcast at 60 of 100 that the charging receiver can read;
		// POWER_CONNECTED starts charging mode, and two seconds of looper time show that nothing
		// opens while the screen stays on.
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		Host.later(2000);
		assertNull(ScreenActivity.mRectView);

		screenOff();
		assertTrue(Host.items().containsKey(RectView.CHARGE_S));
		// The level is read from the sticky broadcast, so 60 with a scale of 100 is stored as 60.
		assertEquals(60, ChargingReceiver.level);
	}

	@Test
	public void powerButtonClosesTheScreen() {
		start("unlockWithPower");
		ScreenActivity screen = showScreen();
		// With unlockWithPower, turning the screen off finishes the shown screen and clears the
		// static.
		screenOff();
		assertTrue(screen.isFinishing());
		assertNull(ScreenActivity.screenActivity);
	}

	@Test
	public void powerButtonWithPermanentTimeLeavesATimeScreenOfItsOwn() {
		start("unlockWithPower", "permTime");
		ScreenActivity chat = showScreen();
		// With permTime as well, the chat screen is destroyed and a new ScreenActivity holds only
		// the permanent time item, while the service still counts a notification as shown.
		screenOff();
		assertTrue(chat.isDestroyed());
		assertNotNull(ScreenActivity.screenActivity);
		assertNotSame(chat, ScreenActivity.screenActivity);
		assertEquals(Set.of(RectView.PERMTIME_S), Host.items().keySet());
		assertTrue(MainService.isNotificationDisplayed());
	}

	@Test
	public void powerButtonKeepsTheScreenWhenKeptOff() {
		// keepScreenOff keeps the same screen instance open despite unlockWithPower.
		start("unlockWithPower", "keepScreenOff");
		ScreenActivity screen = showScreen();
		screenOff();
		assertFalse(screen.isFinishing());
		assertSame(screen, ScreenActivity.screenActivity);
	}

	/** The service runs while the screen is still on. */
	private static void start(String... settingsOn) {
		Host.startService(settingsOn);
		// startService() leaves the screen off, so it is switched on here to make the later
		// SCREEN_OFF a real change.
		Host.screen(true);
	}

	/** The screen as MainService opens it for a chat message. */
	private static ScreenActivity showScreen() {
		Intent intent = new Intent(Host.app(), ScreenActivity.class).putExtra("com.raltanor.notify.type", RectView.GTALK);
		return Host.launch(ScreenActivity.class, intent);
	}

	private static void screenOff() {
		// Switched before the broadcast, so the receiver already sees a non-interactive screen.
		Host.screen(false);
		Host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
	}
}
