/*
 * Keeps a button's text in step with a launch-app package stored under one key in the default
 * shared preferences. The constructor makes this object the button's click listener and labels the
 * button from the stored value. A click opens a two-item menu: reset removes the key and shows the
 * default again, while select starts AppSelector for a result. That result comes back through
 * onActivityResult, which stores the returned package and relabels the button.
 */
package com.raltanor.notify.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.activities.AppSelector;

public class LaunchPackageSetter implements View.OnClickListener {
	/**
	 * These values must match the order of the menu items, because the clicked item's index is
	 * passed straight to the switch.
	 */
	private static final int RESET = 0;
	private static final int CUSTOM = 1;
	public static final int REQUEST_PACKAGE = 2;
	
	private Button buttonLaunchApp;
	private Activity callingActivity;
	private String defaultPackageName;
	private String launchPreferenceKey;
	
	public LaunchPackageSetter(Button buttonLaunchApp, Activity callingActivity, String defaultValue, String key) {
		this.buttonLaunchApp = buttonLaunchApp;
		this.buttonLaunchApp.setOnClickListener(this);
		this.callingActivity = callingActivity;
		this.defaultPackageName = defaultValue;
		this.launchPreferenceKey = key;
		
		MainService.print(key+" and def value: "+defaultValue);
		
		// A stored package wins; the default is used only when the key is absent.
		String pack = PreferenceManager.getDefaultSharedPreferences(callingActivity).getString(key, defaultValue);
		setLaunchPackage(pack);
	}
	
	/**Creates dialog for resetting or selecting the launch app
	 * 
	 */
	public void setLaunchPackage() {
		String[] items = new String[] {callingActivity.getString(R.string.reset_launch_app), callingActivity.getString(R.string.select_launch_app)};
		AlertDialog dialog = new AlertDialog.Builder(callingActivity).setItems(items, new DialogInterface.OnClickListener() {
			/**When option chosen from menu
			 * 
			 */
			public void onClick(DialogInterface dialog, int which) {
				packagePopupSelectionMade(which);
			}
		}).create();
		
		dialog.show();
	}
	
	
	/**Handles the choice made in the launch app menu
	 * 
	 * @param option 0, reset launch package. 1, choose launch package
	 */
	private void packagePopupSelectionMade(int option) {
		switch (option) {
		case RESET:
			// With the key removed, later reads of this key fall back to the default package.
			PreferenceManager.getDefaultSharedPreferences(callingActivity).edit().remove(launchPreferenceKey).commit();
			Toast.makeText(callingActivity, R.string.launch_app_reset, Toast.LENGTH_LONG).show();
			setLaunchPackage("");
			break;
			
		case CUSTOM:
			//call the other activity
			callingActivity.startActivityForResult(new Intent(callingActivity, AppSelector.class), REQUEST_PACKAGE);
			break;
		}
	}
	
	
	public void setLaunchPackage(String pack) {
		// An empty package means nothing was chosen, so the default is labelled instead.
		if (pack.equals("")) {
			pack = defaultPackageName;
		}
		
		//get application label
		CharSequence s = null;
		// If the package can't be found, the button shows defaultPackageName as raw text rather
		// than an app label.
		try {
			s = callingActivity.getPackageManager().getApplicationLabel(callingActivity.getPackageManager().getApplicationInfo(pack, 0));
		} catch (PackageManager.NameNotFoundException e) {
			//the app is probably uninstalled
			s = defaultPackageName;
		}
		
		// For example, with an empty default and an unknown package, the fallback leaves s empty,
		// so the no-app text is shown.
		if (s.equals("")) {
			s = callingActivity.getText(R.string.no_app);
		}
		
		buttonLaunchApp.setText(s);
	}


	/**Called with the result of the app selector activity
	 * 
	 * @param i intent holding the selected package
	 */
	public void onActivityResult(Intent i) {
		String pack = i.getStringExtra("package");//get the selected application
		// The selection is saved before relabelling, so a new instance built later shows the same
		// app.
		PreferenceManager.getDefaultSharedPreferences(callingActivity).edit().putString(launchPreferenceKey, pack).commit();
		setLaunchPackage(i.getStringExtra("package"));
	}


	@Override
	public void onClick(View v) {
		setLaunchPackage();
	}
}
