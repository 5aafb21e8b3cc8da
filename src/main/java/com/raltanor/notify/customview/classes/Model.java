/*
 * Holds the state of one settings row and reacts to its widgets: the row's checkbox, icon/dot
 * toggle, colour swatch and delete area use this object as their listener. The def setters read
 * current values from the default SharedPreferences, so each pref-key setter must run before its
 * matching def setter. Changes go out through OnSavePrefsListener. Ticks of the charge and chat
 * rows also reach MainService and ChargingReceiver. The view holder of the last clicked row is
 * kept, so a colour picked in the dialog can be shown on that row.
 */
package com.raltanor.notify.customview.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.activities.Notifications;
import com.raltanor.notify.customview.colorpicker.ColorSelectorDialog;
import com.raltanor.notify.receivers.ChargingReceiver;

/**
 * Backs one row of a settings list and handles its clicks, checkbox changes and colour picks.
 * Reads come straight from the default SharedPreferences, and writes go through
 * OnSavePrefsListener; only a chat tick is also committed directly, before the observer reads it.
 */
public class Model implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		ColorSelectorDialog.OnColorChangedListener {

	/**
	 * Sentinel for typeOfNotification meaning the row is neither the charge nor the chat entry, so
	 * onCheckedChanged runs only its save step.
	 */
	private static final short NO_TYPE = 100;

	private String title;
	private String summary;

	private String packageName;
	private boolean isEnabled; // enabled pref
	private boolean isCheckBoxDisabled;
	private boolean isWrite;
	private short type;
	private int color;
	private short typeOfNotification;
	private boolean isIcon;
	private Context context;

	private OnDeleteListener onDeleteListener;
	private OnSavePrefsListener savePrefsListener;

	private String colorPref;
	private String isEnabledPref;
	private String isIconPref;
	private Boolean defEnabled;
	private Boolean defIconEnabled;
	private int defColor;

	private NotificationsViewHolder vh;
	SharedPreferences prefs;

	public Model(String title, OnSavePrefsListener onSavePrefsListener,
			Context c) {

		prefs = PreferenceManager.getDefaultSharedPreferences(c);
		this.title = title;
		this.isEnabled = false;
		// Saving is on by default; setWrite(false) lets a caller change the checkbox without the
		// change being written or handed to the chat observer.
		isWrite = true;

		this.type = Notifications.TYPE_FULL;
		this.color = 0;
		savePrefsListener = onSavePrefsListener;
		context = c;
		typeOfNotification = NO_TYPE;
		isCheckBoxDisabled = false;

	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
		this.onDeleteListener = onDeleteListener;
	}

	public boolean isWrite() {
		return isWrite;
	}

	public void setWrite(boolean isWrite) {
		this.isWrite = isWrite;
	}

	public void setColorPref(String colorPref) {
		this.colorPref = colorPref;
	}

	public void setIsEnabledPref(String isEnabledPref) {
		this.isEnabledPref = isEnabledPref;
	}

	public void setIsIconPref(String isIconPref) {
		this.isIconPref = isIconPref;
	}

	/**
	 * Reads the stored colour under colorPref, falling back to defColor, so setColorPref must be
	 * called first; the same order holds for setDefEnabled after setIsEnabledPref and
	 * setDefIconEnabled after setIsIconPref.
	 */
	public void setDefColor(int defColor) {
		this.defColor = defColor;
		color = prefs.getInt(colorPref, this.defColor);
	}

	public void setDefEnabled(Boolean defEnabled) {
		this.defEnabled = defEnabled;
		isEnabled = prefs.getBoolean(isEnabledPref, this.defEnabled);
	}

	public void setDefIconEnabled(Boolean defIconEnabled) {
		this.defIconEnabled = defIconEnabled;
		isIcon = prefs.getBoolean(isIconPref, this.defIconEnabled);
	}

	/**
	 * Receives the writes made from clicks, ticks and colour picks, keyed by the pref names set on
	 * this row.
	 */
	public interface OnSavePrefsListener {
		public void saveBoolean(String key, boolean value);

		public void saveInt(String key, int value);
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public boolean isSelected() {
		return isEnabled;
	}

	public void setSelected(boolean selected) {
		isEnabled = selected;
	}

	public void setType(short type) {
		this.type = type;
	}

	public short getType() {
		return type;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setIsIcon(boolean isIcon) {
		this.isIcon = isIcon;
	}

	public boolean isIcon() {
		return isIcon;
	}

	public short getTypeOfNotification() {
		return typeOfNotification;
	}

	public void setTypeOfNotification(short typeOfNotification) {
		this.typeOfNotification = typeOfNotification;
	}

	public boolean isCheckBoxDisabled() {
		return isCheckBoxDisabled;
	}

	public void setCheckBoxDisabled(boolean isCheckBoxDisabled) {
		this.isCheckBoxDisabled = isCheckBoxDisabled;
	}

	@Override
	public void onClick(View v) {
		// The clicked view carries the row's NotificationsViewHolder as its tag. It is kept so
		// colorChanged can repaint that row's swatch once the dialog reports a pick, and the
		// dialog opens on the current colour.
		if (v.getId() == R.id.colorRL) {
			vh = (NotificationsViewHolder) v.getTag();
			ColorSelectorDialog theDialog = new ColorSelectorDialog(context,
					this, color);
			theDialog.show();
		} else if (v.getId() == R.id.iconRL) {
			vh = (NotificationsViewHolder) v.getTag();
			// Flips between icon and dot: the new value is saved, stored on this row, announced by
			// a toast and then shown by restyling the two labels.
			if (this.isIcon()) {
				savePrefsListener.saveBoolean(isIconPref, false);
				this.setIsIcon(false);
				Toast.makeText(context, R.string.chose_dot, Toast.LENGTH_SHORT)
						.show();
			} else {
				savePrefsListener.saveBoolean(isIconPref, true);
				this.setIsIcon(true);
				Toast.makeText(context, R.string.chose_icon, Toast.LENGTH_SHORT)
						.show();
			}
			vh.setIconDotView(context.getResources(), this.isIcon());
		} else if (v.getId() == R.id.deleteRL) {
			// Deletion is keyed by packageName, so it must be set on rows that show a delete area.
			onDeleteListener.deleteEntry(packageName);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The enabled state is updated even when isWrite is false, so a row being bound still
		// reports the right isSelected value.
		setSelected(buttonView.isChecked());
		if (isWrite())
			savePrefsListener.saveBoolean(isEnabledPref, isChecked);
		// Unticking the charge entry also clears both charging100 flags and disables the charging
		// receiver. The service instance may not exist, hence the null check.
		if (typeOfNotification == Notifications.CHARGE && !isChecked) {
			if (MainService.mainService != null)
				MainService.mainService.unregisterChargingReceiver();
			savePrefsListener.saveBoolean("charging100Disable", false);
			savePrefsListener.saveBoolean("charging100Enable", false);
			ChargingReceiver.setEnable(false);
			MainService.is100Charging = false;
		}
		// Ticking or unticking the chat entry registers or unregisters the service's chat
		// observer, as Preference's listener does for gtalkEnable. Only a written change is handed
		// on, since binding a row fires this too. The observer reads gtalkEnable itself while the
		// save above runs on another thread, so a tick is committed here first.
		if (typeOfNotification == Notifications.GTALK && isWrite() && MainService.mainService != null) {
			if (!isChecked)
				MainService.mainService.unregisterGtalkContentObserver();
			else if (!MainService.mainService.isGtalkObserverEnabled()) {
				prefs.edit().putBoolean("gtalkEnable", true).commit();
				MainService.mainService.registerGtalkContentObserver();
			}
		}
	}

	@Override
	public void colorChanged(int color) {
		// Uses the view holder captured by the colorRL click that opened the dialog, then stores
		// and saves the colour.
		vh.color.setBackgroundColor(color);
		this.setColor(color);
		savePrefsListener.saveInt(colorPref, color);
	}

	/**
	 * Called with the row's packageName when its delete area is clicked.
	 */
	public interface OnDeleteListener {
		public void deleteEntry(String packageName);
	}

}
