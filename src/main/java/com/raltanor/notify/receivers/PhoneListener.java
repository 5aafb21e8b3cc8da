/*
 * Turns phone state changes into missed-call and voicemail notifications. A call that rings and
 * returns to idle without going off-hook counts as missed. For such a call, GetPhotoTask looks up
 * the contact id for the ringing number in the background, stores the id and number in static
 * fields and takes a wake lock. It then schedules activateNotification two seconds later, which
 * shows the MISSED notification and releases the lock. Whether the screen was off at ringing time
 * is kept in ignoreScreen and passed to both notifications. Ringing also pauses bound media
 * playback, and the off-hook and idle states keep MainService.isDuringCall current.
 */
package com.raltanor.notify.receivers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.services.helpers.SMSHelper;

public class PhoneListener extends PhoneStateListener{

	public class GetPhotoTask extends AsyncTask<String, Void, Void>{

		/**
		 * Returns the _ID of the last contact row matching the number, or -1 when no row matches
		 * or the query fails.
		 */
		public static long getContactID(ContentResolver cr, String phoneNumber){  
			long id=-1;  
			Cursor contactLookupCursor=null;
			try{
				Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));  
				contactLookupCursor = cr.query(phoneUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);  
			} catch(IllegalArgumentException ex) {
				
			} catch(IllegalStateException ex) {}
			if(contactLookupCursor != null){
				try{  
					while(contactLookupCursor.moveToNext()){  
						id = contactLookupCursor.getLong(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));  
					}  
				}  
				finally{  
					try{contactLookupCursor.close();} catch(Exception e){}
				}  
			}
			return id;  
		}

		@Override
		protected Void doInBackground(String... params) {
			// The wake lock taken here is released by activateNotification, which onPostExecute
			// always schedules.
			if(MainService.mainService != null && PreferenceManager.getDefaultSharedPreferences(cont).getBoolean("missedEnable", true)){
				phoneNumber = params[0];
				contactID = getContactID(cont.getContentResolver(), params[0]);
				if(wl == null){
					wl = MainService.pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NoLED-Phone");
					wl.acquire();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Removing any pending callback first means repeated missed calls within two seconds
			// produce a single display.
			mHandler.removeCallbacks(activateNotification);
			mHandler.postDelayed(activateNotification, 2000);
			MainService.print("missed call");
		}
	}

	private PowerManager.WakeLock wl;
	Context cont;
	public static long contactID = -1;
	public static String phoneNumber = "";
	private Handler mHandler;
	/**
	 * Together these track one call: ringing is set on ring, offhook on answer, and both are
	 * cleared on idle.
	 */
	boolean ringing = false, offhook = false;
	// The number seen while ringing; the idle event that ends a missed call carries none.
	private String ringingNumber = "";
	boolean ignoreScreen = false;

	public PhoneListener(Context con) {
		cont = con;
		mHandler = new Handler();
	}

	private Runnable activateNotification = new Runnable() {

		@Override
		public void run() {
			if (MainService.mainService != null)
				MainService.mainService.showNotification(RectView.MISSED, "0", false,
						ignoreScreen);
			if (wl != null) {
				wl.release();
				wl = null;
			}
		}
	};

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			// remember whether the screen was off when the call came in
			PowerManager pm = (PowerManager) cont
					.getSystemService(Context.POWER_SERVICE);
			// Records whether the screen was off at ring time; this value is passed as the last
			// showNotification argument. When the screen is off, SMSHelper.dismissAllowed is also
			// cleared, the same way SMSReceiver does.
			ignoreScreen = !pm.isScreenOn();
			if (ignoreScreen)
				SMSHelper.dismissAllowed = false;
			ringing = true;
			ringingNumber = incomingNumber;
			// pause music
			if (ScreenActivity.mBoundMedia && ScreenActivity.screenActivity != null
					&& ScreenActivity.screenActivity.mediaService != null)
				ScreenActivity.screenActivity.mediaService.pauseMedia();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			offhook = true;
			MainService.isDuringCall = true;
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// For example, RINGING then IDLE is a missed call, while RINGING, OFFHOOK, IDLE is
			// not.
			if (ringing && !offhook) {
				if (PreferenceManager.getDefaultSharedPreferences(cont)
						.getBoolean("missedEnable", true))
					new GetPhotoTask().execute(ringingNumber);

				ringing = false;
				offhook = false;
			} else {
				ringing = false;
				offhook = false;
			}
			MainService.isDuringCall = false;
		default:
			break;
		}

	}

	@Override
	public void onMessageWaitingIndicatorChanged(boolean mwi) {
		if (mwi
				&& MainService.mainService != null
				&& PreferenceManager.getDefaultSharedPreferences(cont)
						.getBoolean("vmailEnable", true))
			MainService.mainService.showNotification(RectView.VMAIL, "0", false, ignoreScreen);
	}
}
