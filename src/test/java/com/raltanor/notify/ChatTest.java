package com.raltanor.notify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Job 8: a new incoming talk message shows the chat item; the Notifications screen's chat box switches it. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private long date = 1000;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(TalkProvider.class, TalkProvider.AUTHORITY);
		message(1);
		Host.app().startService(new Intent(Host.app(), MainService.class));
		Host.run();
		Host.screen(false);
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void newIncomingMessageShowsChatItem() {
		message(1);
		assertTrue(items().containsKey(RectView.GTALK_S));
	}

	@Test
	public void outgoingMessageShowsNothing() {
		message(2);
		assertNull(ScreenActivity.mRectView);
	}

	@Test
	public void chatBoxOnNotificationsScreenSwitchesTheObserver() {
		ListView list = Host.launch(Notifications.class, null).findViewById(R.id.list_view);
		await(() -> list.getAdapter() != null);
		CheckBox chat = list.getAdapter().getView(2, null, list).findViewById(R.id.checkBox);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

		click(chat);
		assertFalse(prefs.getBoolean("gtalkEnable", true));
		message(1);
		assertNull(ScreenActivity.mRectView);

		click(chat);
		assertTrue(prefs.getBoolean("gtalkEnable", false));
		message(1);
		assertTrue(items().containsKey(RectView.GTALK_S));
	}

	private void message(int type) {
		ContentValues row = new ContentValues();
		row.put("real_date", date += 1000);
		row.put("type", type);
		Host.app().getContentResolver().insert(TalkProvider.MESSAGES_URI, row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Host.run();
	}

	/** Ticks or unticks the box and waits for SavePrefs' thread to store the value and close its dialog. */
	private static void click(CheckBox box) {
		box.performClick();
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits for the app's own worker threads (account list, SavePrefs) to post their result. */
	private static void await(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(100);
			Host.run();
		}
		assertTrue(done.getAsBoolean());
	}

	private static Map<String, ?> items() {
		assertNotNull("no screen", ScreenActivity.mRectView);
		return ReflectionHelpers.getField(ScreenActivity.mRectView, "itemsList");
	}
}
