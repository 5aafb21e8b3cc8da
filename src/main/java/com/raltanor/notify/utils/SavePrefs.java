package com.raltanor.notify.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.raltanor.notify.R;

/**
 * Writes one preference on a background thread while a progress dialog is shown. The dialog is
 * held in a single static field shared by all three save methods.
 */
public class SavePrefs {
	private static ProgressDialog progressDialog;
	/**Saves a boolean to shared prefs on another thread
	 * 
	 * @param pref
	 * @param value
	 * @param context
	 * @param handler
	 */
	public static void saveBoolean(final String pref, final boolean value, Context context, final Handler handler) {
		if (pref == null || pref.equals("")) {
			return;
		}
		
		//create progress dialog
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), true);
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// commit writes to disk synchronously, which is why it runs off the calling
				// thread.
				prefs.edit().putBoolean(pref, value).commit();
				// The handler must run on the UI thread, since removeDialog touches the dialog.
				handler.post(removeDialog);
			}
		}).start();
	}
	
	
	
	/**Saves an int to shared prefs on another thread
	 * 
	 * @param pref
	 * @param value
	 * @param context
	 * @param handler
	 */
	public static void saveInt(final String pref, final int value, Context context, final Handler handler) {
		if (pref == null || pref.equals("")) {
			return;
		}
		
		//create progress dialog
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), true);
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				prefs.edit().putInt(pref, value).commit();
				handler.post(removeDialog);
			}
		}).start();
	}
	
	/**Saves a string to shared prefs on another thread
	 * 
	 * @param pref
	 * @param value
	 * @param context
	 * @param handler
	 */
	public static void saveString(final String pref, final String value, Context context, final Handler handler) {
		if (pref == null || pref.equals("")) {
			return;
		}
		
		//create progress dialog
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait), true);
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				prefs.edit().putString(pref, value).commit();
				handler.post(removeDialog);
			}
		}).start();
	}
	
	
	/**
	 * One shared Runnable is posted by every save method.
	 */
	private static Runnable removeDialog = new Runnable() {
		@Override
		public void run() {
			removeDialog();
		}
	};
	
	private static void removeDialog() {
		// An IllegalArgumentException from dismiss is ignored; the field is cleared either way.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {}
		progressDialog = null;
	}
}
