package com.raltanor.notify.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.raltanor.notify.Host;
import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.classes.Items;
import com.raltanor.notify.stubs.WeatherProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/** Jobs 6 (Gmail), 7 (K-9 mail) and 13 (weather): broadcasts while MainService runs, screen off. */
@RunWith(RobolectricTestRunner.class)
public class MailWeatherTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

	@Before
	public void setUp() {
		Host.screen(false);
		Host.app().startService(new Intent(Host.app(), MainService.class));
		Host.run();
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void gmailUpdateShowsAccountItem() {
		gmail("a@gmail.com", 1);
		gmail("a@gmail.com", 2);
		assertEquals(RectView.EMAIL, item("a@gmail.com").type);
	}

	@Test
	public void gmailCountZeroErasesOnlyThatAccount() {
		gmail("a@gmail.com", 1);
		gmail("b@gmail.com", 1);
		gmail("a@gmail.com", 0);
		assertNull(item("a@gmail.com"));
		assertEquals(RectView.EMAIL, item("b@gmail.com").type);
	}

	@Test
	public void gmailAccountSwitchedOffShowsNothing() {
		prefs.edit().putBoolean("email|a@gmail.com", false).commit();
		gmail("a@gmail.com", 1);
		assertNull(ScreenActivity.screenActivity);
	}

	@Test
	public void k9MailShowsPrefixedItem() {
		k9("Work");
		assertEquals(RectView.EMAIL, item("k9|Work").type);
	}

	@Test
	public void k9AccountSwitchedOffShowsNothing() {
		prefs.edit().putBoolean("emailk9|Work", false).commit();
		k9("Work");
		assertNull(ScreenActivity.screenActivity);
	}

	@Test
	@Config(shadows = IoBridgeShadow.class)
	public void weatherUpdateStoredAndShown() {
		prefs.edit().putBoolean("weatherEnable", true).commit();
		Robolectric.setupContentProvider(WeatherProvider.class, WeatherProvider.AUTHORITY);
		k9("Work");
		weather();
		assertEquals("Paris", prefs.getString("weather_city", null));
		assertEquals("21C", prefs.getString("weather_temp", null));
		assertEquals("Paris", ReflectionHelpers.getField(ScreenActivity.mRectView.getWeatherItem(), "weatherCity"));
		assertEquals("21C", ReflectionHelpers.getField(ScreenActivity.mRectView.getWeatherItem(), "weatherTemp"));
	}

	@Test
	public void weatherDisabledStoresNothing() {
		weather();
		assertFalse(prefs.contains("weather_city"));
	}

	private void gmail(String account, int count) {
		Intent intent = new Intent("com.android.mail.action.update_notification");
		intent.setDataAndType(Uri.parse("content://gmail-ls/unread/^i"), "application/gmail-ls");
		intent.putExtra("account", account);
		intent.putExtra("count", count);
		deliver(intent);
	}

	private void k9(String account) {
		Intent intent = new Intent("com.fsck.k9.intent.action.EMAIL_RECEIVED", Uri.parse("email://messages/1/INBOX/1"));
		intent.putExtra("com.fsck.k9.intent.extra.ACCOUNT", account);
		deliver(intent);
	}

	private void weather() {
		Bundle bundle = new Bundle();
		bundle.putString("com.devasque.noled.weather.city", "Paris");
		bundle.putString("com.devasque.noled.weather.temp", "21C");
		Host.broadcast(new Intent("com.devasque.noled.UPDATE_WEATHER").putExtra("com.devasque.noled.weather.bundle", bundle));
	}

	/**
	 * Host gap: Robolectric registers manifest receivers with their actions only, so a broadcast
	 * carrying data or a type never reaches them. The system's part is played here: the manifest's
	 * full filter picks the receiver (PackageManager), which then gets the broadcast.
	 */
	private static void deliver(Intent intent) {
		List<ResolveInfo> receivers = Host.app().getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		Host.broadcast(new Intent(intent).setClassName(Host.app(), receivers.get(0).activityInfo.name));
	}

	/**
	 * Host gap: on Java 17 Robolectric's libcore closes a provider's file descriptor by reflection
	 * into java.io (needs --add-opens java.base/java.io), so Weather's in.close() would throw.
	 */
	@Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
	public static class IoBridgeShadow {
		@Implementation
		protected static void closeAndSignalBlockedThreads(FileDescriptor fd) throws IOException {
			if (fd != null && fd.valid())
				new FileInputStream(fd).close();
		}
	}

	private static Items item(String key) {
		return ScreenActivity.mRectView.itemsList.get(key);
	}
}
