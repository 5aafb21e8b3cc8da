/*
 * Builds the app's settings hierarchy in code. Each static add method takes the passed activity,
 * which serves as the Context and as the source of strings and the PreferenceManager, plus a
 * target screen or category. It creates check-box, list, text and seek-bar preferences bound to
 * fixed SharedPreferences keys with defaults, and appends them in a fixed order. The theme section
 * shares static state: addThemes stores themeScreen and then calls refreshThemesList, which
 * rebuilds that screen from scratch and records the stored "theme" value in priorTheme. Some
 * preferences are also written into fields of the passed object. Click listeners open a web page,
 * the theme file explorer, a test activity, or backup and restore.
 */
package com.raltanor.notify.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.Toast;

import com.raltanor.notify.R;
import com.raltanor.notify.constants.Consts;
import com.raltanor.notify.customview.FileExplorer;
import com.raltanor.notify.customview.SeekBarPreference;
import com.raltanor.notify.utils.BackupAndRestore;

import java.io.File;

/** Class to handle the Preference Layout **/

public class PreferenceLayout {

	/**
	 * Holds the "theme" value read during the latest refreshThemesList call, defaulting to "0"
	 * when none is stored; it is overwritten on every refresh.
	 */
	public static String priorTheme = "";
	/**
	 * Replaced with a new ListPreference on every refreshThemesList call, so a reference kept from
	 * an earlier call points at a list no longer on themeScreen.
	 */
	public static ListPreference themesList;
	/**
	 * Set only by addThemes; refreshThemesList dereferences it, so it must be non-null before any
	 * refresh.
	 */
	public static PreferenceScreen themeScreen;

	/**
	 * Adds four check boxes under the keys smsEnable, missedEnable, gtalkEnable and vmailEnable,
	 * all defaulting to true. The default is used only while no value is stored under the key.
	 */
	public static void addToggle(final Preference context,
			final PreferenceScreen togglePrefScr) {
		CheckBoxPreference smsPref = new CheckBoxPreference(context);
		smsPref.setDefaultValue(true);
		smsPref.setKey("smsEnable");
		smsPref.setTitle(context.getString(R.string.sms_toggle_title));
		togglePrefScr.addPreference(smsPref);

		CheckBoxPreference missedPref = new CheckBoxPreference(context);
		missedPref.setDefaultValue(true);
		missedPref.setKey("missedEnable");
		missedPref.setTitle(context.getString(R.string.missed_toggle_title));
		togglePrefScr.addPreference(missedPref);

		CheckBoxPreference gtalkPref = new CheckBoxPreference(context);
		gtalkPref.setDefaultValue(true);
		gtalkPref.setKey("gtalkEnable");
		gtalkPref.setTitle(context.getString(R.string.gtalk_toggle_title));
		togglePrefScr.addPreference(gtalkPref);

		CheckBoxPreference vmailPref = new CheckBoxPreference(context);
		vmailPref.setDefaultValue(true);
		vmailPref.setKey("vmailEnable");
		vmailPref.setTitle(context.getString(R.string.voicemail_toggle_title));
		togglePrefScr.addPreference(vmailPref);
	}

	/**
	 * Creates the nested theme screen and assigns it to themeScreen before calling
	 * refreshThemesList, because the refresh clears and refills that screen. The screen is added
	 * to the category last, already populated.
	 */
	public static void addThemes(final Preference preference,
			final PreferenceCategory screen) {
		themeScreen = preference.getPreferenceManager().createPreferenceScreen(
				preference);
		themeScreen.setTitle(preference.getString(R.string.themes_icon_title));
		refreshThemesList(preference);
		screen.addPreference(themeScreen);

	}

	/**
	 * Adds six check boxes, all defaulting to false, for the keys smsIcon, missedIcon, gtalkIcon,
	 * vmailIcon, otherIcon and contactsIcon. Only the last two get a summary.
	 */
	public static void addIcons(final Preference preference,
			final PreferenceScreen iconsPrefScr) {

		// For icons
		CheckBoxPreference smsIconPref = new CheckBoxPreference(preference);
		smsIconPref.setDefaultValue(false);
		smsIconPref.setKey("smsIcon");
		smsIconPref.setTitle(preference.getString(R.string.sms_icon_title));
		iconsPrefScr.addPreference(smsIconPref);

		CheckBoxPreference missedIconPref = new CheckBoxPreference(preference);
		missedIconPref.setDefaultValue(false);
		missedIconPref.setKey("missedIcon");
		missedIconPref
				.setTitle(preference.getString(R.string.missed_icon_title));
		iconsPrefScr.addPreference(missedIconPref);

		CheckBoxPreference gtalkIconPref = new CheckBoxPreference(preference);
		gtalkIconPref.setDefaultValue(false);
		gtalkIconPref.setKey("gtalkIcon");
		gtalkIconPref.setTitle(preference.getString(R.string.gtalk_icon_title));
		iconsPrefScr.addPreference(gtalkIconPref);

		CheckBoxPreference vmailIconPref = new CheckBoxPreference(preference);
		vmailIconPref.setDefaultValue(false);
		vmailIconPref.setKey("vmailIcon");
		vmailIconPref.setTitle(preference
				.getString(R.string.voicemail_icon_title));
		iconsPrefScr.addPreference(vmailIconPref);

		CheckBoxPreference otherIconPref = new CheckBoxPreference(preference);
		otherIconPref.setDefaultValue(false);
		otherIconPref.setKey("otherIcon");
		otherIconPref.setTitle(preference.getString(R.string.others_icon_title));
		otherIconPref.setSummary(preference
				.getString(R.string.others_icon_summary));
		iconsPrefScr.addPreference(otherIconPref);

		CheckBoxPreference displayContactPhoto = new CheckBoxPreference(
				preference);
		displayContactPhoto.setDefaultValue(false);
		displayContactPhoto.setKey("contactsIcon");
		displayContactPhoto.setTitle(preference
				.getString(R.string.contacts_icon_title));
		displayContactPhoto.setSummary(preference
				.getString(R.string.contacts_icon_summary));
		iconsPrefScr.addPreference(displayContactPhoto);
	}

	/**
	 * Can be called again after addThemes to pick up newly installed theme folders, because it
	 * clears themeScreen and re-adds every child each time. The list's ids come from one getThemes
	 * call and its labels from a second, so the two arrays have matching lengths only if the theme
	 * folder does not change between the calls.
	 */
	public static void refreshThemesList(final Preference preference) {
		themesList = new ListPreference(preference);
		String[] entryValues = getThemes(preference);
		// ListPreference pairs entries with entry values by index, so label i is shown for id i
		// and that id is what gets stored under "theme".
		themesList.setEntryValues(entryValues);

		String[] prepack = preference.getResources().getStringArray(
				R.array.themes);
		// With 3 prepackaged themes and theme folders "a" and "b", the ids are
		// ["0","1","2","a","b","com.raltanor.notify.get_more"] and the labels become [three prepackaged
		// names, "a", "b", get-more text], so installed themes are labelled by their folder name.
		String[] allThemes = getThemes(preference); // separate array, so the
													// entry values stay as they are
		for (int i = 0; i < prepack.length; i++) {
			allThemes[i] = prepack[i];
		}
		// The last label pairs with the "com.raltanor.notify.get_more" id, so choosing it stores that
		// id under "theme".
		allThemes[allThemes.length - 1] = preference
				.getString(R.string.themes_get_more);

		// Read before the new list is attached, so it reflects the value saved when the screen was
		// built or refreshed.
		priorTheme = PreferenceManager.getDefaultSharedPreferences(preference)
				.getString("theme", "0");

		themesList.setEntries(allThemes);
		themesList.setDialogTitle(preference
				.getString(R.string.themes_dialog_title));
		themesList.setKey("theme");
		themesList.setTitle(preference.getString(R.string.select_theme_title));
		// The default "0" is the id of the first prepackaged theme and applies only while "theme"
		// has no stored value.
		themesList.setDefaultValue("0");

		// Without removeAll a refresh would append a second theme list and second copies of the
		// three action screens.
		themeScreen.removeAll();
		themeScreen.addPreference(themesList);

		// A plain screen with no children, used only as a clickable row; its listener does the
		// work.
		PreferenceScreen getMoreScreen = preference.getPreferenceManager()
				.createPreferenceScreen(preference);
		getMoreScreen.setTitle(R.string.themes_get_more);
		getMoreScreen
				.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(android.preference.Preference pref) {
						// Builds a VIEW intent for a fixed web address, so any installed handler
						// for that URI can open it.
						Intent viewIntent = new Intent()
								.setAction("android.intent.action.VIEW")
								.setData(
										Uri.parse("http://www.led-themes.example/themes.php"));
						// With no activity able to handle the intent, startActivity throws
						// ActivityNotFoundException; the catch turns that into a long toast
						// instead of a crash.
						try {
							preference.startActivity(viewIntent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(preference,
									R.string.no_browser_installed,
									Toast.LENGTH_LONG).show();
						}
						// Returning false reports the click as not consumed, so the framework's
						// default click handling still runs.
						return false;
					}
				});
		themeScreen.addPreference(getMoreScreen);

		PreferenceScreen installScreen = preference.getPreferenceManager()
				.createPreferenceScreen(preference);
		installScreen.setTitle(preference.getString(R.string.install_themes));
		installScreen
				.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(android.preference.Preference arg0) {
						// A read-only mounted card is accepted too, since theme installation only
						// needs to browse the files. Any other state, such as removed or shared,
						// falls through to the alert.
						String state = Environment.getExternalStorageState();

						if (Environment.MEDIA_MOUNTED.equals(state)
								|| Environment.MEDIA_MOUNTED_READ_ONLY
										.equals(state)) {
							// Sd card is present
							FileExplorer fe = new FileExplorer(preference);
							// Creation and display of the explorer happen on every click, so each
							// click opens a new instance.
							fe.show();
						} else {
							// Sd card is not present
							new AlertDialog.Builder(preference)
									.setMessage(R.string.sdcard_not_present)
									.setPositiveButton(R.string.ok, null)
									.show();
						}
						return false;
					}
				});
		themeScreen.addPreference(installScreen);

		PreferenceScreen testIconsPref = preference.getPreferenceManager()
				.createPreferenceScreen(preference);

		// Attaching an intent to the preference makes the framework start TestNotifications when
		// the row is clicked, with no click listener needed.
		Intent testIntent = new Intent(preference, TestNotifications.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing TestNotifications in the task and finishes
		// the activities above it, rather than stacking another copy.
		testIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		testIconsPref.setIntent(testIntent);

		testIconsPref.setTitle(R.string.test);
		themeScreen.addPreference(testIconsPref);
	}

	/**
	 * Lists the theme ids: the indices of the prepackaged themes, the
	 * installed theme folders and a trailing "get more" entry.
	 * 
	 * @param pref
	 *            the context used to read the prepackaged themes.
	 * @return the theme ids.
	 */
	private static String[] getThemes(Context pref) {
		// Prepackaged theme ids are plain indices taken from the length of R.array.themes, so a
		// theme's id depends on its position in that array.
		File themesDir = new File(Consts.THEME_FOLDER);
		int lenghtOfPrepack = pref.getResources()
				.getTextArray(R.array.themes).length;
		// Without the folder, only the prepackaged ids and the get-more id are returned. For
		// example, 3 prepackaged themes give ["0","1","2","com.raltanor.notify.get_more"].
		if (themesDir.exists()) {
			String[] files;
			// Add them a "com.raltanor.notify.get_more" option
			// Also add lenghPrepack to move any themes by that amount
			files = new String[themesDir.list().length + lenghtOfPrepack + 1];

			// Ids for the prepackaged themes are their indices as strings, "0" up to length minus
			// one.
			for (int x = 0; x < lenghtOfPrepack; x++) {
				files[x] = x + "";
			}

			// Slot x maps to directory entry x minus the prepackaged count, and the loop stops one
			// short of the end to leave the last slot free. list() is called again on each pass,
			// so the order it returns must stay the same during the loop.
			for (int x = lenghtOfPrepack; x < files.length - 1; x++) {
				// The full path is built by string concatenation of THEME_FOLDER and the entry
				// name before checking isDirectory.
				if (new File(Consts.THEME_FOLDER
						+ themesDir.list()[x - lenghtOfPrepack]).isDirectory()) {
					files[x] = themesDir.list()[x - lenghtOfPrepack];
				} else {
					// Plain files keep their slot but get the id "Error". For example, with 3
					// prepackaged themes, a folder "a" and a file "x.txt", the result is
					// ["0","1","2","a","Error", get-more id].
					files[x] = "Error";
				}
			}
			// The get-more id always fills the last slot, and refreshThemesList overwrites the
			// matching label there.
			files[files.length - 1] = "com.raltanor.notify.get_more";

			return files;
		} else {

			String[] files;
			// Without the folder, the array only has room for the prepackaged ids plus the
			// get-more id.
			files = new String[lenghtOfPrepack + 1];

			for (int x = 0; x < lenghtOfPrepack; x++) {
				files[x] = x + "";
			}

			files[files.length - 1] = "com.raltanor.notify.get_more";
			return files;
		}
	}

	/**
	 * Adds a numeric text field under "dot_time" with default "8" and a sleep-mode check box under
	 * "sleepEnable" with default false.
	 */
	public static void addTimeAttributes(final Preference preference,
			final PreferenceScreen timePrefScr) {

		// Dot time
		EditTextPreference dotTimePref = new EditTextPreference(preference);
		// The number input type only picks the keyboard. EditTextPreference still saves the value
		// as a String, so readers must parse it.
		dotTimePref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		dotTimePref.setKey("dot_time");
		dotTimePref.setTitle(preference.getString(R.string.dot_title));
		dotTimePref.setSummary(preference.getString(R.string.dot_summary));
		dotTimePref.setDefaultValue("8");
		dotTimePref.setDialogTitle(preference
				.getString(R.string.dot_dialog_title));
		dotTimePref.setDialogMessage(preference
				.getString(R.string.dot_dialog_message));
		timePrefScr.addPreference(dotTimePref);

		// Sleep mode
		CheckBoxPreference sleepPref = new CheckBoxPreference(preference);
		sleepPref.setDefaultValue(false);
		sleepPref.setKey("sleepEnable");
		sleepPref.setTitle(preference.getString(R.string.enable_sleep_title));
		timePrefScr.addPreference(sleepPref);
	}

	/**
	 * Adds the blink on-time list, a numeric off-time field and a white-background check box to
	 * the blink screen.
	 */
	public static void addBlink(final Preference preference,
			final PreferenceScreen blinkPrefScr) {
		// On-time of blink
		ListPreference onTimeBlinkPref = new ListPreference(preference);
		onTimeBlinkPref
				.setEntries(preference.getResources().getTextArray(
						R.array.blink_dialog_values));
		// R.array.blink_dialog_values must have exactly these eight items in the same order,
		// because labels and values are paired by index.
		onTimeBlinkPref
				.setEntryValues(new String[] { "50", "100", "250", "500",
						"1000", "2000", "5000", "10000" });
		onTimeBlinkPref.setDialogTitle(preference
				.getString(R.string.onblink_dialog_title));
		onTimeBlinkPref.setKey("blinkOnTime");
		onTimeBlinkPref.setTitle(preference
				.getString(R.string.onblink_title));
		// "100" must match one of the entry values above, or the list shows nothing selected by
		// default.
		onTimeBlinkPref.setDefaultValue("100");
		blinkPrefScr.addPreference(onTimeBlinkPref);

		// Off-time of blink
		EditTextPreference offTimeBlinkPref = new EditTextPreference(preference);
		// Like dot_time, blinkOffTime is saved as a String with default "8".
		offTimeBlinkPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		offTimeBlinkPref.setKey("blinkOffTime");
		offTimeBlinkPref.setTitle(preference
				.getString(R.string.offblink_title));
		offTimeBlinkPref.setSummary(preference
				.getString(R.string.offblink_summary));
		offTimeBlinkPref.setDefaultValue("8");
		offTimeBlinkPref.setDialogTitle(preference
				.getString(R.string.offblink_dialog_title));
		offTimeBlinkPref.setDialogMessage(preference
				.getString(R.string.offblink_dialog_message));
		blinkPrefScr.addPreference(offTimeBlinkPref);

		// White background when on blink on setting
		CheckBoxPreference whiteBackground = new CheckBoxPreference(preference);
		whiteBackground.setKey("whiteBlinkBackground");
		whiteBackground.setDefaultValue(false);
		whiteBackground.setTitle(R.string.white_background_title);
		whiteBackground.setSummary(R.string.white_background_summary);
		blinkPrefScr.addPreference(whiteBackground);
	}

	/**
	 * Adds the general options to miscPrefCat and nests the dismiss-button check boxes inside a
	 * separate dismissButtons screen. The hide-navigation option is added only on API 14 and
	 * later, so the number of items depends on the platform version.
	 */
	public static void addMisc(final Preference preference,
			PreferenceScreen miscPrefCat) {
		// Use icon at all?
		CheckBoxPreference useIcon = new CheckBoxPreference(preference);
		useIcon.setKey("useNotifIcon");
		useIcon.setDefaultValue(false);
		useIcon.setTitle(preference.getString(R.string.useIcon_title));
		useIcon.setSummary(preference.getString(R.string.useIcon_summary));
		miscPrefCat.addPreference(useIcon);

		// Reorient Overlay at top right?
		CheckBoxPreference topRight = new CheckBoxPreference(preference);
		topRight.setKey("topRight");
		topRight.setDefaultValue(false);
		topRight.setTitle(preference.getString(R.string.topRight_title));
		topRight.setSummary(preference.getString(R.string.topRight_summary));
		miscPrefCat.addPreference(topRight);

		// Reorient Overlay
		CheckBoxPreference reorient = new CheckBoxPreference(preference);
		reorient.setKey("reorient");
		reorient.setDefaultValue(false);
		reorient.setTitle(R.string.reorient_title);
		reorient.setSummary(R.string.reorient_summary);
		miscPrefCat.addPreference(reorient);

		// Disable backlight
		CheckBoxPreference disableBacklight = new CheckBoxPreference(preference);
		disableBacklight.setKey("disableBacklight");
		disableBacklight.setDefaultValue(true);
		disableBacklight
				.setTitle(preference.getString(R.string.disableBacklight_title));
		disableBacklight
				.setSummary(preference.getString(R.string.disableBacklight_summary));
		miscPrefCat.addPreference(disableBacklight);

		// Disable volume keys in dialog
		CheckBoxPreference disableVolumeKeys = new CheckBoxPreference(
				preference);
		disableVolumeKeys.setKey("disableVolumeKeys");
		disableVolumeKeys.setDefaultValue(false);
		disableVolumeKeys.setTitle(preference
				.getString(R.string.disableVolume_title));
		disableVolumeKeys.setSummary(preference
				.getString(R.string.disableVolume_summary));
		miscPrefCat.addPreference(disableVolumeKeys);

		// Auto start LED Overlay
		CheckBoxPreference autoStart = new CheckBoxPreference(preference);
		autoStart.setKey("autoStart");
		autoStart.setDefaultValue(true);
		autoStart.setTitle(preference.getString(R.string.autoStart_title));
		autoStart.setSummary(preference.getString(R.string.autoStart_summary));
		miscPrefCat.addPreference(autoStart);

		// Start on silent mode
		CheckBoxPreference silentStart = new CheckBoxPreference(preference);
		silentStart.setKey("startOnSilent");
		silentStart.setDefaultValue(false);
		silentStart.setTitle(preference
				.getString(R.string.startOnSilent_title));
		silentStart
				.setSummary(preference.getString(R.string.startOnSilent_summary));
		miscPrefCat.addPreference(silentStart);

		// Dismiss Buttons
		PreferenceScreen dismissButtons = preference.getPreferenceManager()
				.createPreferenceScreen(preference);
		// The child check boxes are added to dismissButtons only after it is attached to
		// miscPrefCat. PreferenceScreen, as a PreferenceGroup, needs a PreferenceManager before
		// its children can be attached.
		dismissButtons.setTitle(R.string.dismissButtons_title);
		dismissButtons.setSummary(R.string.dismissButtons_summary);
		miscPrefCat.addPreference(dismissButtons);

		// Use power to cancel
		CheckBoxPreference unlockWithPower = new CheckBoxPreference(preference);
		unlockWithPower.setKey("unlockWithPower");
		unlockWithPower.setDefaultValue(false);
		unlockWithPower.setTitle(preference
				.getString(R.string.usePower_title));
		unlockWithPower.setSummary(preference
				.getString(R.string.usePower_summary));
		dismissButtons.addPreference(unlockWithPower);

		// Use back to cancel
		CheckBoxPreference unlockWithBack = new CheckBoxPreference(preference);
		unlockWithBack.setKey("unlockWithBack");
		unlockWithBack.setDefaultValue(true);
		unlockWithBack.setTitle(preference.getString(R.string.useBack_title));
		unlockWithBack
				.setSummary(preference.getString(R.string.useBack_summary));
		dismissButtons.addPreference(unlockWithBack);

		// Use home to cancel
		preference.unlockWithHome = new CheckBoxPreference(preference);
		// This check box is kept in the unlockWithHome field of the passed object as well as added
		// to the screen, so the object can reach it after this method returns.
		preference.unlockWithHome.setKey("unlockWithHome");
		preference.unlockWithHome.setDefaultValue(true);
		preference.unlockWithHome.setTitle(preference
				.getString(R.string.useHome_title));
		preference.unlockWithHome.setSummary(preference
				.getString(R.string.useHome_summary));
		dismissButtons.addPreference(preference.unlockWithHome);

		// Use d-pad to cancel
		CheckBoxPreference unlockWithDPad = new CheckBoxPreference(preference);
		unlockWithDPad.setKey("unlockWithDPad");
		unlockWithDPad.setDefaultValue(false);
		unlockWithDPad.setTitle(preference
				.getString(R.string.useDPad_title));
		unlockWithDPad
				.setSummary(preference.getString(R.string.useDPad_summary));
		dismissButtons.addPreference(unlockWithDPad);

		// Use volume keys to cancel
		CheckBoxPreference unlockWithVolume = new CheckBoxPreference(
				preference);
		unlockWithVolume.setKey("unlockWithVolume");
		unlockWithVolume.setDefaultValue(false);
		unlockWithVolume.setTitle(preference
				.getString(R.string.useVolume_title));
		unlockWithVolume.setSummary(preference
				.getString(R.string.useVolume_summary));
		dismissButtons.addPreference(unlockWithVolume);

		// Use menu key to cancel
		CheckBoxPreference unlockWithMenu = new CheckBoxPreference(preference);
		// The key is spelled "unlockWitMenu"; any code reading this setting must use that exact
		// spelling.
		unlockWithMenu.setKey("unlockWitMenu");
		unlockWithMenu.setDefaultValue(false);
		unlockWithMenu.setTitle(preference
				.getString(R.string.useMenu_title));
		unlockWithMenu.setSummary(preference
				.getString(R.string.useMenu_summary));
		dismissButtons.addPreference(unlockWithMenu);

		// Use double tap to cancel
		CheckBoxPreference unlockWithDoubleTap = new CheckBoxPreference(
				preference);
		unlockWithDoubleTap.setKey("unlockWithDTap");
		unlockWithDoubleTap.setDefaultValue(false);
		unlockWithDoubleTap.setTitle(preference
				.getString(R.string.useDoubleTap_title));
		unlockWithDoubleTap.setSummary(preference
				.getString(R.string.useDoubleTap_summary));
		dismissButtons.addPreference(unlockWithDoubleTap);

		// ICE_CREAM_SANDWICH is API 14; on earlier versions no row is shown, and "hideNavKeys"
		// keeps any value already stored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Hide navigation keys
			CheckBoxPreference hideNavigationKeys = new CheckBoxPreference(
					preference);
			hideNavigationKeys.setKey("hideNavKeys");
			hideNavigationKeys.setDefaultValue(true);
			hideNavigationKeys.setTitle(R.string.hideNavKeys_title);
			hideNavigationKeys.setSummary(R.string.hideNavKeys_summary);
			miscPrefCat.addPreference(hideNavigationKeys);
		}

		// Delay SMS Notifications
		preference.delaySMS = new CheckBoxPreference(preference);
		// Like unlockWithHome, delaySMS is stored in a field of the passed object.
		preference.delaySMS.setKey("delaySMS");
		preference.delaySMS.setDefaultValue(false);
		preference.delaySMS.setTitle(preference
				.getString(R.string.delaySMS_title));
		preference.delaySMS.setSummary(preference
				.getString(R.string.delaySMS_summary));
		miscPrefCat.addPreference(preference.delaySMS);

		// Delay All Notifications
		EditTextPreference delayAllPref = new EditTextPreference(preference);
		delayAllPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		delayAllPref.setKey("delayAll");
		delayAllPref.setTitle(preference
				.getString(R.string.delayAll_title));
		delayAllPref.setSummary(preference
				.getString(R.string.delayAll_summary));
		// The text default is "0" and, like the other text fields, it is saved as a String.
		delayAllPref.setDefaultValue("0");
		delayAllPref.setDialogTitle(preference
				.getString(R.string.delayAll_dialog_title));
		delayAllPref.setDialogMessage(preference
				.getString(R.string.delayAll_dialog_message));
		miscPrefCat.addPreference(delayAllPref);

		CheckBoxPreference permTime = new CheckBoxPreference(preference);
		permTime.setKey("permTime");
		permTime.setDefaultValue(false);
		permTime.setTitle(preference.getString(R.string.permTime_title));
		permTime.setSummary(preference.getString(R.string.permTime_summary));
		miscPrefCat.addPreference(permTime);
	}

	/**
	 * Adds the screen-off, timeout, touch, brightness and proximity options, with disableTouch
	 * also stored on the passed object.
	 */
	public static void addBatterySaving(final Preference pref,
			PreferenceScreen batteryPrefScr) {
		// Keep the screen off?
		CheckBoxPreference keepScreenOff = new CheckBoxPreference(pref);
		keepScreenOff.setKey("keepScreenOff");
		keepScreenOff.setDefaultValue(false);
		keepScreenOff.setTitle(R.string.keep_screen_off_title);
		keepScreenOff.setSummary(R.string.keep_screen_off_summary);
		batteryPrefScr.addPreference(keepScreenOff);

		// Timeout
		ListPreference timeoutPref = new ListPreference(pref);
		// The labels and stored values come from two separate arrays that must have the same
		// length and order. The default "0" must appear among R.array.timeout_dialog_values_real.
		timeoutPref.setEntries(pref.getResources().getTextArray(
				R.array.timeout_dialog_values));
		timeoutPref.setEntryValues(pref.getResources().getTextArray(
				R.array.timeout_dialog_values_real));
		timeoutPref.setDialogTitle(R.string.timeout_dialog_title);
		timeoutPref.setKey("time_timeout");
		timeoutPref.setTitle(R.string.timeout_title);
		timeoutPref.setDefaultValue("0");
		timeoutPref.setSummary(R.string.timeout_summary);
		batteryPrefScr.addPreference(timeoutPref);

		// Disable Touchscreen
		pref.disableTouch = new CheckBoxPreference(pref);
		pref.disableTouch.setKey("disableTouch");
		pref.disableTouch.setDefaultValue(true);
		pref.disableTouch.setTitle(R.string.disableTouchScreen_title);
		pref.disableTouch.setSummary(R.string.disableTouchScreen_summary);
		batteryPrefScr.addPreference(pref.disableTouch);

		// Unlike the text fields, this default is an Integer, 100, not a String.
		SeekBarPreference dimScreenValue = new SeekBarPreference(pref,
				null, 1, 100, 100);
		dimScreenValue.setKey("dimScreenValue");
		dimScreenValue.setDefaultValue(100);
		dimScreenValue.setTitle(R.string.brightness_level_title);
		dimScreenValue.setSummary(R.string.brightness_level_summary);
		batteryPrefScr.addPreference(dimScreenValue);

		// Dismiss with Proximity
		CheckBoxPreference dismissWProximity = new CheckBoxPreference(pref);
		dismissWProximity.setKey("proximity");
		dismissWProximity.setDefaultValue(false);
		dismissWProximity.setTitle(R.string.disProx_title);
		dismissWProximity.setSummary(R.string.disProx_summary);
		batteryPrefScr.addPreference(dismissWProximity);
	}

	/**
	 * Adds a language list whose stored value comes from R.array.languages_abbrev, default "def".
	 * The two arrays are paired by index.
	 */
	public static void addLanguage(final Preference pref,
			PreferenceCategory miscPrefCat) {
		ListPreference localePref = new ListPreference(pref);
		localePref.setEntries(pref.getResources().getTextArray(
				R.array.languages_list));
		localePref.setEntryValues(pref.getResources().getTextArray(
				R.array.languages_abbrev));
		localePref.setDialogTitle(pref
				.getString(R.string.language_dialog_title));
		localePref.setKey("locale");
		localePref.setTitle(pref.getString(R.string.language_title));
		localePref.setDefaultValue("def");
		miscPrefCat.addPreference(localePref);
	}

	/**
	 * Creates a nested screen holding two rows that run BackupAndRestore.backup or restore on
	 * click, with the activity passed as their Context.
	 */
	public static void addBackupRestore(final Preference pref,
			PreferenceCategory miscPrefCat) {
		PreferenceScreen backupRestore = pref.getPreferenceManager()
				.createPreferenceScreen(pref);
		backupRestore.setTitle(R.string.backup_restore_title);
		miscPrefCat.addPreference(backupRestore);

		// Backup
		PreferenceScreen backup = pref.getPreferenceManager()
				.createPreferenceScreen(pref);
		backup.setTitle(R.string.backup_title);
		// Each click runs the backup again, because the listener calls backup every time it fires.
		backup.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(android.preference.Preference preference) {
				BackupAndRestore.backup(pref);
				return false;
			}
		});
		backupRestore.addPreference(backup);

		// Restore
		PreferenceScreen restore = pref.getPreferenceManager()
				.createPreferenceScreen(pref);
		restore.setTitle(R.string.restore_title);
		restore.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(android.preference.Preference preference) {
				// Restoring changes stored values only through BackupAndRestore. Preferences
				// already built here are not re-read by this listener.
				BackupAndRestore.restore(pref);
				return false;
			}
		});
		backupRestore.addPreference(restore);

	}
}
