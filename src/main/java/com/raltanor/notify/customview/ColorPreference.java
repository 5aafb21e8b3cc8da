/*
 * A preference row that shows a colour swatch with its title and edits an int colour stored under
 * its key in the default SharedPreferences. getView inflates the row once and reuses it, rereading
 * the saved colour each time and falling back to defValue. A click opens a ColorSelectorDialog
 * seeded with that colour. The dialog's colorChanged callback commits the choice and repaints the
 * swatch through invalidate.
 */
package com.raltanor.notify.customview;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltanor.notify.R;
import com.raltanor.notify.customview.colorpicker.ColorSelectorDialog;

public class ColorPreference extends Preference implements ColorSelectorDialog.OnColorChangedListener{
			
		int mColor;
		View preview;
		/**
		 * The colour used while the key has nothing saved. It is set by the only constructor.
		 */
		int defValue = 0;
		LinearLayout linearLayout;
		
		public ColorPreference(Context context, int defValue) {
			super(context);
			this.defValue = defValue;
		}	
					
		@Override
		public View getView(View convertView, ViewGroup parent) {
			if (linearLayout == null){
				linearLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.color_picker_pref_view, null); 		
			}
			if (preview == null){
				preview = linearLayout.findViewById(R.id.preview);
			}			
			mColor = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(getKey(), defValue);
			preview.setBackgroundColor(mColor);
			TextView titleView = ((TextView)linearLayout.findViewById(R.id.prefTextView));
			titleView.setText(getTitle());
			linearLayout.invalidate();
			return linearLayout;
		}
		
		@Override
		protected void onClick() {
			mColor = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(getKey(), defValue);
			ColorSelectorDialog theDialog = new ColorSelectorDialog(getContext(), this, mColor);	
			theDialog.show();
		}	

		@Override
		public void colorChanged(int color) {
			// commit() writes synchronously, so the new value is stored before invalidate reads it
			// back.
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt(getKey(), color).commit();
			this.invalidate();		
		}	
		
		public void invalidate() {
			// Before the first getView there is no row yet, so this does nothing. The next getView
			// reads the saved colour anyway.
			if (linearLayout != null){
				preview = linearLayout.findViewById(R.id.preview);
				// With no saved value this falls back to the last read mColor, not defValue.
				preview.setBackgroundColor(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(getKey(), mColor));
				linearLayout.invalidate();
			}
		}
		

	}
