/*
 * Holds the views of one settings row so they are looked up once and reused. setIconDotView marks
 * the chosen form by showing its label white at 14dip and the other label darker gray at 10dip.
 */
package com.raltanor.notify.customview.classes;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltanor.notify.R;

public class NotificationsViewHolder {
	public CheckBox checkbox;
	public TextView text;
	public TextView summary;
	public RelativeLayout iconRL;
	public RelativeLayout colorRL;
	public View color;
	public TextView icon;
	public TextView dot;
	public RelativeLayout deleteRL;

	/**
	 * Model calls this after each icon/dot toggle.
	 */
	public void setIconDotView(Resources resources, boolean isIcon) {
		if (isIcon) {
			dot.setTextColor(resources.getColor(R.color.darker_gray));
			dot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

			icon.setTextColor(resources.getColor(R.color.white));
			icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		} else {
			dot.setTextColor(resources.getColor(R.color.white));
			dot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

			icon.setTextColor(resources.getColor(R.color.darker_gray));
			icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		}

	}
}
