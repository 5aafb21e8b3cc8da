/*
 * Builds a settings screen whose content is chosen by the bundle type extra. Missed-call and SMS
 * types show a contact-photo checkbox and a launch button; the charge type shows two 100% charge
 * checkboxes that uncheck each other, plus a launch button; voicemail, time and chat types show
 * only a launch button. Checkbox changes are saved through SavePrefs with mHandler and copied into
 * MainService's static flags. Launch picks come back through onActivityResult to the
 * LaunchPackageSetter made in onCreate.
 */
package com.raltanor.notify.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.utils.LaunchPackageSetter;
import com.raltanor.notify.utils.SavePrefs;

/**
 * Settings screen whose content depends on the short extra "com.raltanor.notify.noled.bundle_type".
 */
public class CustomPref extends Activity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * mPrefs is only read for the checkboxes' starting states; writes go through SavePrefs.
	 */
	SharedPreferences mPrefs;
	CheckBox mContactPhotosCB, mChargeDisable100, mChargeOnly100;
	Handler mHandler;
	LaunchPackageSetter launchPackageSetter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Without extras no content view is set, and launchPackageSetter stays null.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle b = getIntent().getExtras();
			// getShort returns 0 when the key is absent, so a missing type is handled as MISSED.
			short type = b.getShort("com.raltanor.notify.noled.bundle_type");
			LayoutInflater inflator = getLayoutInflater();
			View view = inflator.inflate(R.layout.custom_prefs_layout, null);
			LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);

			// When the type matches no case, these defaults are never used and the screen has no
			// launch button, so launchPackageSetter stays null.
			String launchPreferenceName = "";
			String packageToLaunch = "";

			switch (type) {

			case Notifications.MISSED: // falls through
			case Notifications.SMS: {
				packageToLaunch = "com.android.mms";
				launchPreferenceName = "launchSMS";
				// MISSED and SMS share one layout. The SMS values are set first and replaced when
				// the type is MISSED.
				if (type != Notifications.SMS) {
					packageToLaunch = "com.android.phone";
					launchPreferenceName = "launchMissed";
				}
				inflator.inflate(R.layout.custom_prefs_sms, mainLayout);
				LinearLayout launchAppLayout = (LinearLayout) view.findViewById(R.id.launchapp_layout);

				// R.id.checkBox means the contact-photo box in the SMS layout but the
				// charge-only-100 box in the charge layout.
				mContactPhotosCB = (CheckBox) view.findViewById(R.id.checkBox);
				// The stored state is set before the listener is attached, so loading it does not
				// trigger a save.
				mContactPhotosCB.setChecked(mPrefs.getBoolean("contactsIcon", false));
				mContactPhotosCB.setOnCheckedChangeListener(this);

				inflator.inflate(R.layout.launch_app_layout, launchAppLayout);
				Button launchButton = (Button) view.findViewById(R.id.launch);
				launchPackageSetter = new LaunchPackageSetter(launchButton, this, packageToLaunch, launchPreferenceName);
				break;
			}
			case Notifications.CHARGE: {
				inflator.inflate(R.layout.custom_prefs_charge, mainLayout);
				mChargeDisable100 = (CheckBox) view.findViewById(R.id.checkBox2);
				mChargeOnly100 = (CheckBox) view.findViewById(R.id.checkBox);

				// As with the contact-photo box, states are loaded before listeners attach so no
				// save fires on open.
				mChargeDisable100.setChecked(mPrefs.getBoolean("charging100Disable", false));
				mChargeOnly100.setChecked(mPrefs.getBoolean("charging100Enable", false));

				mChargeDisable100.setOnCheckedChangeListener(this);
				mChargeOnly100.setOnCheckedChangeListener(this);

				LinearLayout launchAppLayout = (LinearLayout) view.findViewById(R.id.launchapp_layout);
				inflator.inflate(R.layout.launch_app_layout, launchAppLayout);
				Button launchButton = (Button) view.findViewById(R.id.launch);
				// An empty package is passed here, as for TIME.
				launchPackageSetter = new LaunchPackageSetter(launchButton, this, "", "launchCharge");
				break;
			}
			// VOICEMAIL and TIME fall through to GTALK. Each later case sets its values only for its
			// own type, so VOICEMAIL keeps the values set here.
			case Notifications.VOICEMAIL: // falls through
				launchPreferenceName = "launchVoice";
				packageToLaunch = "com.android.phone";
			case Notifications.TIME:
				if (type == Notifications.TIME) {
					launchPreferenceName = "launchTime";
					packageToLaunch = "";
				}
			case Notifications.GTALK: {
				if (type == Notifications.GTALK) {
					launchPreferenceName = "launchGtalk";
					packageToLaunch = "com.google.android.talk";
				}
				LinearLayout launchAppLayout = (LinearLayout) view.findViewById(R.id.launchapp_layout);
				inflator.inflate(R.layout.launch_app_layout, launchAppLayout);
				Button launchButton = (Button) view.findViewById(R.id.launch);
				launchPackageSetter = new LaunchPackageSetter(launchButton, this, packageToLaunch, launchPreferenceName);
				break;
			}
			}
			setContentView(view);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// mHandler is created here and passed to every SavePrefs call; checkbox callbacks only
		// come after onStart.
		mHandler = new Handler();
	}

	/**
	 * Unchecking the other charge box calls onCheckedChanged again at once; the flag stops that
	 * nested call from trying to uncheck back.
	 */
	private boolean isOverlap = false;

	/**
	 * Trace for checking charge-only-100 while disable-100 is checked: "chargingEnable" is saved
	 * true, the flag is set and disable-100 is unchecked, so a nested call saves
	 * "charging100Disable" false and clears MainService.isChargeDisable100; then the outer call
	 * saves "charging100Enable" true.
	 */
	public void onCheckedChanged(CompoundButton view, boolean state) {
		if (mContactPhotosCB == view) {
			SavePrefs.saveBoolean("contactsIcon", state, this, mHandler);
		} else if (view == mChargeOnly100) {
			// Checking either 100% box also turns on "chargingEnable"; unchecking leaves it as it
			// was.
			if (state) {
				SavePrefs.saveBoolean("chargingEnable", true, this, mHandler);
			}
			if (!isOverlap && mChargeDisable100.isChecked()) {
				isOverlap = true;
				mChargeDisable100.setChecked(false);
			}
			SavePrefs.saveBoolean("charging100Enable", state, this, mHandler);
			// The saved value is mirrored into MainService's static field as well as the
			// preferences.
			MainService.is100Charging = state;
			isOverlap = false;
		} else if (view == mChargeDisable100) {
			if (state) {
				SavePrefs.saveBoolean("chargingEnable", true, this, mHandler);
			}
			if (!isOverlap && mChargeOnly100.isChecked()) {
				isOverlap = true;
				mChargeOnly100.setChecked(false);
			}
			isOverlap = false;
			MainService.isChargeDisable100 = state;
			SavePrefs.saveBoolean("charging100Disable", state, this, mHandler);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_PACKAGE is handled, and it goes to the launch setter.
		if (resultCode == RESULT_OK && requestCode == LaunchPackageSetter.REQUEST_PACKAGE) {
			launchPackageSetter.onActivityResult(data);
		}
	}

}
