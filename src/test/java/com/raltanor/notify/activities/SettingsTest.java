/*
 * Opens the Preference activity from a launcher intent, changes settings through its list rows,
 * nested screens and dialogs, and checks what gets stored. It also checks how a ScreenActivity
 * opened with the screen off reads those settings. Helpers click rows by the identity of their
 * adapter item and run Host.run after each change so listeners act before the asserts. tearDown
 * resets Host, the static MainService.isPermTime and the theme folder, so themes written by one
 * test don't leak into the next.
 */
package com.raltanor.notify.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.raltanor.notify.Host;
import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.constants.Consts;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.customview.classes.Items;
import com.raltanor.notify.services.BlinkerService;
import com.raltanor.notify.services.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** The settings screen, themes, and the battery and misc settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = Host.prefs();
		prefs.edit().putBoolean("firstTime", false).commit();
	}

	@After
	public void tearDown() {
		Host.reset();
		// This static field lives outside the preferences, so it is cleared by hand.
		MainService.isPermTime = false;
		delete(new File(Consts.THEME_FOLDER));
	}

	@Test
	public void launcherShowsTheTreeAndAClickedCheckboxIsStored() {
		Preference settings = openSettings();
		ListView list = settings.getListView();
		// More than ten top-level rows means the full preference tree loaded, not an empty screen.
		assertTrue(list.getAdapter().getCount() > 10);
		click(list, settings.findPreference("launchApps"));
		assertTrue(prefs.getBoolean("launchApps", false));
	}

	@Test
	public void linkedSettingsFollowEachOther() {
		// Starts from values the links must overturn. Turning launchApps on forces home on and
		// disableTouch off, and home off forces launchApps back off. Blink turns proximityG off
		// and disables it, and permTime turns displaytimeEnable on.
		prefs.edit().putBoolean("unlockWithHome", false).putBoolean("disableTouch", true)
				.putBoolean("proximityG", true).commit();
		Preference settings = openSettings();
		check(settings, "launchApps", true);
		assertTrue(prefs.getBoolean("unlockWithHome", false));
		assertFalse(prefs.getBoolean("disableTouch", true));
		check(settings, "unlockWithHome", false);
		assertFalse(prefs.getBoolean("launchApps", true));
		check(settings, "blink", true);
		assertFalse(prefs.getBoolean("proximityG", true));
		assertFalse(settings.findPreference("proximityG").isEnabled());
		check(settings, "permTime", true);
		assertTrue(prefs.getBoolean("displaytimeEnable", false));
	}

	@Test
	public void dimLevelSetInItsDialogIsStoredAndDimsTheScreen() {
		Preference settings = openSettings();
		// dimScreenValue lives in a nested screen, which has to be opened through its parent's row
		// before its own list exists.
		PreferenceScreen battery = (PreferenceScreen) settings.findPreference("dimScreenValue").getParent();
		click(settings.getListView(), battery);
		click(listOf(battery), settings.findPreference("dimScreenValue"));
		AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) slider.findViewById(R.id.seek_bar)).setProgress(39);
		slider.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run();
		assertEquals(40, prefs.getInt("dimScreenValue", 100));

		ScreenActivity screen = openScreen();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A level of 40 becomes a window brightness of 0.4, applied one second after the screen
		// opens.
		assertEquals(0.4f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void theScreenReadsTheMiscSettingsUnderTheKeysTheTreeStores() {
		Preference settings = openSettings();
		check(settings, "unlockWithBack", false);
		check(settings, "unlockWitMenu", true);
		check(settings, "vibrate", true);
		check(settings, "blink", true);
		((EditTextPreference) settings.findPreference("vibrateInterval")).setText("5");
		((ListPreference) settings.findPreference("vibrateType")).setValue("300 100 1000");
		((ListPreference) settings.findPreference("blinkOnTime")).setValue("250");
		((EditTextPreference) settings.findPreference("blinkOffTime")).setText("2");
		((ListPreference) settings.findPreference("locale")).setValue("pt_BR");
		Host.run();
		// Choosing pt_BR switches the settings' own resources to that locale.
		assertEquals(new Locale("pt", "BR"), settings.getResources().getConfiguration().locale);
		// Served before the screen opens, so its bindings connect to these services.
		Host.serveBound(MediaService.class, BlinkerService.class);

		ScreenActivity screen = openScreen();
		assertNotNull(screen.mediaService);
		// blinkOnTime is used as 250 ms as given, while blinkOffTime "2" is read as seconds,
		// giving 2000 ms.
		assertEquals(250, (int) ReflectionHelpers.getField(screen.blinkerService, "blinkOnInterval"));
		assertEquals(2000, (int) ReflectionHelpers.getField(screen.blinkerService, "blinkOffInterval"));
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		// The vibrate interval is 5 s plus the pattern's sum: 5000 + 300 + 100 + 1000 = 6400 ms.
		assertEquals(5000 + 300 + 100 + 1000, shadowOf(alarms).peekNextScheduledAlarm().interval);
		// Back was unchecked, so it must not finish the screen; the menu key, checked, does.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(screen.isFinishing());
		screen.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anInstalledThemeFolderIsListedAndItsIconsAreDrawn() throws IOException {
		// Theme folders sit directly under THEME_FOLDER; the 7×5 icon's size is what the SMS item
		// is expected to take.
		File theme = new File(Consts.THEME_FOLDER + "tiny");
		theme.mkdirs();
		png(new File(theme, "icon_sms.png"), 7, 5);
		prefs.edit().putBoolean("smsIcon", true).commit();
		Preference settings = openSettings();
		assertTrue(Arrays.asList(PreferenceLayout.themesList.getEntryValues()).contains("tiny"));
		click(settings.getListView(), PreferenceLayout.themeScreen);
		click(listOf(PreferenceLayout.themeScreen), PreferenceLayout.themesList);
		ShadowAlertDialog choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The choice is clicked by its label's position among the dialog's items.
		choices.clickOnItem(Arrays.asList(choices.getItems()).indexOf("tiny"));
		Host.run();
		assertEquals("tiny", prefs.getString("theme", "0"));

		openScreen();
		Items sms = Host.items().get(RectView.SMS_S);
		assertEquals(7, sms.width);
		assertEquals(5, sms.height);
	}

	@Test
	public void installThemesUnpacksAPickedZipAndRefreshesTheList() throws IOException {
		// Storage must read as mounted for the zip on external storage to be listed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File zip = new File(Environment.getExternalStorageDirectory(), "neon.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("neon/icon_sms.png"));
		// These bytes are not read as an image; only the extracted file's presence is checked.
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		Preference settings = openSettings();
		click(settings.getListView(), PreferenceLayout.themeScreen);
		ListView themes = listOf(PreferenceLayout.themeScreen);
		// The third preference on the theme screen opens the file dialog in which the zip is
		// picked.
		click(themes, PreferenceLayout.themeScreen.getPreference(2));
		ShadowAlertDialog explorer = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		explorer.clickOnItem(indexOf(explorer.getAdapter(), "neon.zip"));
		assertTrue(new File(Consts.THEME_FOLDER + "neon/icon_sms.png").isFile());
		assertTrue(Arrays.asList(PreferenceLayout.themesList.getEntryValues()).contains("neon"));
	}

	private Preference openSettings() {
		// Started with the MAIN/LAUNCHER intent, as the launcher would start it.
		Preference settings = Host.launch(Preference.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		Host.settle();
		return settings;
	}

	/** The screen as MainService starts it for an SMS, with the screen off. */
	private ScreenActivity openScreen() {
		// The screen is off before launch, and the type extra makes it an SMS screen.
		Host.screen(false);
		return Host.launch(ScreenActivity.class, new Intent(Host.app(), ScreenActivity.class)
				.putExtra("com.raltanor.notify.type", RectView.SMS));
	}



	private static void check(Preference settings, String key, boolean on) {
		((CheckBoxPreference) settings.findPreference(key)).setChecked(on);
		Host.run();
	}

	private static ListView listOf(PreferenceScreen screen) {
		// A nested PreferenceScreen shows its rows in its own dialog, under the standard list id.
		return (ListView) screen.getDialog().findViewById(android.R.id.list);
	}

	private static void click(ListView list, Object item) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity with the Preference object, so an equal but different
			// object won't match.
			if (adapter.getItem(i) == item) {
				// Clicks with a freshly built row view, as a tap would, then runs queued work so
				// the opened dialog or stored value is ready.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				Host.run();
				return;
			}
		}
		fail(item + " is not listed");
	}

	private static int indexOf(android.widget.Adapter adapter, String name) {
		// Matches labels with equals; a missing label throws an AssertionError instead of
		// returning -1.
		for (int i = 0; i < adapter.getCount(); i++)
			if (name.equals(adapter.getItem(i)))
				return i;
		throw new AssertionError(name + " is not listed");
	}

	private static void delete(File file) {
		// Children are deleted first, because a directory must be empty to delete. listFiles
		// returns null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	private static void png(File file, int width, int height) throws IOException {
		// Writes a blank ARGB image of exactly the given size as PNG.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
	}
}
