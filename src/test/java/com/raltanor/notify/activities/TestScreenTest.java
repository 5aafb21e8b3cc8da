package com.raltanor.notify.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.raltanor.notify.Host;
import com.raltanor.notify.R;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.stubs.K9AccountsProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** Job 16: Themes "Test" opens TestNotifications with every item (type 100), accounts and monitored apps included. */
@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {
	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void themesTestShowsEveryItem() {
		shadowOf(AccountManager.get(Host.app())).addAccount(new Account("me@gmail.com", "com.google"));
		Robolectric.setupContentProvider(K9AccountsProvider.class, K9AccountsProvider.AUTHORITY);
		ContentValues k9 = new ContentValues();
		k9.put("accountName", "work");
		Host.app().getContentResolver().insert(K9AccountsProvider.ACCOUNTS_URI, k9);
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("monitoredApps", "com.whatsapp").commit();
		PreferenceLayout.themeScreen = null;
		Preference preference = Host.launch(Preference.class, null);
		// The settings tree is built on a thread of its own, then posted to the main looper.
		for (int i = 0; i < 100000 && PreferenceLayout.themeScreen == null; i++) {
			Thread.yield();
			Host.run();
		}
		PreferenceScreen themes = PreferenceLayout.themeScreen;
		for (int i = 0; i < themes.getPreferenceCount(); i++) {
			if (preference.getString(R.string.test).contentEquals(themes.getPreference(i).getTitle()))
				themes.onItemClick(null, null, i, 0);
		}
		Host.run();

		Map<String, ?> items = ReflectionHelpers.getField(testScreen().mRectView, "itemsList");
		assertEquals(new HashSet<>(Arrays.asList(RectView.SMS_S, RectView.MISSED_S, "me@gmail.com", "k9|work", "com.whatsapp",
				RectView.GTALK_S, RectView.VMAIL_S)), items.keySet());
	}

	private static TestNotifications testScreen() {
		for (ActivityController<? extends Activity> c : Host.activities) {
			if (c.get() instanceof TestNotifications)
				return (TestNotifications) c.get();
		}
		throw new AssertionError("TestNotifications was not started");
	}
}
