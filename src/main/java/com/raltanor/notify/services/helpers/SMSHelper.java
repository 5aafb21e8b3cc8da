/*
 * Decodes the first PDU of a received SMS and stores its sender number and contact id in
 * SMSReceiver's static fields. It then posts the showing of the SMS item to MainService's
 * main-thread handler. The posted task reads SMSReceiver.ignoreScreen as it stands when the task
 * runs; this class never sets it.
 */
package com.raltanor.notify.services.helpers;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.raltanor.notify.MainService;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.receivers.PhoneListener;
import com.raltanor.notify.receivers.SMSReceiver;

/**
 * Does the work of SMSReceiver off the main thread: reads the sender of the message, looks up its
 * contact and shows the SMS notification.
 */
public class SMSHelper extends IntentService {
	/**
	 * Cleared when an SMS or a call arrives with the screen off, so the next screen-on only re-arms
	 * it instead of dismissing the screen (see ScreenOnReceiver).
	 */
	public static boolean dismissAllowed = true;

	public SMSHelper() {
		super("SMSHelper");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action returns here, so only SMS_RECEIVED intents reach the PDU code.
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()))
			return;

		// the extras of the SMS_RECEIVED broadcast
		Bundle bundle = intent.getBundleExtra("bundle");
		Object[] pdus = (Object[]) bundle.get("pdus");
		// The format names the encoding (3gpp or 3gpp2) that createFromPdu needs to decode the
		// PDU.
		String format = bundle.getString("format");

		// Every part of a message comes from the same sender, so the first one is enough.
		SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[0], format);
		// These are kept in SMSReceiver's static fields rather than passed along with the post.
		SMSReceiver.phoneNumber = message.getOriginatingAddress();
		// -1 when the number is not in the contacts; RectView then shows the generic SMS item.
		SMSReceiver.contactID = PhoneListener.GetPhotoTask.getContactID(getContentResolver(), SMSReceiver.phoneNumber);
		MainService.print("SMS from " + SMSReceiver.phoneNumber + ", contact " + SMSReceiver.contactID);

		// showNotification updates the screen, so it runs on the main thread.
		MainService service = MainService.mainService;
		if (service == null)
			return;
		service.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// Checked again because the service may stop before the posted task runs.
				if (MainService.mainService != null)
					MainService.mainService.showNotification(RectView.SMS, "0", false, SMSReceiver.ignoreScreen);
			}
		});
	}
}
