/*
 * Shows an email notification for new-mail broadcasts and lists mail accounts for the settings
 * screen. onReceive takes the account name from either of two extras and shows the EMAIL
 * notification unless the "emailk9|"-prefixed preference for that account is false. populateK9
 * queries an accounts provider, falling back to a second one, and returns the account names, or an
 * empty array if neither answers. A permission failure instead posts a toast through the caller's
 * handler.
 */
package com.raltanor.notify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.customview.RectView;

public class K9Receiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String accName = intent.getStringExtra("com.fsck.k9.intent.extra.ACCOUNT");
		if(accName == null)
			accName = intent.getStringExtra("org.koxx.k9ForPureWidget.intent.extra.ACCOUNT");
		
		MainService.print("K9 new mail: " + " " + accName);
		// A missing account name gives the key "emailk9|null", which defaults to true.
		if(MainService.mainService != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("emailk9|" + accName, true))
			MainService.mainService.showNotification(RectView.EMAIL, "k9|" + accName, false, false);
	}
	
	public static String[] populateK9(Context con, final Handler handler){
		Cursor c = null;
		try{
			c = con.getContentResolver().query(Uri.parse("content://com.fsck.k9.messageprovider/accounts/"), null, null, null, null);
			if(c == null)
				// fall back to the K9 for Pure Widget provider
				c = con.getContentResolver().query(Uri.parse("content://org.koxx.k9ForPureWidget.messageprovider/accounts/"), null, null, null, null);
		} catch(SecurityException e) {
			showSecurityExceptionDialog(con, handler);
		} catch(RuntimeException e){
			MainService.print("Runtime exception");
		}
		String[] accountNames = new String[0];
		if(c != null){
			MainService.print("K9 is installed!");
			accountNames = new String[c.getCount()];
			int i=0;
			if(c.moveToFirst()){
				do{
					// The account name is read from the cursor's second column.
					accountNames[i] = c.getString(1);
					i++;
				} while(c.moveToNext());
			}
			c.close();
		}
		return accountNames;
	}
	
	private static void showSecurityExceptionDialog(final Context con, Handler handler){

	    // The toast is posted to the given handler, so it is shown on that handler's thread.
	    handler.post(new Runnable()
	    {
	        @Override
			public void run()
	        {
	            Toast.makeText(con, R.string.permission_alert,Toast.LENGTH_LONG).show();
	        }
	    });
	}
	
	
}
