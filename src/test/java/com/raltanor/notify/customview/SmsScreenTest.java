/*
 * Sends SMS_RECEIVED broadcasts built from a hand-made GSM PDU and checks the SMS item, its count,
 * the stored sender, the contact-photo option and the dismiss flag. It also opens ScreenActivity
 * directly and long-presses its item. sms wraps one PDU from pdu in the pdus extra together with
 * the 3gpp format that is needed to parse it. setUp sets SMSReceiver.contactID back to -1 before
 * each test, since that field is static.
 */
package com.raltanor.notify.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;

import com.raltanor.notify.Host;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.classes.Contacts;
import com.raltanor.notify.customview.classes.Items;
import com.raltanor.notify.receivers.SMSReceiver;
import com.raltanor.notify.services.helpers.SMSHelper;
import com.raltanor.notify.stubs.ContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** SMS, the contact-photo option and the screen's items (long press). */
@RunWith(RobolectricTestRunner.class)
public class SmsScreenTest {
	private static final String NUMBER = "5551234";

	@Before
	public void setUp() {
		SMSReceiver.contactID = -1;
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void smsWithScreenOffShowsSmsItem() {
		Host.startService();
		sms(NUMBER);
		assertNotNull(ScreenActivity.screenActivity);
		Items item = Host.items().get(RectView.SMS_S);
		assertEquals(RectView.SMS, item.type);
		assertEquals(1, item.count);
		assertEquals(NUMBER, SMSReceiver.phoneNumber);
	}

	@Test
	public void secondSmsRaisesCountOnTheShownScreen() {
		Host.startService();
		sms(NUMBER);
		ScreenActivity shown = ScreenActivity.screenActivity;
		sms("5559876");
		assertSame(shown, ScreenActivity.screenActivity);
		assertEquals(2, Host.items().get(RectView.SMS_S).count);
		assertEquals("5559876", SMSReceiver.phoneNumber);
	}

	@Test
	public void smsEnableOffIgnoresSms() {
		Host.prefs().edit().putBoolean("smsEnable", false).commit();
		Host.startService();
		sms(NUMBER);
		assertNull(ScreenActivity.screenActivity);
	}

	@Test
	public void firstScreenOnAfterSmsKeepsItQueued() {
		// delayAll "5" queues the screen for 5000 ms, so the screen-on below arrives while the SMS
		// is still waiting.
		Host.prefs().edit().putString("delayAll", "5").commit();
		Host.startService();
		sms(NUMBER);
		// the phone lights up for the SMS itself: that screen-on only re-arms dismissing
		Host.screen(true);
		Host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.screen(false);
		// After the full delay the queued screen still appears, and dismissing is allowed again.
		Host.later(5000);
		assertNotNull(ScreenActivity.screenActivity);
		assertTrue(SMSHelper.dismissAllowed);
	}

	@Test
	public void smsFromContactShowsContactPhoto() {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Ann");
		contact.put(ContactsContract.PhoneLookup.NUMBER, NUMBER);
		contact.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png());
		Host.app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
		Host.startService("contactsIcon");
		sms(NUMBER);
		// With a matching contact the item is keyed by the number and is a Contacts item flagged
		// as SMS, in place of the plain SMS item.
		Items item = Host.items().get(NUMBER);
		assertTrue(item instanceof Contacts);
		assertTrue(((Contacts) item).isSMS);
		assertFalse(Host.items().containsKey(RectView.SMS_S));
	}

	@Test
	public void longPressInsideItemLaunchesItsApp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The package manager must list com.android.mms with a MAIN/LAUNCHER filter, or the long
		// press would have no activity to start.
		ComponentName mms = new ComponentName("com.android.mms", "com.android.mms.Main");
		ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
		pm.addActivityIfNotPresent(mms);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(mms, launcher);
		Host.prefs().edit().putBoolean("launchApps", true).putBoolean("smsIcon", true).commit();
		Host.launch(ScreenActivity.class, new Intent().putExtra("com.raltanor.notify.type", RectView.SMS));
		Items item = Host.items().get(RectView.SMS_S);

		// A point 20 px beyond the item's right and bottom edges hits no item, so nothing starts.
		press(item.x + item.width + 20, item.y + item.height + 20);
		assertNull(shadowOf(Host.app()).getNextStartedActivity());

		// The item's centre hits it: the long press starts the SMS app's launcher activity and
		// removes the item from the screen.
		press(item.x + item.width / 2, item.y + item.height / 2);
		assertEquals(mms, shadowOf(Host.app()).getNextStartedActivity().getComponent());
		assertFalse(Host.items().containsKey(RectView.SMS_S));
	}

	private void press(float x, float y) {
		long now = SystemClock.uptimeMillis();
		ScreenActivity.mRectView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Only ACTION_DOWN is sent; idling 2 s with no ACTION_UP lets the long-press timeout pass,
		// so the touch becomes a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static void sms(String number) {
		Host.broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new byte[][] { pdu(number) }).putExtra("format", "3gpp"));
	}

	/** GSM SMS-DELIVER: no SMSC, sender as swapped BCD digits, PID/DCS 0, timestamp, 7-bit text "hi". */
	private static byte[] pdu(String number) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x04);
		// The address length counts digits, not bytes: 7 for 5551234, which packs into 4 bytes.
		out.write(number.length());
		out.write(0x81);
		// Digits are packed two per byte, low nibble first, with an odd count padding the last
		// high nibble with F. For 5551234 that gives 0x55, 0x15, 0x32, 0xF4.
		for (int i = 0; i < number.length(); i += 2) {
			int high = i + 1 < number.length() ? number.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | (number.charAt(i) - '0'));
		}
		byte[] rest = { 0x00, 0x00, 0x52, 0x10, 0x01, 0x21, 0x43, 0x65, 0x00, 0x02, (byte) 0xE8, 0x34 };
		out.write(rest, 0, rest.length);
		return out.toByteArray();
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8x8 bitmap compressed to PNG gives real image bytes for the contact's photo column.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
