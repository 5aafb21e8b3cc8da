/*
 * Checks that the Test entry of the theme preference screen opens TestNotifications with one item
 * per source. The fixed SMS, missed-call, Gtalk and voicemail items always appear, plus one item
 * for each account and monitored app seeded here. The seeds are a Google account in the shadow
 * AccountManager, a K-9 account inserted through the stub provider and a monitoredApps preference.
 */
package com.raltanor.notify.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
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

import java.util.Arrays;
import java.util.HashSet;

/** Themes "Test" opens TestNotifications with every item (type 100), accounts and monitored apps included. */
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
		Host.prefs().edit().putString("monitoredApps", "com.whatsapp").commit();
		Preference preference = Host.openPreference();
		PreferenceScreen themes = PreferenceLayout.themeScreen;
		for (int i = 0; i < themes.getPreferenceCount(); i++) {
			// The entry is found by its title rather than a fixed index; contentEquals compares
			// the String with the CharSequence title.
			if (preference.getString(R.string.test).contentEquals(themes.getPreference(i).getTitle()))
				themes.onItemClick(null, null, i, 0);
		}
		Host.run();

		TestNotifications test = (TestNotifications) Host.lastActivity();
		// The K-9 account is expected under k9|work, its name with a k9| prefix, while the Google
		// account keeps its bare name as key.
		assertEquals(new HashSet<>(Arrays.asList(RectView.SMS_S, RectView.MISSED_S, "me@gmail.com", "k9|work", "com.whatsapp",
				RectView.GTALK_S, RectView.VMAIL_S)), Host.items(test.mRectView).keySet());
	}
}
