/*
 * Exercises the Locale plug-in: LocaleActivity opened by EDIT_SETTING, with or without a saved
 * bundle, and the FIRE_SETTING broadcast that applies a bundle. A bundle holds a switch state,
 * whether a timeout is set and the timeout's spinner position. The editor shows it, and finishing
 * returns the bundle and a readable blurb as its result. Firing is judged by
 * MainService.mainService and the time_timeout preference.
 */
package com.raltanor.notify.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.raltanor.notify.Host;
import com.raltanor.notify.MainService;
import com.raltanor.notify.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Locale plug-in's editor and its FIRE_SETTING receiver. */
@RunWith(RobolectricTestRunner.class)
public class LocaleTest {
	private static final String BUNDLE = "com.soldevo.locale.intent.extra.BUNDLE";
	private static final String BLURB = "com.soldevo.locale.intent.extra.BLURB";

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void editorShowsSavedSettingReturnsItAndFiringAppliesIt() {
		LocaleActivity editor = edit(setting(LocaleActivity.SWITCH_ON, 2));
		assertTrue(((RadioButton) editor.findViewById(R.id.enableRadio)).isChecked());
		assertTrue(((CheckBox) editor.findViewById(R.id.change_checkbox)).isChecked());
		Spinner spinner = editor.findViewById(R.id.locale_timeout_spinner);
		assertTrue(spinner.isEnabled());
		assertEquals(2, spinner.getSelectedItemPosition());

		// Spinner position 2 is the 30 seconds choice, which the blurb spells out and firing
		// stores as "30".
		Intent result = save(editor);
		Bundle saved = result.getBundleExtra(BUNDLE);
		assertEquals(LocaleActivity.SWITCH_ON, saved.getInt(LocaleActivity.SWITCH_STATE));
		assertTrue(saved.getBoolean(LocaleActivity.ISTIMEOUT_SET));
		assertEquals(2, saved.getInt(LocaleActivity.TIMEOUT_VALUE));
		assertEquals("Switch: On\nTimeout: 30 seconds", result.getStringExtra(BLURB));

		// Firing a SWITCH_ON bundle starts MainService, so mainService is set afterwards.
		fire(saved);
		assertNotNull(MainService.mainService);
		assertEquals("30", timeout());
	}

	@Test
	public void newSettingSavesNotApplicableAndDontSaveCancels() {
		Intent result = save(edit(null));
		Bundle saved = result.getBundleExtra(BUNDLE);
		assertEquals(LocaleActivity.SWITCH_NA, saved.getInt(LocaleActivity.SWITCH_STATE));
		assertFalse(saved.getBoolean(LocaleActivity.ISTIMEOUT_SET));
		assertFalse(saved.containsKey(LocaleActivity.TIMEOUT_VALUE));
		assertEquals("Switch: Not applicable\nTimeout: Not set", result.getStringExtra(BLURB));

		LocaleActivity editor = edit(setting(LocaleActivity.SWITCH_OFF, 1));
		assertTrue(((RadioButton) editor.findViewById(R.id.disableRadio)).isChecked());
		// Leaving through the don't-save menu item gives RESULT_CANCELED, where finishing gives
		// RESULT_OK.
		shadowOf(editor).clickMenuItem(R.id.menu_dontsave);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}

	@Test
	public void firingOffStopsServiceNotApplicableLeavesItAndBadTimeoutIsIgnored() {
		// Position 1 stores "10".
		fire(setting(LocaleActivity.SWITCH_ON, 1));
		assertEquals("10", timeout());
		// SWITCH_OFF stops the service; position 99 is outside the timeout choices, so the stored
		// value stays "10".
		fire(setting(LocaleActivity.SWITCH_OFF, 99));
		assertNull(MainService.mainService);
		assertEquals("10", timeout());
		// SWITCH_NA neither starts the service nor stops it, while its position 0 still stores
		// "0".
		fire(setting(LocaleActivity.SWITCH_NA, 0));
		assertNull(MainService.mainService);
		assertEquals("0", timeout());
	}

	private static Bundle setting(int switchState, int timeoutPosition) {
		Bundle b = new Bundle();
		b.putInt(LocaleActivity.SWITCH_STATE, switchState);
		// The timeout is always marked as set here, so firing applies the position unless it is
		// out of range.
		b.putBoolean(LocaleActivity.ISTIMEOUT_SET, true);
		b.putInt(LocaleActivity.TIMEOUT_VALUE, timeoutPosition);
		return b;
	}

	private static LocaleActivity edit(Bundle saved) {
		Intent intent = new Intent("com.soldevo.locale.intent.action.EDIT_SETTING");
		// Without the extra the editor opens as for a new setting.
		if (saved != null)
			intent.putExtra(BUNDLE, saved);
		return Host.launch(LocaleActivity.class, intent);
	}

	/** The user leaves the editor with back, which finishes it (Robolectric's back press does not reach finish()). */
	private static Intent save(LocaleActivity editor) {
		editor.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		return shadowOf(editor).getResultIntent();
	}

	private static void fire(Bundle setting) {
		Host.broadcast(new Intent("com.soldevo.locale.intent.action.FIRE_SETTING").putExtra(BUNDLE, setting));
	}

	private static String timeout() {
		return Host.prefs().getString("time_timeout", null);
	}
}
