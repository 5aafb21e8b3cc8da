/*
 * Reads the account and the unread count from the bundle carried by the intent, then posts the
 * screen work to MainService's handler so that it runs on the main thread. A positive count shows
 * the email item unless the account is switched off. A count of zero or below erases the item from
 * the screen and from MainService's delayed items. Nothing happens while MainService is not
 * running.
 */
package com.raltanor.notify.services.helpers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.RectView;

/**
 * Does the work of GmailReceiver: shows the email item of an account with unread mail, and removes
 * it once the account has no unread mail left.
 */
public class GmailHelper extends IntentService {

	public GmailHelper() {
		super("GmailHelper");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MainService.print("Gmail update: " + intent.getStringExtra("string"));

		// the extras of the Gmail broadcast
		Bundle bundle = intent.getBundleExtra("bundle");
		final String account = bundle.getString("account");
		// getInt gives 0 when the key is missing, which takes the branch for "all mail read".
		int count = bundle.getInt("count");

		MainService service = MainService.mainService;
		if (service == null)
			return;

		if (count > 0) {
			// per-account switch of the Notifications screen, enabled by default
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("email|" + account, true))
				return;

			// same rule as SMSReceiver: also true when a notification is already on screen
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Read on the worker thread when the mail arrives, so the choice follows the screen
			// state at that moment, not at the time the task runs.
			final boolean ignoreScreen = !pm.isScreenOn() || MainService.isNotificationDisplayed();

			// The account name is the key of the item in RectView (no prefix, unlike K-9).
			service.getHandler().post(new Runnable() {
				@Override
				public void run() {
					// Checked again inside the task, because the service may stop between the post
					// and the run.
					if (MainService.mainService != null)
						MainService.mainService.showNotification(RectView.EMAIL, account, false, ignoreScreen);
				}
			});
		} else {
			// all mail read: remove the account's item from the screen and from the delayed ones
			service.getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (ScreenActivity.screenActivity != null && ScreenActivity.mRectView != null)
						ScreenActivity.mRectView.eraseEmailNotification(account);
					if (MainService.mainService != null)
						MainService.mainService.erasePendingEmail(account);
				}
			});
		}
	}
}
