package com.raltanor.notify.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.raltanor.notify.Host;
import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.receivers.EnableDisableNoLEDReceiver;
import com.raltanor.notify.receivers.K9Receiver;
import com.raltanor.notify.services.BlinkerService;
import com.raltanor.notify.services.helpers.SMSHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** Job 14 (delay all) and job 12 (screen on). */
@RunWith(RobolectricTestRunner.class)
public class ScreenOnDelayTest {
	private static final String MAIL = "k9|work";

	@Before
	public void setUp() {
		SMSHelper.dismissAllowed = true;
		ScreenActivity.screenActivity = null;
		ScreenActivity.mRectView = null;
		ScreenActivity.screenOnFlag = false;
		MainService.setIsNotificationDisplayed(false);
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void delayAllShowsScreenOnlyAfterDelay() {
		start("5", false);
		mail();
		later(4900);
		assertNull(ScreenActivity.screenActivity);
		later(200);
		assertNotNull(ScreenActivity.screenActivity);
		assertTrue(ScreenActivity.mRectView.itemsList.containsKey(MAIL));
	}

	@Test
	public void screenOnDropsQueuedItems() {
		start("5", false);
		mail();
		screenOn();
		Host.screen(false);
		later(6000);
		assertNull(ScreenActivity.screenActivity);
	}

	@Test
	public void setDelayAllTakesSecondsAndUnparseableAsZero() {
		MainService service = Robolectric.buildService(MainService.class).get();
		service.setDelayAll("7");
		assertEquals(7000, service.delayAll);
		service.setDelayAll("abc");
		assertEquals(0, service.delayAll);
		service.setDelayAll("");
		assertEquals(0, service.delayAll);
	}

	@Test
	public void screenOnDismissesScreenInBlinkMode() {
		serveBlinker();
		start("0", true);
		mail();
		ScreenActivity shown = ScreenActivity.screenActivity;
		assertNotNull(shown);
		screenOn();
		assertSame(shown, ScreenActivity.screenActivity);
		screenOn();
		assertNull(ScreenActivity.screenActivity);
		assertTrue(shown.isFinishing());
	}

	@Test
	public void screenOnKeepsScreenWithoutBlink() {
		start("0", false);
		mail();
		ScreenActivity shown = ScreenActivity.screenActivity;
		assertNotNull(shown);
		screenOn();
		screenOn();
		assertSame(shown, ScreenActivity.screenActivity);
	}

	/** Robolectric binds with a null binder; Android hands ScreenActivity the blinker's own. */
	private static void serveBlinker() {
		ServiceController<BlinkerService> blinker = Robolectric.buildService(BlinkerService.class).create();
		Host.services.put(BlinkerService.class, blinker);
		shadowOf(Host.app()).setComponentNameAndServiceForBindService(
				new ComponentName(Host.app(), BlinkerService.class), blinker.get().onBind(null));
	}

	private static void start(String delayAll, boolean blink) {
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putString("delayAll", delayAll).putBoolean("blink", blink).commit();
		Host.broadcast(new Intent(Host.app(), EnableDisableNoLEDReceiver.class).setAction("enableDisableNoLED"));
		assertNotNull(MainService.mainService);
		Host.screen(false);
	}

	private static void mail() {
		// Robolectric registers manifest receivers by action only, so an intent with data is sent to the component.
		Host.broadcast(new Intent("com.fsck.k9.intent.action.EMAIL_RECEIVED", Uri.parse("email://messages/1"))
				.setClass(Host.app(), K9Receiver.class).putExtra("com.fsck.k9.intent.extra.ACCOUNT", "work"));
	}

	private static void screenOn() {
		Host.screen(true);
		Host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
	}

	private static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Host.run();
	}
}
