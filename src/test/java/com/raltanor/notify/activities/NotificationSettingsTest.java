/*
 * Drives the notification settings activities under Robolectric as a user would, by clicking rows,
 * checkboxes and dialogs, then checks the SharedPreferences keys written, the MainService static
 * flags and what ScreenActivity's RectView builds from them. Moving between screens goes through
 * follow, which takes the activity the front one started, pauses the front one and launches the
 * new one. choose and pickApp deliver an AppSelector result back to its caller. setUp installs two
 * fake packages and marks the first run done; tearDown resets Host and every static field the
 * tests change, so no test depends on the order of the others.
 */
package com.raltanor.notify.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.raltanor.notify.Host;
import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.customview.classes.Items;
import com.raltanor.notify.receivers.SMSReceiver;
import com.raltanor.notify.stubs.ContactsProvider;
import com.raltanor.notify.stubs.K9AccountsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** The Notifications list, the per-type options, the monitored-apps list and the legacy apps list. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {
	/**
	 * Positions in the Notifications list used by the tests; the mail account rows used later sit
	 * at 7 and 8.
	 */
	private static final int SMS_ROW = 0, MISSED_ROW = 1, CHAT_ROW = 2, CHARGE_ROW = 4, WEATHER_ROW = 6;
	/**
	 * Packages installed in setUp; their labels "Zed Chat" and "Alpha News" are the text indexOf
	 * matches in the pickers.
	 */
	private static final String ZED = "com.zed.chat", ALPHA = "com.alpha.news";

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// AsyncTasks go to Host.background, so a test decides when they run, as the long-press
		// test does with runAll.
		ShadowPausedAsyncTask.overrideExecutor(Host.background);
		prefs = Host.prefs();
		// With firstTime false, the first-run tutorial and restore offer checked in
		// PreferenceExtrasTest stay closed over the screens under test.
		prefs.edit().putBoolean("firstTime", false).commit();
		install(ZED, "Zed Chat");
		install(ALPHA, "Alpha News");
	}

	@After
	public void tearDown() {
		Host.reset();
		// Tests set these statics directly or through the screens; restoring them keeps one test's
		// values out of the next.
		SMSReceiver.contactID = -1;
		SMSReceiver.phoneNumber = "0";
		MainService.is100Charging = false;
		MainService.isChargeDisable100 = false;
	}

	// Notifications list

	@Test
	public void notificationsRowStoresEnableColourAndIconAndTheScreenDrawsThem() {
		// Launched as the launcher starts it; the Notifications row is matched by title among
		// PreferenceScreen items only.
		Preference settings = Host.launch(Preference.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		Host.settle();
		ListView root = settings.getListView();
		String title = settings.getString(R.string.notifications_cat_title);
		clickRow(root, indexOf(root.getAdapter(), title, PreferenceScreen.class));
		ListView rows = list(follow(Notifications.class));
		// Unchecking the missed-call box writes missedEnable false; clicking the SMS icon area
		// turns smsIcon on.
		row(rows, MISSED_ROW).findViewById(R.id.checkBox).performClick();
		row(rows, SMS_ROW).findViewById(R.id.iconRL).performClick();
		// Seek bars 10, 20, 30 give Color.rgb(10, 20, 30), that is 0xFF0A141E, which is stored
		// under smsColor.
		pickColour(row(rows, SMS_ROW), 10, 20, 30);
		Host.settle();
		assertFalse(prefs.getBoolean("missedEnable", true));
		assertTrue(prefs.getBoolean("smsIcon", false));
		assertEquals(Color.rgb(10, 20, 30), prefs.getInt("smsColor", 0));

		// The screen reads the same keys: the SMS item must carry the stored colour and the icon
		// flag, read from Items by reflection.
		openScreen(RectView.SMS, null);
		assertEquals(Color.rgb(10, 20, 30), colourOf(RectView.SMS_S));
		assertTrue((boolean) ReflectionHelpers.getField(Host.items().get(RectView.SMS_S), "isIcon"));
	}

	@Test
	public void mailAccountRowsStoreUnderTheKeysTheirMailItemsRead() {
		// One Google account and one K9 account named "work" produce the mail rows at 7 and 8; the
		// K9 item is keyed "k9|" plus the account name.
		shadowOf(AccountManager.get(Host.app())).addAccount(new Account("me@mail.example", "com.google"));
		Robolectric.setupContentProvider(K9AccountsProvider.class, K9AccountsProvider.AUTHORITY);
		ContentValues k9 = new ContentValues();
		k9.put("accountName", "work");
		Host.app().getContentResolver().insert(K9AccountsProvider.ACCOUNTS_URI, k9);
		ListView rows = list(openNotifications());
		pickColour(row(rows, 7), 1, 2, 3);
		pickColour(row(rows, 8), 4, 5, 6);
		Host.settle();
		openScreen(RectView.EMAIL, "me@mail.example");
		// Only the Google account's screen is opened, so updateGUI is called for the K9 account as
		// well, and both items can then be read.
		ScreenActivity.mRectView.updateGUI(RectView.EMAIL, "k9|work");
		assertEquals(Color.rgb(1, 2, 3), colourOf("me@mail.example"));
		assertEquals(Color.rgb(4, 5, 6), colourOf("k9|work"));
	}

	@Test
	public void uncheckingChargingClearsItsFullBatteryOptionsAndWeatherNeedsItsAddOn() {
		// All four flags start on, so one uncheck must clear charging and both full-battery
		// options together.
		prefs.edit().putBoolean("chargingEnable", true).putBoolean("charging100Enable", true)
				.putBoolean("charging100Disable", true).putBoolean("weatherEnable", true).commit();
		// Set so the test also shows that unchecking clears the static flag.
		MainService.is100Charging = true;
		ListView rows = list(openNotifications());
		row(rows, CHARGE_ROW).findViewById(R.id.checkBox).performClick();
		Host.settle();
		assertFalse(prefs.getBoolean("chargingEnable", true));
		assertFalse(prefs.getBoolean("charging100Enable", true));
		assertFalse(prefs.getBoolean("charging100Disable", true));
		assertFalse(MainService.is100Charging);
		// Only the two packages from setUp are installed, so the weather row comes up disabled and
		// its stored flag is cleared.
		assertFalse(row(rows, WEATHER_ROW).findViewById(R.id.checkBox).isEnabled());
		assertFalse(prefs.getBoolean("weatherEnable", true));
	}

	// Per-type options

	@Test
	public void smsOptionsStoreContactPhotosAndLaunchAppForTheScreen() {
		ListView rows = list(openNotifications());
		clickRow(rows, SMS_ROW);
		CustomPref options = follow(CustomPref.class);
		// For the SMS type the options' first checkbox is contactsIcon.
		options.findViewById(R.id.checkBox).performClick();
		Button launch = (Button) options.findViewById(R.id.launch);
		chooseLaunchApp(options, "Zed Chat");
		assertTrue(prefs.getBoolean("contactsIcon", false));
		assertEquals(ZED, prefs.getString("launchSMS", ""));
		assertEquals("Zed Chat", launch.getText().toString());

		// The stub provider holds one contact with this number and a PNG photo; SMSReceiver's
		// statics point at it, so the screen adds a CONTACT item keyed by the number that launches
		// the SMS launch app.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.PhoneLookup.NUMBER, "5550100");
		contact.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png());
		Uri added = Host.app().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
		SMSReceiver.contactID = Long.parseLong(added.getLastPathSegment());
		SMSReceiver.phoneNumber = "5550100";
		openScreen(RectView.SMS, null);
		Items photo = Host.items().get("5550100");
		assertEquals(RectView.CONTACT, photo.type);
		assertEquals(ZED, photo.packageToLaunch);
	}

	@Test
	public void chatLaunchAppChosenInItsOptionsOpensOnALongPressOnTheChatItem() {
		// Zed gets a launcher activity so the launch intent resolves; launchApps on lets a long
		// press start the chosen app.
		ComponentName zedMain = new ComponentName(ZED, ZED + ".Main");
		PackageManager pm = Host.app().getPackageManager();
		shadowOf(pm).addActivityIfNotPresent(zedMain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(zedMain, launcher);
		prefs.edit().putBoolean("launchApps", true).commit();
		ListView rows = list(openNotifications());
		clickRow(rows, CHAT_ROW);
		chooseLaunchApp(follow(CustomPref.class), "Zed Chat");
		assertEquals(ZED, prefs.getString("launchGtalk", ""));

		openScreen(RectView.GTALK, null);
		Items chat = Host.items().get(RectView.GTALK_S);
		// Presses the centre of the chat item; for example x 100 and width 40 give 120.
		touch(MotionEvent.ACTION_DOWN, chat.x + chat.width / 2, chat.y + chat.height / 2);
		// The main looper's clock moves one second with the finger still down, so delayed work
		// such as a long-press check runs; background tasks and another half second follow before
		// the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Host.background.runAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(zedMain, shadowOf(Host.app()).getNextStartedActivity().getComponent());
	}

	@Test
	public void fullBatteryOptionsExcludeEachOtherAndSwitchChargingOn() {
		// Opened straight from the CHARGE type intent, without going through the Notifications
		// list.
		CustomPref options = Host.launch(CustomPref.class, typed(Notifications.CHARGE));
		CheckBox only100 = (CheckBox) options.findViewById(R.id.checkBox);
		CheckBox not100 = (CheckBox) options.findViewById(R.id.checkBox2);
		// Checking "full battery only" must also switch charging on and set the static flag.
		only100.performClick();
		Host.settle();
		assertTrue(prefs.getBoolean("chargingEnable", false));
		assertTrue(prefs.getBoolean("charging100Enable", false));
		assertTrue(MainService.is100Charging);
		// Checking the opposite option must uncheck the first, since the two exclude each other.
		not100.performClick();
		Host.settle();
		assertFalse(only100.isChecked());
		assertFalse(prefs.getBoolean("charging100Enable", true));
		assertTrue(prefs.getBoolean("charging100Disable", false));
		assertTrue(MainService.isChargeDisable100);
	}

	@Test
	public void eachTypeKeepsItsLaunchAppUnderItsOwnKeyAndResetRestoresTheDefault() {
		// Parallel arrays: the launch app for types[i] is stored under keys[i].
		short[] types = { Notifications.MISSED, Notifications.VOICEMAIL, Notifications.TIME, Notifications.CHARGE };
		String[] keys = { "launchMissed", "launchVoice", "launchTime", "launchCharge" };
		for (int i = 0; i < types.length; i++) {
			CustomPref options = Host.launch(CustomPref.class, typed(types[i]));
			// The picker is skipped: the result goes straight to onActivityResult with request
			// code 2 and the chosen package as an extra.
			options.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("package", ALPHA));
			assertEquals(keys[i], ALPHA, prefs.getString(keys[i], ""));
		}
		CustomPref missed = Host.launch(CustomPref.class, typed(Notifications.MISSED));
		missed.findViewById(R.id.launch).performClick();
		// The launch dialog's item 0 resets: the key is removed and the button falls back to
		// com.android.phone.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(prefs.contains("launchMissed"));
		assertEquals("com.android.phone", ((Button) missed.findViewById(R.id.launch)).getText().toString());
	}

	// Monitored-apps list

	@Test
	public void anAppAddedThroughTheSelectorIsStoredAndReloadedByTheService() {
		// The service starts with ALPHA already monitored, so the later key set shows that it
		// reloaded after the add.
		prefs.edit().putString("monitoredApps", ALPHA).commit();
		Host.app().startService(new Intent(Host.app(), MainService.class));
		ListView rows = list(openNotifications());
		// The monitored-apps row is second from the end of the Notifications list.
		clickRow(rows, rows.getAdapter().getCount() - 2);
		MonitoredApps monitored = follow(MonitoredApps.class);
		monitored.findViewById(R.id.add_item).performClick();
		pickApp(monitored, "Zed Chat");
		// Packages are joined with ",,,": ALPHA then ZED gives "com.alpha.news,,,com.zed.chat".
		assertEquals(ALPHA + ",,," + ZED, prefs.getString("monitoredApps", ""));
		assertEquals(new HashSet<>(Arrays.asList(ALPHA, ZED)), MainService.mainService.monitoredApps.keySet());
		assertEquals(2, list(monitored).getAdapter().getCount());
	}

	@Test
	public void anAppPickedWhileTheListReloadsBeforeItsSaveStaysListed() {
		prefs.edit().putString("monitoredApps", ALPHA).commit();
		MonitoredApps monitored = Host.launch(MonitoredApps.class, new Intent());
		Host.settle();
		monitored.findViewById(R.id.add_item).performClick();
		// The result arrives while the list is not yet resumed; resuming starts a reload that
		// replaces the adapter.
		choose(monitored, "Zed Chat");
		ListAdapter before = list(monitored).getAdapter();
		Host.controller(monitored).resume();
		// Waits for the new adapter, so the count is taken from the reloaded list and not from the
		// one built before the save.
		Host.await(() -> list(monitored).getAdapter() != before);
		Host.settle();
		assertEquals(2, list(monitored).getAdapter().getCount());
		assertEquals(ALPHA + ",,," + ZED, prefs.getString("monitoredApps", ""));
	}

	@Test
	public void theAppPickerResumedBeforeItsListLoadsLeavesNoDialogUp() {
		// Built by hand so it can be paused and resumed before its app list has loaded.
		ActivityController<AppSelector> picker = Robolectric.buildActivity(AppSelector.class, new Intent()).create().start().resume();
		Host.activities.add(picker);
		// Kept because a second resume may create a new progress dialog; both the first and the
		// current one must end hidden.
		ProgressDialog first = picker.get().progressDialog;
		picker.pause().resume().visible();
		Host.settle();
		assertFalse(first.isShowing());
		assertFalse(picker.get().progressDialog.isShowing());
	}

	@Test
	public void perAppOptionsStoreFilterLaunchAppAndIconUnderThePackageKeys() throws Exception {
		prefs.edit().putString("monitoredApps", ALPHA).commit();
		MonitoredApps monitored = Host.launch(MonitoredApps.class, new Intent());
		Host.settle();
		clickRow(list(monitored), 0);
		CustomMonitoredApps options = follow(CustomMonitoredApps.class);
		// Filter dialog: text "breaking" with exclude on and OK, stored as ALPHA + "|text" and
		// ALPHA + "|exclude".
		options.findViewById(R.id.filter).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		((EditText) filter.findViewById(R.id.filterText)).setText("breaking");
		filter.findViewById(R.id.exclude).performClick();
		filter.findViewById(R.id.OK_Button).performClick();
		chooseLaunchApp(options, "Zed Chat");
		options.findViewById(R.id.icon).performClick();
		// Item 1 of the icon dialog starts an image chooser; the returned URI is stored under the
		// bare package name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		File image = new File(Host.app().getFilesDir(), "icon.png");
		// A real 20 by 20 PNG sits at the path the chooser result points to.
		Files.write(image.toPath(), png());
		// The chooser intent doubles as the request intent, so receiveResult can match the result
		// to its request code.
		Intent chooser = shadowOf(options).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(options).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertEquals("breaking", prefs.getString(ALPHA + "|text", ""));
		assertTrue(prefs.getBoolean(ALPHA + "|exclude", false));
		assertEquals(ZED, prefs.getString("launchedMonitored|" + ALPHA, ""));
		assertEquals(Uri.fromFile(image).toString(), prefs.getString(ALPHA, ""));
	}

	@Test
	public void theListDropsUninstalledAppsIgnoresDuplicatesAndDeletesOnConfirmation() {
		// com.gone is not installed, so loading drops it and rewrites the stored string; picking
		// ALPHA again adds nothing, and deleting row 0 after confirming leaves only ZED.
		prefs.edit().putString("monitoredApps", "com.gone,,," + ALPHA + ",,," + ZED).commit();
		MonitoredApps monitored = Host.launch(MonitoredApps.class, new Intent());
		Host.settle();
		assertEquals(2, list(monitored).getAdapter().getCount());
		assertEquals(ALPHA + ",,," + ZED, prefs.getString("monitoredApps", ""));
		monitored.findViewById(R.id.add_item).performClick();
		pickApp(monitored, "Alpha News");
		assertEquals(ALPHA + ",,," + ZED, prefs.getString("monitoredApps", ""));
		row(list(monitored), 0).findViewById(R.id.deleteRL).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(ZED, prefs.getString("monitoredApps", ""));
	}

	// Legacy apps list

	@Test
	public void legacyListWritesTheCheckedApps() {
		prefs.edit().putString("monitoredApps", ALPHA).commit();
		AppsList apps = Host.launch(AppsList.class, new Intent(Host.app(), AppsList.class));
		Host.settle();
		ListView lv = (ListView) apps.findViewById(R.id.app_listview);
		// Rows are found by their label and not by position.
		int alpha = indexOf(lv.getAdapter(), "Alpha News"), zed = indexOf(lv.getAdapter(), "Zed Chat");
		// The row is checked from the stored value before any click.
		assertTrue(lv.isItemChecked(alpha));
		clickRow(lv, zed);
		Host.settle();
		assertEquals(ALPHA + ",,," + ZED, prefs.getString("monitoredApps", ""));
		clickRow(lv, alpha);
		Host.settle();
		assertEquals(ZED, prefs.getString("monitoredApps", ""));
		apps.findViewById(R.id.unselect_all).performClick();
		Host.settle();
		// The default "x" shows the key still exists, holding an empty string.
		assertEquals("", prefs.getString("monitoredApps", "x"));
	}

	@Test
	public void legacyListPickerReturningNoImageClearsTheAppsImage() {
		prefs.edit().putString(ALPHA, "file:///sdcard/alpha.png").commit();
		AppsList apps = Host.launch(AppsList.class, new Intent(Host.app(), AppsList.class));
		Host.settle();
		ListView lv = (ListView) apps.findViewById(R.id.app_listview);
		int alpha = indexOf(lv.getAdapter(), "Alpha News");
		// Menu item 1 is the "select image" entry; the menu info is built by hand because no long
		// press took place.
		apps.onContextItemSelected(new RoboMenuItem(1) { // "select image"
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row(lv, alpha), alpha, alpha);
			}
		});
		Intent chooser = shadowOf(apps).getNextStartedActivityForResult().intent;
		// A result with no data removes the app's image key instead of keeping the old file.
		shadowOf(apps).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		assertFalse(prefs.contains(ALPHA));
	}

	@Test
	public void storedValueSplitsOnTheSeparatorAndEmptyMeansNone() {
		// An empty value gives null, not an empty array.
		assertNull(AppsList.parseStoredValue(""));
		assertArrayEquals(new String[] { ALPHA }, AppsList.parseStoredValue(ALPHA));
		assertArrayEquals(new String[] { ALPHA, ZED }, AppsList.parseStoredValue(ALPHA + ",,," + ZED));
	}

	private Notifications openNotifications() {
		Notifications notifications = Host.launch(Notifications.class, new Intent());
		Host.settle();
		return notifications;
	}

	private static ListView list(Activity activity) {
		// MonitoredApps has its own list id; every other activity here uses list_view.
		int id = activity instanceof MonitoredApps ? R.id.monitored_listview : R.id.list_view;
		return (ListView) activity.findViewById(id);
	}

	private static Intent typed(short type) {
		return new Intent(Host.app(), CustomPref.class).putExtra(Notifications.BUNDLE_TYPE, type);
	}

	/** The screen as MainService starts it, with the screen off. */
	private void openScreen(short type, String account) {
		// The screen is off before launch, as when MainService starts the screen.
		Host.screen(false);
		Host.launch(ScreenActivity.class, new Intent(Host.app(), ScreenActivity.class)
				.putExtra("com.raltanor.notify.type", type).putExtra("com.raltanor.notify.email", account));
	}

	private static int colourOf(String item) {
		// Read by reflection on the Items entry for that key.
		return ReflectionHelpers.getField(Host.items().get(item), "color");
	}

	private static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the meta state is 0.
		ScreenActivity.mRectView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Each seek bar sets one channel, 0 to 255, before OK stores the colour.
	 */
	private void pickColour(View row, int red, int green, int blue) {
		row.findViewById(R.id.colorRL).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((SeekBar) picker.findViewById(R.id.color_rgb_seekRed)).setProgress(red);
		((SeekBar) picker.findViewById(R.id.color_rgb_seekGreen)).setProgress(green);
		((SeekBar) picker.findViewById(R.id.color_rgb_seekBlue)).setProgress(blue);
		picker.findViewById(R.id.OK_Button).performClick();
	}

	/** The launch button's "select" choice, then the app picked in AppSelector. */
	private void chooseLaunchApp(Activity options, String label) {
		options.findViewById(R.id.launch).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pickApp(options, label);
	}

	/** Picks an app in the AppSelector the caller started and hands the result back, as Android does. */
	private void pickApp(Activity caller, String label) {
		// Settles once for the stored result and again after resume for work started in onResume.
		choose(caller, label);
		Host.settle();
		Host.controller(caller).resume();
		Host.settle();
	}

	/** Picks the app in the AppSelector the caller started; the caller gets the result, not yet resumed. */
	private void choose(Activity caller, String label) {
		AppSelector selector = follow(AppSelector.class);
		ListView apps = (ListView) selector.findViewById(R.id.listview_apps);
		clickRow(apps, indexOf(apps.getAdapter(), label));
		// The selector is torn down before its result is handed back, so the caller gets the
		// result the selector left as it closed.
		Host.controller(selector).pause().stop().destroy();
		shadowOf(caller).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(),
				shadowOf(selector).getResultIntent());
	}

	/** Opens the activity the front one started, pausing the front one as Android does. */
	private <T extends Activity> T follow(Class<T> cls) {
		// Takes the next intent from the app's started-activity queue; the class check fails fast
		// if a click started something else.
		Intent started = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// Walks back to the newest activity that is not finishing, so a closed selector is
		// skipped; only that one activity is paused.
		for (int i = Host.activities.size() - 1; i >= 0; i--) {
			if (!Host.activities.get(i).get().isFinishing()) {
				Host.activities.get(i).pause();
				break;
			}
		}
		T next = Host.launch(cls, started);
		Host.settle();
		return next;
	}



	private static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter; the view is not attached to the list.
		return list.getAdapter().getView(position, null, list);
	}

	private static void clickRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		// Runs what the click posted to the main looper before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int indexOf(ListAdapter adapter, String text) {
		return indexOf(adapter, text, Object.class);
	}

	/**
	 * Matches an item's string form; kind narrows the match, as PreferenceScreen does on the root
	 * screen.
	 */
	private static int indexOf(ListAdapter adapter, String text, Class<?> kind) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (kind.isInstance(adapter.getItem(i)) && text.equals(String.valueOf(adapter.getItem(i))))
				return i;
		throw new AssertionError(text + " is not listed");
	}

	private static void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// nonLocalizedLabel lets the package manager return the label without any resources.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(Host.app().getPackageManager()).installPackage(info);
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A plain 20 by 20 ARGB bitmap compressed to PNG; the quality setting does not change
		// lossless PNG output.
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
