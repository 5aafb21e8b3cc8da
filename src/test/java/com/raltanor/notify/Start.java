/*
 * Runs the app once from its settings screen and reports what it finds, asserting nothing. It
 * launches Preference and prints every item's title, with its key in brackets, indented two spaces
 * per nesting level. It then clicks the screen's first row and prints whether
 * MainService.mainService was set.
 */
package com.raltanor.notify;

import android.preference.PreferenceGroup;
import android.widget.ListView;

import com.raltanor.notify.activities.Preference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): opens the launcher activity, prints its settings tree, switches the
 * service on with the screen's own switch and shows that MainService runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void start() {
		Preference preference = Host.launch(Preference.class, null);
		System.out.println("Settings screen:");
		print(preference.getPreferenceScreen(), "  ");
		// The on/off switch is the first row of the screen.
		ListView list = preference.getListView();
		// performItemClick needs a row view, so the adapter builds one for position 0; the id
		// passed is 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Host.run();
		System.out.println("MainService running: " + (MainService.mainService != null));
	}

	/**
	 * Walks the tree depth first, so a nested screen's items print directly under its own row;
	 * items without a key print only their title.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			android.preference.Preference p = group.getPreference(i);
			System.out.println(indent + p.getTitle() + (p.getKey() != null ? "  [" + p.getKey() + "]" : ""));
			if (p instanceof PreferenceGroup)
				print((PreferenceGroup) p, indent + "  ");
		}
	}
}
