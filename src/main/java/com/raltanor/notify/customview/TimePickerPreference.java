/*
 * A DialogPreference that builds a 24-hour TimePicker as its whole dialog and loads it from the
 * stored "H:M" string. It writes the picked time back only on OK, and only when the change
 * listener agrees. getHour and getMinute are static, so other code can split the same stored
 * string.
 */
package com.raltanor.notify.customview;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Dialog preference that picks a time of day with a 24-hour TimePicker and stores it as the
 * String "H:M", for example "7:5" for 07:05.
 */
public class TimePickerPreference extends DialogPreference {

	private TimePicker picker;
	/**
	 * The parts are not zero-padded. "0:0" is midnight, and it is also the fallback that
	 * getPersistedString uses when nothing is stored.
	 */
	private String time = "0:0";

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		// A new picker is made for each dialog. onBindDialogView reads this field, so it relies on
		// running after this method.
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		picker.setCurrentHour(getHour(time));
		picker.setCurrentMinute(getMinute(time));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Commits a value still being typed in the picker's fields.
			picker.clearFocus();
			String value = picker.getCurrentHour() + ":" + picker.getCurrentMinute();
			if (callChangeListener(value)) {
				time = value;
				persistString(value);
			}
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		time = restorePersistedValue ? getPersistedString(time) : (String) defaultValue;
	}

	/**
	 * @return the hour (0-23) of an "H:M" string.
	 */
	public static int getHour(String time) {
		// split(":") on "7:5" gives ["7", "5"]. A part that isn't a number throws
		// NumberFormatException.
		return Integer.parseInt(time.split(":")[0]);
	}

	/**
	 * @return the minute (0-59) of an "H:M" string.
	 */
	public static int getMinute(String time) {
		return Integer.parseInt(time.split(":")[1]);
	}
}
