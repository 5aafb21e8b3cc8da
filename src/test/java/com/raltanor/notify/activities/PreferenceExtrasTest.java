/*
 * Checks the extra items on the settings screen, namely backup and restore of the preferences
 * file, the tutorial and first-run restore offer, the donate flow with its start-count nag, and
 * the monitored-apps log dialog. Tests find items by title, click them as their list rows would,
 * and then inspect toasts, dialogs, files and stored preferences. setUp mounts external storage
 * and marks the first run done, and tests that need a first run remove firstTime again. Backup
 * tests point Environment's data directory at a temporary link, so tearDown restores the value
 * kept in realDataDir.
 */
package com.raltanor.notify.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.ListView;

import com.raltanor.notify.Host;
import com.raltanor.notify.R;
import com.raltanor.notify.customview.TutorialDialog;
import com.raltanor.notify.inappbilling.Consts.PurchaseState;
import com.raltanor.notify.inappbilling.ResponseHandler;
import com.raltanor.notify.utils.LogReadWrite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Backup/restore, the tutorial, donate and the monitored-apps log viewer. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceExtrasTest {
	/**
	 * Captured before any test replaces DIR_ANDROID_DATA, so tearDown can put it back.
	 */
	private File realDataDir;

	@Before
	public void setUp() {
		realDataDir = Environment.getDataDirectory();
		// Storage is mounted by default; restoreFailsWithoutBackupOrStorage removes it to reach
		// the failure.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.prefs().edit().putBoolean("firstTime", false).commit();
	}

	@After
	public void tearDown() {
		Host.reset();
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", realDataDir);
	}

	// Backup/restore

	@Test
	public void backupThenRestoreCopiesThePreferencesFile() throws IOException {
		File prefsFile = prefsFileAtAndroidPath();
		Host.prefs().edit().putString("vibrateInterval", "7").commit();
		Preference p = Host.openPreference();

		click(p, R.string.backup_title);
		assertEquals(p.getString(R.string.backup_success), ShadowToast.getTextOfLatestToast());
		String saved = read(backupFile());
		// The backup is the preferences XML, where the entry reads name="vibrateInterval">7<.
		assertTrue(saved.contains("name=\"vibrateInterval\">7<"));

		// Changed to 9 before restoring, so matching the saved text shows the file was really
		// replaced.
		Host.prefs().edit().putString("vibrateInterval", "9").commit();
		click(p, R.string.restore_title);
		assertEquals(p.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
		assertEquals(saved, read(prefsFile));
		assertEquals(p.getString(R.string.restart_noled_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void restoreFailsWithoutBackupOrStorage() throws IOException {
		File prefsFile = prefsFileAtAndroidPath();
		Preference p = Host.openPreference();
		// No backup file exists yet, so restore fails.
		click(p, R.string.restore_title);
		assertEquals(p.getString(R.string.restore_fail), ShadowToast.getTextOfLatestToast());

		writeBackup("<map />");
		String before = read(prefsFile);
		// A backup exists but storage is removed: restore must fail and leave the preferences file
		// as it was; the toast reset makes the check see only the new toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowToast.reset();
		click(p, R.string.restore_title);
		assertEquals(p.getString(R.string.restore_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(before, read(prefsFile));
	}

	@Test
	public void firstRunWithBackupOffersRestoreInsteadOfTutorial() throws IOException {
		File prefsFile = prefsFileAtAndroidPath();
		// Removing firstTime makes this a first run; because a backup exists, the restore offer
		// shows instead of the tutorial.
		Host.prefs().edit().remove("firstTime").commit();
		writeBackup("<map><string name=\"vibrateInterval\">5</string></map>");

		Preference p = Host.openPreference();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.backup_found_dialog), shadowOf(offer).getMessage());
		assertNull(p.tutorialDialog);
		clickButton(offer, DialogInterface.BUTTON_POSITIVE);
		assertEquals(read(backupFile()), read(prefsFile));
		assertNull(p.tutorialDialog);

		// Second first run: declining the offer opens the tutorial and writes firstTime false.
		Host.prefs().edit().remove("firstTime").commit();
		Preference again = Host.openPreference();
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(again.tutorialDialog.isShowing());
		assertFalse(Host.prefs().getBoolean("firstTime", true));
	}

	// Tutorial

	@Test
	public void firstRunShowsTutorialPagesWithTheirImages() {
		Host.prefs().edit().remove("firstTime").commit();
		Preference p = Host.openPreference();

		TutorialDialog tutorial = p.tutorialDialog;
		assertTrue(tutorial.isShowing());
		assertFalse(Host.prefs().getBoolean("firstTime", true));
		// Pages are compared by the asset names their images use.
		String first = pageImage(tutorial);
		tutorial.findViewById(R.id.nextButton).performClick();
		String second = pageImage(tutorial);
		assertFalse(first.equals(second));
	}

	@Test
	public void tutorialItemPagesToTheLastPageAndBack() {
		Preference p = Host.openPreference();
		click(p, R.string.tutorial);
		TutorialDialog tutorial = p.tutorialDialog;
		assertFalse(tutorial.findViewById(R.id.prevButton).isEnabled());

		List<String> images = new ArrayList<>();
		images.add(pageImage(tutorial));
		// Five next clicks from page 1 reach page 6; all six image sets differ, and next is
		// disabled on the last page.
		for (int page = 2; page <= 6; page++) {
			tutorial.findViewById(R.id.nextButton).performClick();
			images.add(pageImage(tutorial));
		}
		assertEquals(6, images.stream().distinct().count());
		assertFalse(tutorial.findViewById(R.id.nextButton).isEnabled());
		tutorial.findViewById(R.id.prevButton).performClick();
		assertTrue(tutorial.findViewById(R.id.nextButton).isEnabled());
		// Index 4 is page 5, one back from the last.
		assertEquals(images.get(4), pageImage(tutorial));

		// Closing on the last page asks nothing, unlike closing earlier.
		tutorial.findViewById(R.id.nextButton).performClick();
		tutorial.findViewById(R.id.closeButton).performClick();
		assertFalse(tutorial.isShowing());
	}

	@Test
	public void closingBeforeTheLastPageAsksFirst() {
		Preference p = Host.openPreference();
		click(p, R.string.tutorial);
		TutorialDialog tutorial = p.tutorialDialog;

		tutorial.findViewById(R.id.closeButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.exit_tutorial_confirmation), shadowOf(ask).getMessage());
		clickButton(ask, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(tutorial.isShowing());
		tutorial.findViewById(R.id.closeButton).performClick();
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(tutorial.isShowing());
	}

	// Donate

	@Test
	public void donateItemShowsNotSupportedAndOnlyAPurchaseStoresDonated() {
		Preference p = Host.openPreference();
		click(p, R.string.donate_title);

		assertTrue(Host.lastActivity() instanceof DonateActivity);
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(result.isShowing());
		assertEquals(p.getString(R.string.billing_not_supported_title), shadowOf(result).getTitle());
		assertFalse(Host.prefs().contains("donateD"));

		// The purchase answer goes straight to ResponseHandler; only a PURCHASED state stores
		// donateD.
		ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, "donate_005", 1, 0L, "");
		Host.run();
		assertTrue(Host.prefs().getBoolean("donateD", false));
	}

	@Test
	public void buyButtonFailsAndStoresNothing() {
		DonateActivity donate = Host.launch(DonateActivity.class, null);
		AlertDialog notSupported = ShadowAlertDialog.getLatestAlertDialog();
		clickButton(notSupported, DialogInterface.BUTTON_POSITIVE);

		donate.findViewById(R.id.donate_button).performClick();
		Host.run();
		assertTrue(notSupported.isShowing());

		// Billing is now reported as supported, yet buying still shows purchase_failed, and a
		// CANCELED answer stores nothing.
		ResponseHandler.checkBillingSupportedResponse(true);
		Host.run();
		donate.findViewById(R.id.donate_button).performClick();
		Host.run();
		assertEquals(donate.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(Host.prefs().contains("donateD"));

		ResponseHandler.purchaseResponse(PurchaseState.CANCELED, "donate_001", 1, 0L, "");
		Host.run();
		assertFalse(Host.prefs().contains("donateD"));
		assertEquals(9, Host.prefs().getInt("prefStartCount", 0));
	}

	@Test
	public void nagDialogOnTheEleventhStartOpensDonate() {
		// A count of 10 before opening makes this the eleventh start, which shows the nag.
		Host.prefs().edit().putInt("prefStartCount", 10).commit();
		Host.openPreference();
		Dialog nag = ShadowDialog.getLatestDialog();
		nag.findViewById(R.id.donate_button).performClick();
		Host.run();
		assertFalse(nag.isShowing());
		assertTrue(Host.lastActivity() instanceof DonateActivity);
	}

	@Test
	public void nagDialogLaterComesBackNeverStopsIt() {
		Host.prefs().edit().putInt("prefStartCount", 10).commit();
		Host.openPreference();
		ShadowDialog.getLatestDialog().findViewById(R.id.donate_remind_again_button).performClick();
		// "Later" sets the count back to 3, so the nag returns after more starts.
		assertEquals(3, Host.prefs().getInt("prefStartCount", 0));

		Host.prefs().edit().putInt("prefStartCount", 10).commit();
		Host.openPreference();
		ShadowDialog.getLatestDialog().findViewById(R.id.donate_never_button).performClick();
		assertTrue(Host.prefs().getBoolean("donateD", false));

		// After "never", a start still raises the count from 10 to 11 but opens no nag.
		int shown = ShadowDialog.getShownDialogs().size();
		Host.openPreference();
		assertEquals(11, Host.prefs().getInt("prefStartCount", 0));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // only the "please wait" dialog
	}

	// Monitored-apps log viewer

	@Test
	public void logItemListsTheNewestEntries() {
		Host.prefs().edit().putBoolean("logMA", true).commit();
		// Eleven entries with a limit of 10: the oldest is dropped and each entry gives two rows,
		// so 20 rows, newest first, from entry 11 down to entry 2.
		for (int i = 1; i <= 11; i++)
			LogReadWrite.addEntry("date " + i, "text " + i, 10);
		Preference p = Host.openPreference();

		click(p, R.string.log_ma_dialog_title);
		List<String> rows = rows(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(20, rows.size());
		assertEquals(Arrays.asList("date 11", "text 11"), rows.subList(0, 2));
		assertEquals(Arrays.asList("date 2", "text 2"), rows.subList(18, 20));
	}

	@Test
	public void logItemFollowsLogMAAndShowsAnEmptyLog() {
		Preference p = Host.openPreference();
		// With logMA off, clicking the log item opens no dialog, so the latest dialog stays the
		// same one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(p, R.string.log_ma_dialog_title);
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());

		click(p, R.string.log_ma_title);
		assertTrue(Host.prefs().getBoolean("logMA", false));
		click(p, R.string.log_ma_dialog_title);
		assertEquals(Arrays.asList(p.getString(R.string.empty_list)), rows(ShadowAlertDialog.getLatestAlertDialog()));
	}

	/** Clicks the item with this title anywhere in the tree, as its list row does. */
	private static void click(Preference p, int title) {
		android.preference.Preference item = find(p.getPreferenceScreen(), p.getString(title));
		assertNotNull(p.getString(title), item);
		// performClick(PreferenceScreen) is not public, so it is called by reflection.
		ReflectionHelpers.callInstanceMethod(item, "performClick",
				ClassParameter.from(PreferenceScreen.class, p.getPreferenceScreen()));
		Host.run();
	}

	/**
	 * Depth first; the first title match wins, and null means no item has that title.
	 */
	private static android.preference.Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			android.preference.Preference item = group.getPreference(i);
			if (item.getTitle() != null && title.equals(item.getTitle().toString()))
				return item;
			if (item instanceof PreferenceGroup) {
				android.preference.Preference found = find((PreferenceGroup) item, title);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		Host.run();
	}

	/** The images the tutorial's current page names; each must exist in the app's assets. */
	private static String pageImage(TutorialDialog tutorial) {
		// The page is HTML loaded against the asset base URL; every src attribute must open as an
		// asset, and the names are returned separated by spaces.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) tutorial.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		Matcher m = Pattern.compile("src=\"([^\"]+)\"").matcher(page.data);
		String images = "";
		while (m.find()) {
			try {
				Host.app().getAssets().open(m.group(1)).close();
			} catch (IOException e) {
				throw new AssertionError("missing asset " + m.group(1));
			}
			images += m.group(1) + " ";
		}
		assertFalse(page.data, images.isEmpty());
		return images;
	}

	/** The rows of the log dialog. */
	private static List<String> rows(AlertDialog dialog) {
		// The title check shows that the latest dialog is the log list.
		assertEquals(Host.app().getString(R.string.log_ma_dialog2_title), shadowOf(dialog).getTitle());
		ListView list = (ListView) shadowOf(dialog).getView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((String) list.getAdapter().getItem(i));
		return rows;
	}

	private static File backupFile() {
		return new File(Environment.getExternalStorageDirectory(), "NoLED/backup/preferences.xml");
	}

	private static void writeBackup(String xml) throws IOException {
		backupFile().getParentFile().mkdirs();
		Files.write(backupFile().toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * BackupAndRestore reads the preferences at Environment.getDataDirectory()/data/<package>,
	 * where Android keeps them; Robolectric keeps the app's data dir elsewhere, so that path is linked to it.
	 */
	private static File prefsFileAtAndroidPath() throws IOException {
		// Builds root/data/<package> as a link to the real data dir, so
		// Environment.getDataDirectory resolves to the app's files until tearDown restores it.
		File root = Files.createTempDirectory("android-data").toFile();
		new File(root, "data").mkdir();
		Files.createSymbolicLink(new File(root, "data/" + Host.app().getPackageName()).toPath(),
				Host.app().getDataDir().toPath());
		ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", root);
		// The default SharedPreferences file, <package>_preferences.xml, read through the real
		// data dir.
		return new File(Host.app().getDataDir(), "shared_prefs/" + Host.app().getPackageName() + "_preferences.xml");
	}
}
