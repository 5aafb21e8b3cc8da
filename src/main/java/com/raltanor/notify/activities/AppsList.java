/*
 * Lets the user tick which installed apps are monitored and set per-app options. Ticked package
 * names live in savedPrefs and are saved by WriteToDB as one ",,,"-joined string under
 * "monitoredApps" in the default SharedPreferences, after which MainService.mainService is asked
 * to reload them if it exists. onStart reads that string back and starts a background load of
 * installed apps. When the load finishes, postResults ticks the saved rows and adds a long-press
 * menu. Through that menu each app's icon image URI (keyed by package name) and its text filter
 * ("<package>|text", "<package>|exclude") are stored.
 */
package com.raltanor.notify.activities;

import static com.raltanor.notify.MainService.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.services.AccessibilityService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsList extends Activity {

	// contextual menu items
	private static final int CONTEXT_MENU_RESET = 0; 
	private static final int CONTEXT_MENU_CHOOSE = 1; 
	private static final int CONTEXT_MENU_TEXTFILTER = 2; 
	/**
	 * Request code for the image picker; onActivityResult matches on it.
	 */
	private static final int SELECT_IMAGE = 3;

	/**
	 * Joins package names into one stored string, e.g. "a.b" and "c.d" become "a.b,,,c.d".
	 */
	private static final String SEPARATOR = ",,,";

	ListView lv;
	ArrayAdapter<String> myAdapter;
	List<PackageInfo> packs = null;
	ArrayList<String> listOfApps; // list of names of apps on phone
	ArrayList<String> listOfPackages; // list of packages
	String savedPreferenceString;
	/**
	 * In-memory list of monitored package names; it is the list that WriteToDB serialises.
	 */
	ArrayList<String> savedPrefs;
	Handler handler;
	ProgressDialog progressDialog;
	Button unselectAllBtn;
	/**
	 * Static, so the scroll position outlives this activity instance; 0 means nothing to restore.
	 */
	static int listViewIndex;
	/**
	 * Package whose image is being picked; set before the picker starts and read when its result
	 * arrives.
	 */
	String tempItem = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; it enables the title-bar spinner that runPopulator
		// turns on.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.app_list);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Rebuilt from preferences on every start, so unsaved in-memory changes from an earlier
		// start are replaced.
		savedPrefs = new ArrayList<String>();
		savedPreferenceString = PreferenceManager.getDefaultSharedPreferences(this).getString("monitoredApps", "");
		// A stored value containing this marker is discarded and treated as an empty list.
		if (savedPreferenceString.contains("OV=I=XseparatorX=I=VO"))
		{
			savedPreferenceString = "";
		}		

		// An empty preference yields null here, leaving savedPrefs empty.
		String[] savedArray = parseStoredValue(savedPreferenceString);
		if (savedArray != null)
		{
			for (int i=0; i < savedArray.length; i++)
			{
				savedPrefs.add(savedArray[i]);
			}	
		}

		handler = new Handler();

		// The prompt appears on every start while the accessibility flag is false.
		if (AccessibilityService.isAccessibilityStarted == false)
		{
				showAccessibilityDialog();
		}
		
		lv = (ListView) findViewById(R.id.app_listview);
		// lv must be assigned first, because postResults later attaches the adapter to it and
		// ticks its rows.
		runPopulator();


		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int listNumber, long arg3) {

				
				// This dialog is dismissed by WriteToDB.onPostExecute once the save finishes.
				progressDialog = ProgressDialog.show( AppsList.this, "", getString(R.string.saving_please_wait), true );

				ListView lv2 = (ListView) findViewById(R.id.app_listview);

				print("click: " + listNumber + " arg3=" + arg3 + " package=" + listOfPackages.get(listNumber));

				// isItemChecked tells whether the row is ticked now; a ticked row adds its
				// package, otherwise the package is removed from savedPrefs.
				if (lv2.isItemChecked(listNumber))
				{
					// mark  new one

					savedPrefs.add(listOfPackages.get(listNumber));
					
					// if accessibility service isn't started, prompt to enable it
					if (AccessibilityService.isAccessibilityStarted == false)
					{
							showAccessibilityDialog();
					}

					new WriteToDB().execute(savedPrefs);

				}
				else
				{
					for (int i=0; i < savedPrefs.size(); i++)
					{
						// On a match the entry is removed and a save is started right after that
						// removal.
						if (listOfPackages.get(listNumber).equals(savedPrefs.get(i)))
						{
							// if theres a match, save and delete

							savedPrefs.remove(i); 

							new WriteToDB().execute(savedPrefs);


						}
					}
				}

			}
		}


				);



		unselectAllBtn = (Button) findViewById(R.id.unselect_all);

		// do something when clicked
		unselectAllBtn.setOnClickListener(new View.OnClickListener() {

			// action when clicked
			public void onClick(View arg0) {

				// Disabled until WriteToDB.onPostExecute re-enables it, so the button cannot start
				// a second clear mid-save.
				unselectAllBtn.setEnabled(false);

				progressDialog = ProgressDialog.show( AppsList.this, "", getString(R.string.saving_please_wait), true );

				ListView lv2 = (ListView) findViewById(R.id.app_listview);

				// listOfPackages stays null until the loader has run, so the rows are unticked
				// only once it exists.
				if (listOfPackages != null)
				{
					for (int i=0; i < listOfPackages.size(); i++)
					{
						if (lv2.isItemChecked(i))
						{
							lv2.setItemChecked(i,false);
						}
					}
				}

				savedPreferenceString = ""; // clear the string that gets saved
				savedPrefs.clear(); // remove from list

				// Saving the empty list stores "" under "monitoredApps".
				new WriteToDB().execute(savedPrefs);



			}
		}


				);




	}	


	@Override
	protected void onPause()
	{ 
		super.onPause();
		
		// Remembers the first visible row so a later resume or reload can scroll back to it.
		listViewIndex = lv.getFirstVisiblePosition();
		print("on pause and index: " + listViewIndex);
	}

	@Override

	protected void onResume()
	{
		super.onResume();

		// The list may still have no adapter here, so postResults repeats this restore once the
		// adapter is attached.
		if (listViewIndex != 0)
		{
			lv.setSelectionFromTop(listViewIndex, 0);
		}
		print("on resume and index: " + listViewIndex);
		
	}


	protected void showAccessibilityDialog() {
   	    // The URL string is appended to the question, and Linkify turns it into a clickable span.
   	    final SpannableString s = new SpannableString(getString(R.string.other_question_popup) + getString(R.string.faq10_url));
		Linkify.addLinks(s, Linkify.WEB_URLS); 
		AlertDialog d = new AlertDialog.Builder(this)
		.setMessage(s)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int id)
			{
				try {
					// If no activity handles the settings action, an alert says accessibility is
					// not available.
					startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
				} catch (ActivityNotFoundException anfe) {
					new AlertDialog.Builder(AppsList.this)
					.setTitle(android.R.string.dialog_alert_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.accessibility_not_avaialble)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null).show();
				}
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int id)
			{
			}
		})
		.create();
		// The message view exists only after show, so the movement method that makes the link
		// tappable is set afterwards.
		d.show();
		((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}



	private void runPopulator()
	{		 
		setProgressBarIndeterminateVisibility(true);
		// The modal dialog blocks clicks on the list until postResults dismisses it.
		progressDialog = ProgressDialog.show( this, "", getString(R.string.please_wait), true );


		Thread populatorThread = new Thread (new Runnable() 
		{

			public void run()
			{ 

				final PackageManager pm;
				pm = getPackageManager();
				packs = getBaseContext().getPackageManager().getInstalledPackages(0);
				Comparator<PackageInfo> comparator;
				// Labels are compared as their text, so styled labels sort with the rest.
				try
				{
					comparator = new Comparator<PackageInfo>() {

						@Override
						public int compare(PackageInfo object1, PackageInfo object2) {
							String name1 = object1.applicationInfo.loadLabel(pm).toString();
							String name2 = object2.applicationInfo.loadLabel(pm).toString();
							return name1.compareToIgnoreCase(name2);
						}

					};
					Collections.sort( packs, comparator);
				}
				catch (ClassCastException f){}


				if (packs != null)
				{
					listOfApps = new ArrayList<String>(packs.size());
					listOfPackages = new ArrayList<String>(packs.size());

					for(int i=0; i < packs.size(); i++) 
					{

						PackageInfo p = packs.get(i);

						if ((p.versionName == null) || (p.packageName == null))
						{ continue; }		

						// a styled label is listed as its text


						try
						{
							listOfApps.add(p.applicationInfo.loadLabel(pm).toString());
							// Added together, so listOfApps and listOfPackages stay index-aligned
							// with the list rows.
							listOfPackages.add(p.packageName);				        		         		

						}
						catch (ClassCastException e)
						{}

					}			
				}

				// The multiple-choice row layout gives each row the check mark that the click
				// handler reads.
				myAdapter = new ArrayAdapter<String>(AppsList.this, android.R.layout.simple_list_item_multiple_choice,
						listOfApps);

				// handler was created in onStart on the main thread, so postResults runs there.
				handler.post(postResults);

			}
		}

				);

		populatorThread.start();
	}


	private Runnable postResults = new Runnable() {

		public void run() {
			// With no package list, no adapter or menu is installed and the dialog stays up.
			if (packs != null) {

				AppsList.this.setProgressBarIndeterminateVisibility(false);


				// Posted first so it runs before the tick runnables posted below, which need the
				// adapter in place.
				lv.post(new Runnable() {
					public void run()
					{
						lv.setAdapter(myAdapter); 
						lv.setItemsCanFocus(false);


						// restore the previous scroll position
						if (listViewIndex != 0)
						{
							lv.setSelectionFromTop(listViewIndex, 0);
						}

					
					}    
				});


				// Compares each row's package with each saved name; with rows ["a","b","c"] and
				// savedPrefs ["c"], only row 2 is ticked.
				for (int i=0; i < listOfPackages.size(); i++)
				{
					for (int j=0; j < savedPrefs.size(); j++)
					{
						// if membership is found, mark list
						if (listOfPackages.get(i).equals(savedPrefs.get(j)))
						{
							// Copied into a final local so the posted runnable sees this row's
							// index.
							final int x = i;

							lv.post(new Runnable() {
								public void run()
								{
									lv.setItemChecked(x, true);

								}    
							});
						}

					}					
				}


				try{
					if (progressDialog != null) { progressDialog.dismiss(); }
				} catch ( IllegalArgumentException e ) {}




				// The item ids added here are the ones onContextItemSelected switches on.
				lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
					{
						menu.setHeaderTitle(getString(R.string.options));

						// create a menu item to reset image
						menu.add( Menu.NONE, CONTEXT_MENU_RESET, 0, getString(R.string.apps_list_reset_icon));
						// select image
						menu.add( Menu.NONE, CONTEXT_MENU_CHOOSE, 0, getString(R.string.apps_list_select_image));
						// text filter
						menu.add( Menu.NONE, CONTEXT_MENU_TEXTFILTER, 0, getString(R.string.text_filter_title));

					}
				});    




			}
		}

	};

	/**
	 * "" gives null; otherwise the value is split on the separator, so "a,,,b" gives ["a","b"].
	 */
	public static String[] parseStoredValue( CharSequence val )  {
		return "".equals( val ) ? null : ((String)val).split( SEPARATOR ) ;
	}


	@Override
	public void onStop()
	{
		super.onStop();



	}



	// capture what option is selected
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		// menuInfo.position is the long-pressed row, used as an index into listOfPackages.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();

		switch (aItem.getItemId())
		{
		case CONTEXT_MENU_RESET:

			// wipe away the current preference!

			print("Reset entry: " + listOfPackages.get(menuInfo.position));

			// The package-name key holds the chosen image URI, so removing it drops that app's
			// custom image.
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove(listOfPackages.get(menuInfo.position)).commit();

			tempItem = "";

			Toast.makeText(this, R.string.apps_list_image_reset, Toast.LENGTH_SHORT).show();

			return true;	 

		case CONTEXT_MENU_CHOOSE:

			// this will lead to onActivityResult()
			
			print("Clicked");
			print("Position" + menuInfo.position);
			print("Item: " + listOfPackages.get(menuInfo.position));

			// Kept in a field because the picker result arrives in onActivityResult with no row
			// position.
			tempItem = listOfPackages.get(menuInfo.position);

			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Wraps ACTION_GET_CONTENT for images in a chooser; the result returns with request
			// code SELECT_IMAGE.
			startActivityForResult(Intent.createChooser(intent, getString(R.string.apps_list_select_picture)), SELECT_IMAGE);

			return true;



		case CONTEXT_MENU_TEXTFILTER:


			// Copied to a final local so the OK listener can use it after this method returns.
			final int position = menuInfo.position;

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			dialog.setContentView(R.layout.app_text_filter_dialog);
			
			
			final EditText editText = (EditText) dialog.findViewById(R.id.filterText);

			// The filter text defaults to "" and the exclude flag to false when nothing is stored
			// for this package.
			String text = PreferenceManager.getDefaultSharedPreferences(this).getString(listOfPackages.get(menuInfo.position)+"|text", "");
			editText.setText(text);
			
			
			final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.exclude);
			boolean isChecked = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(listOfPackages.get(position)+"|exclude", false);
			checkBox.setChecked(isChecked);
			

			Button buttonOK = (Button) dialog.findViewById(R.id.OK_Button);
			Button buttonCancel = (Button) dialog.findViewById(R.id.Cancel_Button);
			buttonCancel.setOnClickListener(new View.OnClickListener() {				//what to do when cancel clicked!
				@Override
				public void onClick(View v) {
					dialog.dismiss();				//dismiss dialog
				}
			});
			buttonOK.setOnClickListener(new View.OnClickListener() {				//what to do when OK clicked!
				@Override
				public void onClick(View v) {
					// Both the filter text and the exclude flag are written, under the same keys
					// the dialog was loaded from.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppsList.this).edit();  //save texts
					// Save string
					editor.putString(listOfPackages.get(position)+"|text", editText.getText().toString()).commit();
					
					// Save exclude flag
					editor.putBoolean(listOfPackages.get(position)+"|exclude", checkBox.isChecked()).commit();
					editor.commit();
					dialog.dismiss();
				}
			});
			
			
			dialog.show();
			return true;

		}

		return false;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

		print("onactivityresult");

		// Only the image picker's result is handled; any result code other than RESULT_OK leaves
		// preferences unchanged.
		switch(requestCode) { 
		case SELECT_IMAGE:
			if(resultCode == RESULT_OK){  


				Uri selectedImage;


				try
				{
					// A null result intent, or one with no data URI, throws here. The catch path
					// then clears the stored image for tempItem.
					selectedImage = imageReturnedIntent.getData(); // get URI
					if (selectedImage == null)
						throw new IllegalArgumentException("no image picked");
				}			
				catch (Exception e)
				{
					// if action was cancelled, just remove current saved preference
					PreferenceManager.getDefaultSharedPreferences(this).edit().remove(tempItem).commit();

					return;
				}




				print("select image URI: " + selectedImage.toString());

				// getImage returns null when the image cannot be opened or decoded, which leads to
				// the removal branch below.
				Drawable d = getImage(selectedImage,this);

				if (d != null)
				{
					print("Image successfully created");

					// Both intrinsic sizes must be under 300 px: 200×250 is stored, while 300×100
					// is refused with an alert and the previous value is kept.
					if ((d.getIntrinsicHeight() < 300) && (d.getIntrinsicWidth() < 300))
					{
						// save image
						PreferenceManager.getDefaultSharedPreferences(this).edit().putString(tempItem, selectedImage.toString()).commit();
						Toast.makeText(this, R.string.apps_list_image_success, Toast.LENGTH_SHORT).show();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getString(R.string.apps_list_image_large));
						builder.setCancelable(true);
						builder.setPositiveButton(R.string.ok, null);
						builder.create();
						builder.show();
					}

				}
				else
				{
					// if the image couldn't be loaded, remove current saved preference
					PreferenceManager.getDefaultSharedPreferences(this).edit().remove(tempItem).commit();

					print("Couldn't create image");
				}


			}
		}
	}


	/**
	 * content and file URIs are opened through the ContentResolver and decoded from the stream;
	 * any other scheme's full string is passed to createFromPath. Returns null when the image
	 * cannot be read; after an OutOfMemoryError d keeps the null it was given first.
	 */
	public static Drawable getImage(Uri path, Context context) 
	{

		Drawable d;

		String scheme = path.getScheme();
		if ("content".equals(scheme) || "file".equals(scheme)) 
		{
			d = null;
			try
			{
				InputStream in = context.getContentResolver().openInputStream(path);
				// closed on success or failure
				try
				{
					d = Drawable.createFromStream(in, null);
				}
				finally
				{
					// Runs whether or not decoding succeeded, so the stream is closed either way.
					in.close();
				}
			}
			catch (Exception e)
			{
				print("ERROR: Unable to open content in AppsList");
				d = null;
			}
			catch (OutOfMemoryError e)
			{
				// do nothing
			}
		}
		else
		{
			d = Drawable.createFromPath(path.toString());
		}




		return d;
	}


	/**
	 * Joins and commits the list off the main thread, then, on the main thread, dismisses the
	 * saving dialog and re-enables the clear button.
	 */
	private class WriteToDB extends AsyncTask<ArrayList<String>, Void, Void>
	{
		protected Void doInBackground( ArrayList<String>... input )
		{

			// This is the savedPrefs list the caller passed in, the same object, not a copy.
			ArrayList<String> saved = input[0]; 
			int i;

			savedPreferenceString = "";
			for (i=0; i < saved.size(); i++)
			{
				// The last name gets no separator: ["a","b","c"] becomes "a,,,b,,,c", and an empty
				// list becomes "".
				if (i == saved.size() - 1)
				{
					// if at end, do not add separator
					savedPreferenceString += saved.get(i);
				}
				else
				{
					savedPreferenceString += saved.get(i) + SEPARATOR;
				}
			}	 


			// save changes
			PreferenceManager.getDefaultSharedPreferences( AppsList.this )
			.edit()
			.putString( "monitoredApps", savedPreferenceString )
			.commit();

			print("saved prefs=" + savedPreferenceString);





			// Skipped when mainService is null; otherwise the service rereads the monitored apps
			// right after the commit.
			if (MainService.mainService != null)
			{
				MainService.mainService.populateMonitoredApps();
			}

			
			return null;
		}


		protected void onPostExecute(Void result)
		{

			// Dismisses the dialog shown by the click handler or the clear button that started
			// this save.
			progressDialog.dismiss();
			unselectAllBtn.setEnabled(true);
		}



	}





}
