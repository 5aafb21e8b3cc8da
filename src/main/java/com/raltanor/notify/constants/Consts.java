/*
 * Holds the app's shared constants: the theme folder path, per-type icon and theme-file tables,
 * package names, web pages, timings, and the text keys for settings, bundle extras and intent
 * actions. THEME_FOLDER is the only value that is computed, once, from the external storage
 * directory when the class loads. The key texts are what gets stored, so changing one, such as
 * PREF_SCREEN_REFRESH_RATE read by TestNotifications, stops values saved under the old text from
 * being found. Renaming only the constant does not.
 */
package com.raltanor.notify.constants;

import android.os.Environment;

import com.raltanor.notify.R;

public class Consts {
	
	/**
	 * This is evaluated once at class load and ends with a separator; later changes to the storage
	 * location are not picked up.
	 */
	public static final String THEME_FOLDER = Environment.getExternalStorageDirectory().toString() + "/NoLED/themes/";
	/**
	 * Rows are indexed by notification type in the order sms, missed call, time, charge, gtalk,
	 * voicemail, the same order as theme_map, and each row has four entries. The time and charge
	 * rows are zero-filled arrays with no drawable ids in them.
	 */
	public static final int[][] icons_map = {
		{R.drawable.icon_sms0, R.drawable.icon_sms1, R.drawable.icon_sms2, R.drawable.icon_sms3}, //sms
		{R.drawable.icon_missed0, R.drawable.icon_missed1, R.drawable.icon_missed2, R.drawable.icon_missed3}, //missed call
		new int[4], //time
		new int[4], //charge
		{R.drawable.icon_gtalk0, R.drawable.icon_gtalk1, R.drawable.icon_gtalk2, R.drawable.icon_gtalk3}, //gtalk
		{R.drawable.icon_voicemail0, R.drawable.icon_voicemail1, R.drawable.icon_voicemail2, R.drawable.icon_voicemail3} }; //voicemail

	/**
	 * This uses the same row order as icons_map, so one index selects the same type in both
	 * tables. The time and charge entries are empty strings, and the others begin with a
	 * separator.
	 */
	public static final String[] theme_map = {
		"/icon_sms.png", //sms
		"/icon_missed.png", //missed call
		"", //time
		"", //charge
		"/icon_gtalk.png", //gtalk
		"/icon_voicemail.png" }; //voicemail
	
	/**
	 * Android package names for the sms, missed call and gtalk types. PACKAGE_CHARGE and
	 * PACKAGE_TIME are empty strings.
	 */
	public static final String PACKAGE_SMS = "com.android.mms";
	public static final String PACKAGE_MISSED = "com.android.phone";
	public static final String PACKAGE_GTALK = "com.google.android.talk";
	public static final String PACKAGE_CHARGE = "";
	public static final String PACKAGE_TIME = "";

	public static final int LONG_PRESS_DURATION = 1000; //ms
	
	public static final String WEBSITE = "http://www.vendor.example/noled";
	public static final String WEBSITE_FAQ = "http://www.vendor.example/noled/FAQ.php";
	public static final String WEBSITE_THEMES = "http://www.vendor.example/noled/themes.php";
	public static final String WEBSITE_WEATHER_PLAYSTORE = "https://play.google.com/store/apps/details?id=com.devasque.noled.weather";
	
	//other preferences
	public static final String PREF_IS_FIRST="firstTime";
	
	//interface-related preferences
	public static final String PREF_IS_BLINK="blink";
	public static final String PREF_DIM_VALUE = "dimScreenValue";
	/**
	 * TestNotifications parses this as whole seconds. A missing, zero or unparsable value gives 3
	 * seconds, and the result is multiplied by 1000 for RectView.
	 */
	public static final String PREF_SCREEN_REFRESH_RATE = "dot_time";
	public static final String PREF_BLINK_WHITE_BG="whiteBlinkBackground";
	public static final String PREF_BLINK_OFF_TIME="blinkOffTime";
	public static final String PREF_BLINK_ON_TIME="blinkOnTime";
	public static final String PREF_THEME="theme";
	public static final String PREF_IS_STATUSBAR_NOTIFICATION="useNotifIcon";	
	public static final String PREF_IS_VIBRATE="vibrate";
	public static final String PREF_VIBRATE_TYPE="vibrateType";
	public static final String PREF_VIBRATE_INTERVAL="vibrateInterval";
	public static final String PREF_IS_DELAYALL="delayAll";
	public static final String PREF_IS_DELAY_SMS="delaySMS";
	public static final String PREF_IS_PERMTIME="permTime";
	public static final String PREF_NOTIF_TIMEOUT_VALUE="time_timeout";
	public static final String PREF_LOCALE="locale";
	public static final String PREF_LOCALE_DEF="def";
	public static final String PREF_COUNTDOWN_DONATE="prefStartCount";
	public static final String PREF_DONATED="donateD";
	public static final String PREF_IS_REORIENT="reorient";
	public static final String PREF_IS_TOPRIGHT="topRight";
	public static final String PREF_IS_AUTOSTART="autoStart";
	public static final String PREF_IS_DISMISS_WITH_PROXIMITY="proximity";
	public static final String PREF_IS_PROXIMITY="proximityG";
	public static final String PREF_IS_HIDE_NAV_KEYS="hideNavKeys";
	public static final String PREF_IS_LAUNCH_APPS="launchApps";
	public static final String PREF_IS_VMAIL="vmailEnable";
	public static final String PREF_IS_DISABLE_VOLUME_KEYS="disableVolumeKeys";
	public static final String PREF_IS_DISABLE_TOUCH = "disableTouch";
	public static final String PREF_IS_DISABLE_KEYS_BACKLIGHT = "disableBacklight";


	//from notification preferences
	public static final String PREF_IS_SMS="smsEnable";
	public static final String PREF_IS_MISSED="missedEnable";
	public static final String PREF_IS_GTALK="gtalkEnable";	
	public static final String PREF_IS_DISPLAY_TIME="displaytimeEnable";
	public static final String PREF_IS_CHARGE="chargingEnable";
	public static final String PREF_IS_CHARGE_ONLY_100="charging100Enable";
	public static final String PREF_IS_CHARGE_DISABLE_100="charging100Disable";
	public static final String PREF_IS_START_ON_SILENT="startOnSilent";
	public static final String PREF_COLOR_SMS="smsColor";
	public static final String PREF_IS_WEATHER="weatherEnable";
	public static final String PREF_COLOR_GTALK="gtalkColor";
	public static final String PREF_COLOR_MISSED="missedColor";
	public static final String PREF_COLOR_VMAIL="vmailColor";
	public static final String PREF_COLOR_CHARGE="chargingColor";
	public static final String PREF_COLOR_TIME="displayedTimeColor";
	public static final String PREF_COLOR_OTHER = "otherColor";
		
	public static final String PREF_IS_ICON_SMS="smsIcon";
	public static final String PREF_IS_ICON_MISSED="missedIcon";
	public static final String PREF_IS_ICON_GTALK="gtalkIcon";
	public static final String PREF_IS_ICON_VMAIL="vmailIcon";	
	public static final String PREF_IS_ICON_OTHER= "otherIcon";
	public static final String PREF_IS_ICON_CONTACTS = "contactsIcon";
	
	public static final String PREF_SLEEP_TIME = "sleepTime";
	public static final String PREF_IS_SLEEP = "sleepEnable";
	public static final String PREF_WAKE_TIME = "startTime";
	public static final String PREF_IS_KEEPSCREENOFF="keepScreenOff";
	public static final String PREF_IS_LOG_MONITOREDAPPS = "logMA";
	
	//from special notification preferences
	public static final String PREF_IS_EMAIL = "email|";
	public static final String PREF_IS_K9 = "emailk9|";
	public static final String PREF_COLOR_EMAIL = "emailColor|";
	public static final String PREF_COLOR_K9 = "emailColork9|";
	public static final String PREF_IS_ICON_EMAIL = "emailIcon|";
	public static final String PREF_IS_ICON_K9 = "emailIconk9|";		
		
	public static final String PREF_MONITORED_APPS = "monitoredApps";
	/**
	 * This text also ends in a bar, like the special notification keys above, while the
	 * PREF_LAUNCH_PACKAGE_ keys below do not.
	 */
	public static final String PREF_LAUNCH_PACKAGE_MONITORED = "launchedMonitored|";
		
	public static final String PREF_LAUNCH_PACKAGE_SMS="launchSMS";
	public static final String PREF_LAUNCH_PACKAGE_MISSED="launchMissed";
	public static final String PREF_LAUNCH_PACKAGE_GTALK="launchGtalk";
	public static final String PREF_LAUNCH_PACKAGE_VOICEMAIL="launchVoice";
	public static final String PREF_LAUNCH_PACKAGE_TIME="launchTime";
	public static final String PREF_LAUNCH_PACKAGE_CHARGE="launchCharge";
	public static final String PREF_IS_UNLOCK_WITH_DOUBLETAP="unlockWithDTap";
	
	//audio notifications
	public static final String PREF_IS_AUDIO_REMINDER="audioReminder";
	public static final String PREF_AUDIO_REMINDER_RINGTONE="reminderRingtone";
	public static final String PREF_AUDIO_REMINDER_INTERVAL="audioRInterval";
	
	//flags
	public static final String PREF_WIDGET_STATE="com.raltanor.notify.widget_state";

	//reminders
	public static final String PREF_LOWMEM_REMINDER ="lowMemoryReminder";
	public static final String PREF_GOSMS_REMINDER = "goSMSReminder";
	public static final String PREF_TALKBACK_REMINDER = "talkBackReminder";

	/**
	 * Extra names used in Bundles. BUNDLE_IS_RESTORED, BUNDLE_RESTORE_PACKAGE and
	 * BUNDLE_RESTORE_COUNT are unprefixed, so any sender and reader must use exactly these texts.
	 */
	public static final String BUNDLE_IS_RESTORED = "isRestored";	
	
	//restore info type
	public static final String BUNDLE_RESTORE_TYPE = "com.raltanor.notify.restore_type";
	public static final String BUNDLE_RESTORE_PACKAGE = "package";	
	public static final String BUNDLE_RESTORE_COUNT = "restore_count";
	public static final String BUNDLE_NUMBER_OF_ENTRIES = "com.raltanor.notify.number_of_entries";
	
	public static final String PREF_IS_ONOFF_TOAST = "onOffToast";
	/**
	 * The action text shares its package prefix with the app id in WEBSITE_WEATHER_PLAYSTORE.
	 */
	public static final String LAUNCH_WEATHER_ACTIVITY_ACTION = "com.devasque.noled.weather.LAUNCH";

	public static final String GET_MORE_THEMES_INTENT = "com.raltanor.notify.get_more";

	public static final int HIDE_NAV_KEYS_DELAY = 4000;

	public static final String PREF_IS_UNLOCK_WITH_MENU = "unlockWitMenu";
	public static final String PREF_IS_UNLOCK_WITH_BACK = "unlockWithBack";
	public static final String PREF_IS_UNLOCK_WITH_HOME = "unlockWithHome";
	public static final String PREF_IS_UNLOCK_WITH_VOLUME = "unlockWithVolume";
	public static final String PREF_IS_UNLOCK_WITH_DPAD = "unlockWithDPad";
	public static final String PREF_IS_UNLOCK_WITH_POWER = "unlockWithPower";



	public static final int DOT_WIDTH = 10;
	public static final int DOT_HEIGHT = 10;

}
