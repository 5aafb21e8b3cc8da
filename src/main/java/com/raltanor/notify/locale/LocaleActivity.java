/*
 * Lets the user pick a switch action (on, off or neither) and an optional timeout, then hands the
 * choice back as an activity result. onCreate builds the views and, on a fresh start, restores
 * them from the setting bundle in the intent. finish() reads the views back into a new bundle plus
 * a two-line summary text. The menu decides which path finish() takes: the don't-save item sets
 * mIsCancelled first so the result is cancelled, while save or any other call to finish() returns
 * the edited setting.
 */
package com.raltanor.notify.locale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.raltanor.notify.R;

/**
 * Editor screen for the Locale plugin setting. It restores the radios, checkbox and spinner from
 * the setting bundle in the intent, and on finish() returns that bundle plus a blurb.
 */
public class LocaleActivity extends Activity {
	
	/**
	 * Set only by the don't-save menu item; finish() checks it to choose between a cancelled
	 * result and a saved one.
	 */
	private boolean mIsCancelled;
	
    /**
     * Switch values stored under SWITCH_STATE and read again by LocaleReceiver, where SWITCH_NA
     * (neither radio checked) leaves the service as it is.
     */
    public final static int SWITCH_OFF = 0;
    
    public final static int SWITCH_ON = 1;
    
    public final static int SWITCH_NA = 2;
    
    /**
     * Bundle keys shared with LocaleReceiver; TIMEOUT_VALUE holds a spinner position, not a time,
     * and is written only when ISTIMEOUT_SET is true.
     */
    public static String SWITCH_STATE = "com.raltanor.notify.SWITCH_STATE";
    
    public static String TIMEOUT_VALUE = "com.raltanor.notify.TIMEOUT_VALUE";
    
    public static String ISTIMEOUT_SET = "com.raltanor.notify.IS_TIMEOUT_SET";
    
    private CheckBox checkBox;
    
    /**
     * Becomes true when a stored ON or OFF state is restored into the radios.
     */
    public boolean isOnOffChoice = false;
    
    private Spinner spinner;
    
    ArrayAdapter<CharSequence> adapter;

	
	/**
	 * Any value other than SWITCH_OFF or SWITCH_ON, including SWITCH_NA, leaves the radios as the
	 * layout set them and isOnOffChoice unchanged.
	 */
	private void setSwitchState(int state) {
		RadioButton enableRadio = (RadioButton) findViewById(R.id.enableRadio);
		RadioButton disableRadio = (RadioButton) findViewById(R.id.disableRadio);
		
		switch(state) {
		case SWITCH_OFF: {
			disableRadio.setChecked(true);
			isOnOffChoice = true;
			break;
		}
		case SWITCH_ON: {
			enableRadio.setChecked(true);
			isOnOffChoice = true;
			break;
		}
		}
	}
	
	/**
	 * The enable radio is tested first, so it wins if both report checked; with neither checked
	 * the result is SWITCH_NA.
	 */
	private int getSwitchState() {
		RadioButton enableRadio = (RadioButton) findViewById(R.id.enableRadio);
		RadioButton disableRadio = (RadioButton) findViewById(R.id.disableRadio);
		
		if (enableRadio.isChecked()) {
			return SWITCH_ON;
		} else if (disableRadio.isChecked()) {
			return SWITCH_OFF;
		} else {
			return SWITCH_NA;
		}
		
		
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locale);
		
		Bundle bundle = getIntent().getBundleExtra("com.soldevo.locale.intent.extra.BUNDLE");
		
		spinner = (Spinner) findViewById(R.id.locale_timeout_spinner);
	     adapter = ArrayAdapter.createFromResource(
	             this, R.array.timeout_dialog_values, android.R.layout.simple_spinner_item);
	     adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	     spinner.setAdapter(adapter);
	     // Starts disabled; only the checkbox listener or a restored timeout turns it on.
	     spinner.setEnabled(false);
	     
	     //disable / enable spinner with checkbox
	     checkBox = (CheckBox) findViewById(R.id.change_checkbox);
	     checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				spinner.setEnabled(isChecked);
			}
		});
	     
	     
	     //restore previous state if possible
		if(savedInstanceState == null && bundle != null) {
			// Runs only on a fresh start with a setting bundle; missing keys fall back to
			// SWITCH_NA and no timeout.
			int switchState = bundle.getInt(SWITCH_STATE, SWITCH_NA);
			
			boolean is_timeout_set = bundle.getBoolean(ISTIMEOUT_SET, false);
			
			// Checking the box fires the listener and enables the spinner; an unchecked box leaves
			// it disabled.
			checkBox.setChecked(is_timeout_set);
			 
			setSwitchState(switchState);
			
			if (is_timeout_set) {
				spinner.setEnabled(true);
				
				// The stored value is a position in timeout_dialog_values, so 0 selects the first
				// entry.
				int tvalue = bundle.getInt(TIMEOUT_VALUE, 0);
				
				spinner.setSelection(tvalue);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.localemenu, menu);
		return true;
	}
	
	@Override
	public void finish() {
		if (mIsCancelled) {
			setResult(RESULT_CANCELED);
			
		} else {
			int targetState = getSwitchState();
			
		Intent returnIntent = new Intent();

		Bundle bundle = new Bundle();
		
		bundle.putInt(SWITCH_STATE, targetState);
		
		// The flag is always written but the position only when the box is checked, so
		// LocaleReceiver finds no TIMEOUT_VALUE for an unchecked box.
		bundle.putBoolean(ISTIMEOUT_SET, checkBox.isChecked());
		
		if (checkBox.isChecked()) {
			bundle.putInt(TIMEOUT_VALUE, spinner.getSelectedItemPosition());
		}

		returnIntent.putExtra("com.soldevo.locale.intent.extra.BUNDLE",
				bundle);
		
		// The blurb has two lines: the switch label with on, off or not-applicable text, then the
		// timeout label with the selected spinner entry or not-set text; SWITCH_NA with the box
		// unchecked gives the not-applicable and not-set strings.
		String displayedText = getString(R.string.switch_colon);
		
		displayedText += " ";
		
		if (targetState == SWITCH_ON) {
			displayedText += getString(R.string.on);
		} else if (targetState == SWITCH_OFF) {
			displayedText += getString(R.string.off);
		} else {
			displayedText += getString(R.string.not_applicable);
		}

		displayedText += "\n";
		
		displayedText += getString(R.string.timeout_colon);
		
		displayedText += " ";
		
		if (checkBox.isChecked()) {
			// Shows the spinner's displayed text, while the bundle keeps only its position.
			displayedText += adapter.getItem(spinner.getSelectedItemPosition());
		} else {
			displayedText += getString(R.string.not_set);
		}

		
		returnIntent.putExtra("com.soldevo.locale.intent.extra.BLURB",
				displayedText);
		
		setResult(RESULT_OK, returnIntent);
		}
		super.finish();
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean output = true;
		
		switch (item.getItemId()) {
		// The flag must be set before finish(), since finish() reads it to return RESULT_CANCELED
		// with no data.
		case (R.id.menu_dontsave): {
			mIsCancelled = true;
			finish();
			break;
		}
		case (R.id.menu_save): {
			finish();
			break;
		}
		default: {
			output = super.onMenuItemSelected(featureId, item);
			break;
		}
		}
		
		return output;



	}

}
