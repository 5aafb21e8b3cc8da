/*
 * A DialogPreference whose dialog holds a slider and a label. The slider works in the range
 * 0..max-min, and every read or write of it is shifted by min, while value always holds the real
 * number. onSetInitialValue loads value, onBindDialogView shows it, and it is written back only
 * when the dialog closes with OK and the change listener accepts it.
 */
package com.raltanor.notify.customview;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltanor.notify.R;

/**
 * Dialog preference that picks a whole number from min to max with a slider and stores it as an
 * int.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * For example, min 5 and max 20 give a bar that runs from 0 to 15.
	 */
	private int min, max, value;
	private SeekBar seekBar;
	private TextView currentValue;

	/**
	 * defaultValue is the value used while nothing is stored under the key.
	 */
	public SeekBarPreference(Context context, AttributeSet attrs, int min, int max, int defaultValue) {
		super(context, attrs);
		this.min = min;
		this.max = max;
		this.value = defaultValue;
		setDialogLayoutResource(R.layout.dialog_slider);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		currentValue = (TextView) view.findViewById(R.id.current_value);
		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		// The bar runs from 0, so its positions are offset by min.
		seekBar.setMax(max - min);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setProgress(value - min);
		// Set directly as well, because setProgress calls the listener only when the position
		// actually changes.
		currentValue.setText(String.valueOf(value));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// For example, progress 7 with min 5 gives 12, which is both kept and persisted.
			int newValue = seekBar.getProgress() + min;
			if (callChangeListener(newValue)) {
				value = newValue;
				persistInt(newValue);
			}
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When nothing is stored, defaultValue is taken as an Integer. getPersistedInt(value)
		// falls back to the value passed to the constructor.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the label follows the slider; value stays unchanged until OK.
		currentValue.setText(String.valueOf(progress + min));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
