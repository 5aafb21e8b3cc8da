/*
 * A dialog with three 0-255 sliders, one per colour channel, and a preview view. The color field
 * is the only state: onCreate seeds the sliders from it, every slider move rebuilds it from all
 * three sliders plus its own alpha, and the OK button reports it to the listener and then
 * dismisses. Closing any other way reports nothing.
 */
package com.raltanor.notify.customview.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

import com.raltanor.notify.R;

/**
 * Dialog that picks a colour with red, green and blue sliders and a preview. The alpha of the
 * initial colour is kept. OK hands the colour to the listener once and closes the dialog.
 */
public class ColorSelectorDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Receives the colour the user confirms.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private OnColorChangedListener listener;
	/**
	 * ARGB colour. Its alpha byte keeps the value given to the constructor, because every rebuild
	 * copies it.
	 */
	private int color;
	private SeekBar seekRed, seekGreen, seekBlue;
	private View preview;

	public ColorSelectorDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.color = initialColor;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.colorview);

		preview = findViewById(R.id.color_rgb_imgpreview);
		seekRed = (SeekBar) findViewById(R.id.color_rgb_seekRed);
		seekGreen = (SeekBar) findViewById(R.id.color_rgb_seekGreen);
		seekBlue = (SeekBar) findViewById(R.id.color_rgb_seekBlue);

		// The bars are filled before the listener is set, so filling them leaves the colour as given.
		seekRed.setMax(255);
		seekGreen.setMax(255);
		seekBlue.setMax(255);
		seekRed.setProgress(Color.red(color));
		seekGreen.setProgress(Color.green(color));
		seekBlue.setProgress(Color.blue(color));
		seekRed.setOnSeekBarChangeListener(this);
		seekGreen.setOnSeekBarChangeListener(this);
		seekBlue.setOnSeekBarChangeListener(this);
		preview.setBackgroundColor(color);

		Button okButton = (Button) findViewById(R.id.OK_Button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports the colour as it is at the time of the click; it was already updated by
				// every slider move.
				listener.colorChanged(color);
				dismiss();
			}
		});
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// All three bars are read, not just the one that moved, so one formula serves every
		// slider. For example, alpha 255 with 255, 0, 0 gives opaque red.
		color = Color.argb(Color.alpha(color), seekRed.getProgress(),
				seekGreen.getProgress(), seekBlue.getProgress());
		preview.setBackgroundColor(color);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
