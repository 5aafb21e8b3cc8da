/*
 * Robolectric tests of the chat item. A stub TalkProvider registered under TalkProvider.AUTHORITY
 * serves the message table, and each inserted row of type 1 (incoming) or 2 (outgoing) lets the
 * app's observer react. setUp inserts one message before the service starts, so every message a
 * test sends comes after an existing row.
 */
package com.raltanor.notify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.CheckBox;
import android.widget.ListView;

import com.raltanor.notify.activities.Notifications;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.stubs.TalkProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A new incoming talk message shows the chat item; the Notifications screen's chat box switches it. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Each message adds 1000 first, so the rows get real_date 2000, 3000 and so on, each newer
	 * than the last.
	 */
	private long date = 1000;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(TalkProvider.class, TalkProvider.AUTHORITY);
		message(1);
		Host.startService();
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void newIncomingMessageShowsChatItem() {
		message(1);
		assertTrue(Host.items().containsKey(RectView.GTALK_S));
	}

	@Test
	public void outgoingMessageShowsNothing() {
		message(2);
		assertNull(ScreenActivity.mRectView);
	}

	@Test
	public void chatBoxOnNotificationsScreenSwitchesTheObserver() {
		ListView list = Host.launch(Notifications.class, null).findViewById(R.id.list_view);
		Host.await(() -> list.getAdapter() != null);
		// Row 2 of the Notifications list is taken as the chat row; its checkbox toggles
		// gtalkEnable.
		CheckBox chat = list.getAdapter().getView(2, null, list).findViewById(R.id.checkBox);

		click(chat);
		assertFalse(Host.prefs().getBoolean("gtalkEnable", true));
		message(1);
		assertNull(ScreenActivity.mRectView);

		click(chat);
		assertTrue(Host.prefs().getBoolean("gtalkEnable", false));
		message(1);
		assertTrue(Host.items().containsKey(RectView.GTALK_S));
	}

	private void message(int type) {
		ContentValues row = new ContentValues();
		row.put("real_date", date += 1000);
		row.put("type", type);
		Host.app().getContentResolver().insert(TalkProvider.MESSAGES_URI, row);
		// Gives the app's observer time to handle the insert before the test asserts.
		Host.later(1500);
	}

	/** Ticks or unticks the box and waits for SavePrefs' thread to store the value and close its dialog. */
	private static void click(CheckBox box) {
		box.performClick();
		// Waiting for the dialog to close means the preference is stored before the next assert
		// reads it.
		Host.await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
