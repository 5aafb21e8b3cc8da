/*
 * Drives the PhoneListener that MainService registers, by changing the state of Robolectric's
 * TelephonyManager shadow, and checks the screen's items. calls feeds a sequence of call states,
 * all with one number, then runs queued work and moves time 2000 ms on before the test asserts.
 * messageWaiting calls each listener registered for the indicator directly. Every test starts the
 * service in setUp and resets Host afterwards.
 */
package com.raltanor.notify.customview;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.raltanor.notify.Host;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.receivers.PhoneListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Missed call and voicemail: the PhoneListener MainService registers. */
@RunWith(RobolectricTestRunner.class)
public class PhoneListenerTest {
	/**
	 * Setting the call state on this shadow notifies the listeners registered with the
	 * TelephonyManager.
	 */
	private ShadowTelephonyManager telephony;

	@Before
	public void setUp() {
		// Robolectric runs AsyncTask work on a real thread; run GetPhotoTask inline.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Host.startService();
		telephony = shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE));
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void ringingThenIdleShowsMissedCall() {
		calls(CALL_STATE_RINGING, CALL_STATE_IDLE);
		assertEquals(RectView.MISSED, Host.items().get(RectView.MISSED_S).type);
	}

	@Test
	public void missedCallKeepsTheNumberThatRang() {
		// Ringing carries the caller's number but idle an empty one, so the listener has to keep
		// the number it saw while ringing.
		telephony.setCallState(CALL_STATE_RINGING, "5559876");
		telephony.setCallState(CALL_STATE_IDLE, "");
		Host.run();
		Host.later(2000);
		assertEquals("5559876", PhoneListener.phoneNumber);
		assertEquals(RectView.MISSED, Host.items().get(RectView.MISSED_S).type);
	}

	@Test
	public void answeredOrDisabledCallShowsNothing() {
		// Going offhook between ringing and idle means the call was answered, so no missed-call
		// item may appear.
		calls(CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
		assertNull(ScreenActivity.screenActivity);
		// The second half reuses the same running service, now with the missed-call switch off.
		Host.prefs().edit().putBoolean("missedEnable", false).commit();
		calls(CALL_STATE_RINGING, CALL_STATE_IDLE);
		assertNull(ScreenActivity.screenActivity);
	}

	@Test
	public void messageWaitingShowsVoicemail() {
		messageWaiting(true);
		assertEquals(RectView.VMAIL, Host.items().get(RectView.VMAIL_S).type);
	}

	@Test
	public void clearedIndicatorOrDisabledVoicemailShowsNothing() {
		// A false indicator shows nothing on its own; the true one sent after disabling voicemail
		// must show nothing either.
		messageWaiting(false);
		Host.prefs().edit().putBoolean("vmailEnable", false).commit();
		messageWaiting(true);
		assertNull(ScreenActivity.screenActivity);
	}

	/** Robolectric has no setter for the indicator: tell the listeners registered for it. */
	private void messageWaiting(boolean on) {
		// The shadow method is called by name through reflection, so this depends on Robolectric
		// keeping getListenersForFlags.
		Iterable<PhoneStateListener> listeners = ReflectionHelpers.callInstanceMethod(telephony, "getListenersForFlags",
				ClassParameter.from(int.class, PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR));
		for (PhoneStateListener listener : listeners)
			listener.onMessageWaitingIndicatorChanged(on);
		Host.run();
	}

	private void calls(int... states) {
		for (int state : states)
			telephony.setCallState(state, "5551234");
		Host.run();
		Host.later(2000);
	}
}
