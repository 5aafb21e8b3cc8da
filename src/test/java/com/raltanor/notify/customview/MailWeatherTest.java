/*
 * Sends MainService the broadcasts of the mail apps and the weather source and checks the items
 * the screen shows or the preferences stored. gmail sends an unread-count update for one account,
 * k9 a received-mail intent for one account, and weather a nested bundle with a city and a
 * temperature. setUp starts the service before every test and tearDown resets Host after it.
 */
package com.raltanor.notify.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import com.raltanor.notify.Host;
import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.stubs.WeatherProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Gmail (also delayed by "delay all"), K-9 mail and weather: broadcasts while MainService runs, screen off. */
@RunWith(RobolectricTestRunner.class)
public class MailWeatherTest {
	@Before
	public void setUp() {
		Host.startService();
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void gmailUpdateShowsAccountItem() {
		gmail("a@gmail.com", 1);
		gmail("a@gmail.com", 2);
		assertEquals(RectView.EMAIL, Host.items().get("a@gmail.com").type);
	}

	@Test
	public void gmailCountZeroErasesOnlyThatAccount() {
		gmail("a@gmail.com", 1);
		gmail("b@gmail.com", 1);
		gmail("a@gmail.com", 0);
		assertNull(Host.items().get("a@gmail.com"));
		assertEquals(RectView.EMAIL, Host.items().get("b@gmail.com").type);
	}

	@Test
	public void mailReadBeforeItsDelayEndsShowsNothingAndReleasesTheDelayLock() {
		// setDelayAll takes seconds as text, so "5" becomes a 5000 ms delay, as ScreenOnDelayTest
		// checks with "7" giving 7000.
		MainService.mainService.setDelayAll("5");
		gmail("a@gmail.com", 1);
		PowerManager.WakeLock delay = ShadowPowerManager.getLatestWakeLock();
		// The newest wake lock right after the delayed mail is taken as the one held for the
		// delay, and its tag confirms it.
		assertEquals("NoLED-Main2", shadowOf(delay).getTag());
		gmail("a@gmail.com", 0);
		// 5100 ms is past the 5000 ms delay, so a queued screen would be showing by now; the count
		// of 0 must have cancelled it and released the lock.
		Host.later(5100);
		assertNull(ScreenActivity.screenActivity);
		assertFalse(delay.isHeld());
	}

	@Test
	public void gmailAccountSwitchedOffShowsNothing() {
		// Per-account switches are keyed email| plus the Gmail account name; false suppresses that
		// account's mail entirely.
		Host.prefs().edit().putBoolean("email|a@gmail.com", false).commit();
		gmail("a@gmail.com", 1);
		assertNull(ScreenActivity.screenActivity);
	}

	@Test
	public void k9MailShowsPrefixedItem() {
		k9("Work");
		assertEquals(RectView.EMAIL, Host.items().get("k9|Work").type);
	}

	@Test
	public void k9AccountSwitchedOffShowsNothing() {
		// For K-9 the key is "email" plus the item key k9|Work, with no separator between them.
		Host.prefs().edit().putBoolean("emailk9|Work", false).commit();
		k9("Work");
		assertNull(ScreenActivity.screenActivity);
	}

	@Test
	public void weatherUpdateStoredAndShown() {
		Host.prefs().edit().putBoolean("weatherEnable", true).commit();
		Robolectric.setupContentProvider(WeatherProvider.class, WeatherProvider.AUTHORITY);
		// The K-9 mail brings the screen up first, so ScreenActivity.mRectView exists when the
		// weather item is read.
		k9("Work");
		weather();
		assertEquals("Paris", Host.prefs().getString("weather_city", null));
		assertEquals("21C", Host.prefs().getString("weather_temp", null));
		// The fields are read by reflection by name, so renaming weatherCity or weatherTemp breaks
		// this assertion.
		assertEquals("Paris", ReflectionHelpers.getField(ScreenActivity.mRectView.getWeatherItem(), "weatherCity"));
		assertEquals("21C", ReflectionHelpers.getField(ScreenActivity.mRectView.getWeatherItem(), "weatherTemp"));
	}

	@Test
	public void weatherDisabledStoresNothing() {
		weather();
		assertFalse(Host.prefs().contains("weather_city"));
	}

	private void gmail(String account, int count) {
		Intent intent = new Intent("com.android.mail.action.update_notification");
		// A data URI and MIME type are set along with the action because an intent filter that
		// declares data only matches when those match too.
		intent.setDataAndType(Uri.parse("content://gmail-ls/unread/^i"), "application/gmail-ls");
		intent.putExtra("account", account);
		intent.putExtra("count", count);
		Host.broadcast(intent);
	}

	private void k9(String account) {
		Intent intent = new Intent("com.fsck.k9.intent.action.EMAIL_RECEIVED", Uri.parse("email://messages/1/INBOX/1"));
		intent.putExtra("com.fsck.k9.intent.extra.ACCOUNT", account);
		Host.broadcast(intent);
	}

	private void weather() {
		Bundle bundle = new Bundle();
		bundle.putString("com.devasque.noled.weather.city", "Paris");
		bundle.putString("com.devasque.noled.weather.temp", "21C");
		Host.broadcast(new Intent("com.devasque.noled.UPDATE_WEATHER").putExtra("com.devasque.noled.weather.bundle", bundle));
	}
}
