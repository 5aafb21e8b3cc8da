package com.raltanor.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

/** Job 11: SCREEN_OFF while the service runs shows the permanent time or the charge, or closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOffTest {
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
	public void screenOffShowsPermanentTime() {
		start(p -> p.putBoolean("permTime", true));
		screenOff();
		assertTrue(items().containsKey(RectView.PERMTIME_S));
	}

	@Test
	public void screenOffShowsChargeWhileCharging() {
		start(p -> p.putBoolean("chargingEnable", true));
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 60).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Host.run();
		assertNull(ScreenActivity.mRectView);

		screenOff();
		assertTrue(items().containsKey(RectView.CHARGE_S));
		assertEquals(60, ChargingReceiver.level);
	}

	@Test
	public void powerButtonClosesTheScreen() {
		start(p -> p.putBoolean("unlockWithPower", true));
		ScreenActivity screen = showScreen();
		screenOff();
		assertTrue(screen.isFinishing());
		assertNull(ScreenActivity.screenActivity);
	}

	@Test
	public void powerButtonKeepsTheScreenWhenKeptOff() {
		start(p -> p.putBoolean("unlockWithPower", true).putBoolean("keepScreenOff", true));
		ScreenActivity screen = showScreen();
		screenOff();
		assertFalse(screen.isFinishing());
		assertSame(screen, ScreenActivity.screenActivity);
	}

	private static void start(Consumer<SharedPreferences.Editor> prefs) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Host.app()).edit();
		prefs.accept(editor);
		editor.commit();
		Host.app().startService(new Intent(Host.app(), MainService.class));
		Host.run();
	}

	/** The screen as MainService opens it for a chat message. */
	private static ScreenActivity showScreen() {
		Intent intent = new Intent(Host.app(), ScreenActivity.class).putExtra("com.raltanor.notify.type", (short) 4);
		return Host.launch(ScreenActivity.class, intent);
	}

	private static void screenOff() {
		Host.screen(false);
		Host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
	}

	private static Map<String, ?> items() {
		assertNotNull("no screen", ScreenActivity.mRectView);
		return ReflectionHelpers.getField(ScreenActivity.mRectView, "itemsList");
	}
}
