/*
 * Shows per-app settings for the package named by the intent extra "package", which also keys
 * every preference this screen reads or writes. The icon view shows the custom image whose URI is
 * stored under the package name, or else the installed app's own icon. Tapping the icon offers
 * reset or a picker whose result comes back through onActivityResult. The filter dialog stores a
 * text and an exclude flag under suffixed keys, and the launch button is handed to
 * LaunchPackageSetter, which also gets its picker result through onActivityResult.
 */
package com.raltanor.notify.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.utils.LaunchPackageSetter;

public class CustomMonitoredApps extends Activity implements View.OnClickListener {

	private String packageName;
	private ImageView imageView;
	private Button filterButton;
	DisplayMetrics dm;
	private Button launchButton;
	LaunchPackageSetter launchPackageSetter;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// The package name read here prefixes each preference key below, so the whole screen works
		// on one app's settings.
		packageName = getIntent().getExtras().getString("package");
		
		LayoutInflater inflator = getLayoutInflater();
		View view = inflator.inflate(R.layout.custom_monitored_app, null);
		
		LinearLayout launchLayout = (LinearLayout) view.findViewById(R.id.launchapp_layout);
		// Inflating launch_app_layout into launchapp_layout inside the same tree lets the lookup
		// of R.id.launch below find the button before setContentView.
		inflator.inflate(R.layout.launch_app_layout, launchLayout);
		
		
		imageView = (ImageView) view.findViewById(R.id.icon);
		filterButton = (Button) view.findViewById(R.id.filter);
		launchButton = (Button) view.findViewById(R.id.launch);
		
		// The key "launchedMonitored|" plus the package gives each monitored app its own launch
		// setting. The setter must exist before onActivityResult routes REQUEST_PACKAGE to it.
		launchPackageSetter = new LaunchPackageSetter(launchButton, this, packageName, "launchedMonitored|"+packageName);

		setContentView(view);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default "" means no custom image; loading it in onStart redraws the icon each time
		// the screen becomes visible again.
		String customImage = prefs.getString(packageName, "");
		setBackgroundImage(customImage);
		imageView.setOnClickListener(this);
		filterButton.setOnClickListener(this);
		dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Picks the drawable in steps: a non-empty URI is decoded through AppsList.getImage, and if
	 * that yields null the app icon is used; an empty URI goes straight to the app icon. If the
	 * icon is also missing, only a log line is written and the view keeps its current background.
	 */
	private void setBackgroundImage(String imageUri) {
		Drawable imageToDisplay = null;
		if (!imageUri.equals("")) {
			imageToDisplay = AppsList.getImage(Uri.parse(imageUri), this);
			if (imageToDisplay == null) {
				imageToDisplay = loadDefaultIcon();
			}
		} else {
			imageToDisplay = loadDefaultIcon();
		}
		if (imageToDisplay != null) {
			imageView.setBackgroundDrawable(imageToDisplay);
		} else {
			MainService.print("image not loaded !");
		}
	}

	/**
	 * Returns null when the package is not installed; the exception is only logged.
	 */
	private Drawable loadDefaultIcon() {
		Drawable temp = null;
		try {
			temp = getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return temp;
	}

	/**
	 * Both values are item indices in the icon menu, and CUSTOM is also the request code for the
	 * image picker.
	 */
	static final int CUSTOM = 1;
	static final int RESET = 0;

	/**
	 * Only the filter button is handled among buttons; any ImageView click opens the icon menu.
	 */
	public void onClick(View v) {
		if (v instanceof Button) {
			if (v.getId() == R.id.filter)
				setTextFilter();
		} else if (v instanceof ImageView)
			changeImageButtonClicked();
	}

	private void setTextFilter() {
		
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.app_text_filter_dialog);
		final EditText editText = (EditText) dialog.findViewById(R.id.filterText);
		// The dialog is prefilled from the stored values, with "" and false when nothing was saved
		// yet.
		String text = PreferenceManager.getDefaultSharedPreferences(this).getString(packageName+"|text", "");
		editText.setText(text);
		final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.exclude);
		boolean isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(packageName+"|exclude", false);
		checkBox.setChecked(isChecked);

		Button buttonOK = (Button) dialog.findViewById(R.id.OK_Button);
		Button buttonCancel = (Button) dialog.findViewById(R.id.Cancel_Button);

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		buttonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is stored until OK, so Cancel leaves both the text and the exclude flag
				// as they were.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putString(packageName + "|text", editText.getText().toString()).commit();
				editor.putBoolean(packageName + "|exclude", checkBox.isChecked()).commit();
				editor.commit();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void changeImageButtonClicked() {
		// Item order must match RESET = 0 and CUSTOM = 1, because the chosen index goes straight
		// into imagePopupSelectionMade.
		final CharSequence[] myarray = new CharSequence[] { getString(R.string.apps_list_reset_icon), getString(R.string.apps_list_select_image), };

		AlertDialog d = new AlertDialog.Builder(this).setItems(myarray, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				imagePopupSelectionMade(which);
			}
		}).create();
		d.show();

	}

	/**
	 * Index 0 removes the stored URI and redraws with the app icon; index 1 opens a chooser for
	 * any image type, whose answer arrives in onActivityResult under CUSTOM.
	 */
	private void imagePopupSelectionMade(int which) {
		switch (which) {
		case RESET: { // reset
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove(packageName).commit();
			Toast.makeText(this, R.string.apps_list_image_reset, Toast.LENGTH_SHORT).show();
			setBackgroundImage("");
			break;
		}
		case CUSTOM: { // custom
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, getString(R.string.apps_list_select_picture)), CUSTOM);
			break;
		}
		}
	}

	/**
	 * LaunchPackageSetter.REQUEST_PACKAGE is routed to launchPackageSetter below. It must differ
	 * from this value, since duplicate case labels do not compile.
	 */
	static final int REQUEST_IMAGE = CUSTOM;
	
	/**
	 * Only RESULT_OK is acted on, so a canceled picker leaves the stored image unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MainService.print("onactivityresult");
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_IMAGE:
				Uri selectedImage = null;
				try {
					// If reading the URI throws, for example because data is null, the stored
					// image is cleared and the switch is left.
					selectedImage = data.getData();
				} catch (Exception ex) {
					PreferenceManager.getDefaultSharedPreferences(this).edit().remove(packageName).commit();
					break;
				}
				MainService.print("select image URI: " + selectedImage.toString());
				Drawable d = AppsList.getImage(selectedImage, this);
				if (d != null) {
					MainService.print("Image successfully created");
					// Both intrinsic sides must be below 300: a 256x256 image is stored and shown,
					// while 320x200 fails on width and only raises a dialog, keeping the previous
					// image.
					if (d.getIntrinsicHeight() < 300 && d.getIntrinsicWidth() < 300) {
						PreferenceManager.getDefaultSharedPreferences(this).edit().putString(packageName, selectedImage.toString()).commit();
						Toast.makeText(this, R.string.apps_list_image_success, Toast.LENGTH_SHORT).show();

						setBackgroundImage(selectedImage.toString());
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getString(R.string.apps_list_image_large));
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.ok, null);
						builder.create();
						builder.show();
					}
				} else {
					// An image that cannot be decoded clears the stored URI, though the view keeps
					// what it already showed until the next onStart.
					PreferenceManager.getDefaultSharedPreferences(this).edit().remove(packageName).commit();
					MainService.print("Couldn't create image");
				}
				break;
			case LaunchPackageSetter.REQUEST_PACKAGE: {
				launchPackageSetter.onActivityResult(data);
				break;
			}
			}
		}
	}

}
