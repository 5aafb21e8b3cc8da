/*
 * Checks the delay-all setting and how screen-on broadcasts treat a queued or shown screen. mail
 * prepares BlinkerService through Host, writes delayAll and blink, starts MainService with the
 * screen off and sends one K-9 mail. screenOn marks the screen on and then sends ACTION_SCREEN_ON.
 */
package com.raltanor.notify.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.raltanor.notify.Host;
import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.services.BlinkerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Delay all and screen on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOnDelayTest {
	private static final String MAIL = "k9|work";

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void delayAllShowsScreenOnlyAfterDelay() {
		mail("5", false);
		// "5" gives 5000 ms, so at 4900 ms nothing shows yet and 200 ms more passes the delay.
		Host.later(4900);
		assertNull(ScreenActivity.screenActivity);
		Host.later(200);
		assertNotNull(ScreenActivity.screenActivity);
		assertTrue(Host.items().containsKey(MAIL));
	}

	@Test
	public void screenOnDropsQueuedItems() {
		mail("5", false);
		screenOn();
		// The screen goes off again before the delay ends; the screen-on already dropped the
		// queued mail, so nothing shows even 6000 ms on.
		Host.screen(false);
		Host.later(6000);
		assertNull(ScreenActivity.screenActivity);
	}

	@Test
	public void setDelayAllTakesSecondsAndUnparseableAsZero() {
		// The service is built but not created; setDelayAll and the delayAll field need nothing
		// more.
		MainService service = Robolectric.buildService(MainService.class).get();
		service.setDelayAll("7");
		assertEquals(7000, service.delayAll);
		// Non-numeric text and the empty string both give 0, the same as "0", which shows the
		// screen at once.
		service.setDelayAll("abc");
		assertEquals(0, service.delayAll);
		service.setDelayAll("");
		assertEquals(0, service.delayAll);
	}

	@Test
	public void screenOnDismissesScreenInBlinkMode() {
		mail("0", true);
		ScreenActivity shown = ScreenActivity.screenActivity;
		assertNotNull(shown);
		// With blink on, the first screen-on keeps the screen and only the second dismisses it and
		// finishes the activity.
		screenOn();
		assertSame(shown, ScreenActivity.screenActivity);
		screenOn();
		assertNull(ScreenActivity.screenActivity);
		assertTrue(shown.isFinishing());
	}

	@Test
	public void screenOnKeepsScreenWithoutBlink() {
		mail("0", false);
		ScreenActivity shown = ScreenActivity.screenActivity;
		assertNotNull(shown);
		screenOn();
		screenOn();
		assertSame(shown, ScreenActivity.screenActivity);
	}

	/** The service runs with these settings and the screen off; a K-9 mail arrives. */
	private static void mail(String delayAll, boolean blink) {
		Host.serveBound(BlinkerService.class);
		Host.prefs().edit().putString("delayAll", delayAll).putBoolean("blink", blink).commit();
		Host.startService();
		Host.broadcast(new Intent("com.fsck.k9.intent.action.EMAIL_RECEIVED", Uri.parse("email://messages/1"))
				.putExtra("com.fsck.k9.intent.extra.ACCOUNT", "work"));
	}

	private static void screenOn() {
		Host.screen(true);
		Host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
	}
}
