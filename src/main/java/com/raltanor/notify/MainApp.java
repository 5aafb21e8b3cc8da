/*
 * Warns about low memory by way of a notification and then a dialog. The onLowMemory callback, and
 * onTrimMemory at TRIM_MEMORY_COMPLETE, both call isEligible and then showLowMemoryWarning. The
 * warning is posted only while the lowMemoryReminder preference is on. Tapping it opens the
 * transparent DialogActivity. Its Yes button sets useNotifIcon and asks a running MainService to
 * show its foreground icon, which makes isEligible false from then on. Either button can also turn
 * the reminder off through the checkbox.
 */
package com.raltanor.notify;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raltanor.notify.services.AccessibilityService;

public class MainApp extends Application{
	/**
	 * A fixed id, so a new warning replaces an earlier one still showing instead of adding a
	 * second.
	 */
	private static final int NOTIF_ID = 2;

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (isEligible()) {
			showLowMemoryWarning();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		
		// Only TRIM_MEMORY_COMPLETE leads to a warning; every other trim level is ignored.
		switch (level) {
		case TRIM_MEMORY_COMPLETE:
			if (isEligible()) {
				showLowMemoryWarning();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only when all three hold: useNotifIcon is false, the accessibility service is
	 * not started, and the stored monitoredApps string equals "". For example, useNotifIcon=false
	 * with monitoredApps="x" gives false.
	 */
	private boolean isEligible() {


		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


		if (!prefs.getBoolean("useNotifIcon", false)) {
			//Yes, not using notif icon
		}
		else{
			//No, using notif icon
			return false;
		}

		if (!AccessibilityService.isAccessibilityStarted ) {
			//Yes, it's not using accessibility
		}
		else {
			//no
			return false;
		}

		if (prefs.getString("monitoredApps", "").equals("")) {
			//yes, it's not using monitored apps
		}
		else {
			//no
			return false;
		}

		return true;
	}

	private void showLowMemoryWarning() {

		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Defaults to true, so the warning shows until a dialog checkbox turns it off.
		if (prefs.getBoolean("lowMemoryReminder", true))
		{

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);


			int icon = android.R.drawable.stat_sys_warning;        // icon from resources
			CharSequence tickerText = getString(R.string.lowmem_warning_ticker);              // ticker-text
			long when = System.currentTimeMillis();         // notification time
			Context context = getApplicationContext();      // application Context
			CharSequence contentTitle = getString(R.string.lowmem_dialog_title);  // message title
			CharSequence contentText = getString(R.string.lowmem_notif_message);      // message text


			Notification notification = new Notification(icon, tickerText, when);
			// The notification removes itself when the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(this, DialogActivity.class);

			// NEW_TASK is needed because an Application context starts the activity. CLEAR_TASK
			// makes the dialog activity start in a fresh task.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent made for
			// this intent.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);

			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

			mNotificationManager.notify(NOTIF_ID, notification);
		}
	}
	

	/* This class' job is to only start a dialog - it has no GUI */
	public static class DialogActivity extends Activity
	{
		/**
		 * Kept as a field so both button listeners and onStop can dismiss the dialog that onStart
		 * created.
		 */
		private Dialog goSMS;

		@Override
		public void onCreate(Bundle icicle)
		{
			super.onCreate(icicle);

			/*Make the activity completely transparent - no GUI */
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Alpha 0 hides the activity's own window, so only the dialog is visible.
			lp.alpha = 0;
			getWindow().setAttributes(lp);
		}

		@Override 
		public void onStart()
		{
			super.onStart();

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
			  goSMS = new Dialog(this);
			  goSMS.setTitle(R.string.lowmem_dialog_title); 
			  
				goSMS.setContentView(R.layout.gosms_dialog);
				// The dialog cannot be cancelled, so the user must press Yes or No, and each of
				// them finishes the activity.
				goSMS.setCancelable(false);
				
				((TextView) goSMS.findViewById(R.id.textView1)).setText(R.string.lowmem_dialog_message);

				final CheckBox checkBox = ((CheckBox)goSMS.findViewById(R.id.GoSMSDontRemindMeCB));

		
				Button buttonYes = (Button) goSMS.findViewById(R.id.GoSMS_yes);
				buttonYes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						/* Disable future warnings if necessary */
						if (checkBox.isChecked()) prefs.edit().putBoolean("lowMemoryReminder", false).commit();
						// Setting useNotifIcon to true makes isEligible return false, so no
						// further warnings appear whether or not the box was checked.
						prefs.edit().putBoolean("useNotifIcon", true).commit();

						// mainService is set in MainService.onCreate and cleared in onDestroy, so
						// it is null whenever the service is not running.
						if (MainService.mainService != null){
							// Reads back the value committed just above, so this passes true.
							MainService.mainService.setForegroundIcon(prefs.getBoolean("useNotifIcon", false));
						}

						goSMS.dismiss();
						finish();
					}
				}); // end of yes listener

				Button buttonNo = (Button) goSMS.findViewById(R.id.GoSMS_no);
				buttonNo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						/* Disable future warnings if user do not want anymore */
						if (checkBox.isChecked()) PreferenceManager.getDefaultSharedPreferences(DialogActivity.this).edit().putBoolean("lowMemoryReminder", false).commit();
						goSMS.dismiss();
						finish();
					}
				});// end of no listener

				  goSMS.show();
		}

		// onStart shows a new dialog each time, so the one shown now goes when the activity stops.
		@Override
		public void onStop()
		{
			goSMS.dismiss();
			super.onStop();
		}
	}
}
