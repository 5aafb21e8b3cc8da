/*
 * Shows the user's list of monitored packages, lets them add one through AppSelector, delete one
 * after a confirmation, or open CustomMonitoredApps for one. The list is kept in default shared
 * preferences under monitoredApps. onResume shows a wait dialog and reads the stored string into
 * savedPrefs on a background thread, then posts postFinished to mHandler, which builds the adapter
 * from getModel and dismisses the dialog. savedPrefs is the in-memory list that loading, adding
 * and deleting all share, and every change is written back by WriteToDB. mHandler is created in
 * onStart, so it exists before onResume uses it.
 */
package com.raltanor.notify.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.customview.classes.InteractiveArrayAdapter;
import com.raltanor.notify.customview.classes.Model;
import com.raltanor.notify.customview.classes.NotificationsViewHolder;
import com.raltanor.notify.services.AccessibilityService;
import com.raltanor.notify.utils.SavePrefs;

import java.util.ArrayList;
import java.util.List;

public class MonitoredApps extends Activity 
		implements Model.OnSavePrefsListener, Model.OnDeleteListener, AdapterView.OnItemClickListener{
	
	/**
	 * Joins package names in the stored string: for [a, b, c] WriteToDB writes a,,,b,,,c, with no
	 * separator after the last name.
	 */
	private static final String SEPARATOR = ",,,";

	private ListView lv;
	private InteractiveArrayAdapter ia;
	/**
	 * Raw stored value as last read while loading; WriteToDB builds its own string instead of
	 * reusing this one.
	 */
	private String savedPreferenceString;
	/**
	 * Package names in list order; null until first loaded, either by onResume's thread or by
	 * onActivityResult, and after that reused rather than reread.
	 */
	private ArrayList<String> savedPrefs;	
	private ProgressDialog progressDialog;
	private ProgressDialog savingDialog;
	/**
	 * getModel hands this same list to the adapter, and deleteEntry removes rows from it before
	 * WriteToDB's onPostExecute calls notifyDataSetChanged.
	 */
	List<Model> adapterEntries;
	/**
	 * Created on the main thread, so the loader thread's post runs postFinished on the main
	 * thread.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.monitoredapps_main);
		
		lv = (ListView) findViewById(R.id.monitored_listview);
		lv.setEmptyView(findViewById(R.id.empty_list_view));
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.add_item);

		rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Request code 0; onActivityResult does not check it and acts on any RESULT_OK.
				startActivityForResult(new Intent(MonitoredApps.this, AppSelector.class), 0);
			}});
		
		lv.setOnItemClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mHandler = new Handler();
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		
		// Stays up until postFinished has built the list. One still up from a resume whose list
		// was not built yet is dismissed first.
		removeDialog();
		progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		
		// Reminds the user on every resume while the accessibility flag is unset; force is false,
		// so the talkBackReminder path can be taken.
		if (!AccessibilityService.isAccessibilityStarted)
			showAccessibilityDialog(this, mHandler, false);
		
		Thread thread =  new Thread(new Runnable(){
		    
		    @Override
		    public void run() {

		    	// The list is read once. Later it is the one this screen edits, and a save of it may
		    	// still be running, so the stored value can be older.
		    	if (savedPrefs == null) {
		    		savedPrefs = new ArrayList<String>();
		    		savedPreferenceString = PreferenceManager.getDefaultSharedPreferences(MonitoredApps.this).getString("monitoredApps","");

		    		if(savedPreferenceString.contains("OV=I=XseparatorX=I=VO"))		//checks for saved values in the old format
		    			savedPreferenceString = "";

		    		// A null result leaves savedPrefs empty, and the list then shows its empty
		    		// view.
		    		String[] savedArray = AppsList.parseStoredValue(savedPreferenceString);

		    		if (savedArray != null)
		    			for(int i =0; i < savedArray.length; i++)
		    				savedPrefs.add(savedArray[i]);
		    	}

		    	// Posted even when the list was already loaded, so every resume rebuilds the
		    	// adapter from savedPrefs.
		    	mHandler.post(postFinished);
		    }
		});
		
		thread.start();
	}
    
	/**
	 * populates the list
	 */
    Runnable postFinished = new Runnable() {
          @Override
          public void run() {
 
        	  ia = new InteractiveArrayAdapter(MonitoredApps.this, getModel());
        	  lv.setAdapter(ia);
        	  
        	  removeDialog();
                  
          }
    };
		
    /**
     * Gets a list of the monitored apps and attaches
     * delete listeners to them; apps that are no longer installed are removed
     * @return list of customized entries for the adapter
     */
	private List<Model> getModel() {

		adapterEntries = new ArrayList<Model>();

		boolean entriesDontExist = false;

		Model temp;

		// Packages that can't be found are dropped from savedPrefs, and i-- keeps the next entry
		// from being skipped: with [a, gone, b], removing index 1 shifts b into index 1, and i
		// goes back to 1.
		for (int i = 0; i < savedPrefs.size(); i++){

			try{
				temp = new Model(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(savedPrefs.get(i), 0)).toString(), this, this);
			}catch(PackageManager.NameNotFoundException e){

				MainService.print("name not found");
				savedPrefs.remove(i);
				i--;
				entriesDontExist = true;
				continue;
			}
			
			// Each package has its own keys: package com.x uses otherColorcom.x and
			// otherIconcom.x, with red and icon off as defaults.
			temp.setColorPref("otherColor"+savedPrefs.get(i));
			temp.setDefColor(Color.RED);

			temp.setIsIconPref("otherIcon"+savedPrefs.get(i));
			temp.setDefIconEnabled(false);

			temp.setType(Notifications.TYPE_MONITORED);
			
			temp.setOnDeleteListener(this);
			temp.setPackageName(savedPrefs.get(i));
			
			adapterEntries.add(temp);
		}
		
		// Saves once after the loop so the removed packages also leave the stored string.
		if (entriesDontExist)
			new WriteToDB().execute(savedPrefs);

		return adapterEntries;
	}

    /**
     * dismisses the progressdialog when the app list has loaded
     */
    private void removeDialog(){
    	 // Swallows IllegalArgumentException from dismiss, so a dialog that can no longer be
    	 // dismissed does not crash the screen.
    	 try {
             if ((progressDialog != null)) {
                 progressDialog.dismiss();
             }
         } catch (IllegalArgumentException e) {
         }
    }
    
    /**
     * Shown in place of the accessibility prompt on some devices. The checkbox saves
     * talkBackReminder so later calls skip this dialog. Cancel goes on to the accessibility
     * prompt, and Go opens a help page in a browser.
     */
    protected static void showTalkbackDialog(final Context context, final Handler handler){
    	
    	final Dialog dTalkback = new Dialog(context);

		dTalkback.setContentView(R.layout.accessibility_talkback_dialog);
		dTalkback.setTitle(R.string.talkback_dialog_title);

		final CheckBox tCheckBox = (CheckBox) dTalkback.findViewById(R.id.dont_show_again);
		tCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SavePrefs.saveBoolean("talkBackReminder", isChecked, context, handler);
			}
		});

		Button Cancel = (Button) dTalkback.findViewById(R.id.talkback_dialog_cancel_button);
		Button Go = (Button) dTalkback.findViewById(R.id.talkback_dialog_go_button);

		Cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dTalkback.dismiss();
				// force set to true keeps showAccessibilityDialog from opening this dialog again.
				showAccessibilityDialog(context, handler, true);

			}
		});
		
        Go.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View v) {

                Intent tempIntent = new Intent().setAction(Intent.ACTION_VIEW).setData(
                		Uri.parse("http://www.app-faq.example/FAQ.php"));
		           context.startActivity(tempIntent);

            }
        });
        
        dTalkback.show();
    }
    
	/**
	 * informs the user the Notification Accessibility must be enabled in order for the app to work
	 * @param context
	 * @param handler
	 * @param force skips the talkback reminder
	 */
	protected static void showAccessibilityDialog(final Context context,final Handler handler, boolean force){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The talkback dialog is chosen only when the device manufacturer matches the checked
		// name, the API level is 14 or higher, the reminder is not turned off, and force is false;
		// every other case shows the accessibility prompt.
		if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& !prefs.getBoolean("talkBackReminder", false) && !force)

			showTalkbackDialog(context, handler);
				
		else {
			
			final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			android.app.AlertDialog d;
			
			final SpannableString s = new SpannableString(context.getString(R.string.other_question_popup)+ context.getString(R.string.faq10_url)); // msg should have url to enable
			// Turns the URL appended to the message into a link span.
			Linkify.addLinks(s, Linkify.WEB_URLS);
			d = builder.setMessage(s)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							try{
								context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
							}catch(ActivityNotFoundException e){
								new AlertDialog.Builder(context)
								    .setTitle(android.R.string.dialog_alert_title)
								    .setIcon(android.R.drawable.ic_dialog_alert)
								    .setMessage(R.string.accessibility_not_avaialble)
								    .setCancelable(false)
								    .setPositiveButton(android.R.string.ok, null)
								    .show();
							}
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}}).create();
			
			// The message TextView can be looked up only after show, so the movement method that
			// makes the link tappable is set afterwards.
			d.show();
			
		    ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	/*
	 * Receives the selected package from AppSelector
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		super.onActivityResult(requestCode, resultCode, data);

		MainService.print("result code: "+resultCode);

		if (resultCode == Activity.RESULT_OK){

			boolean exists=false;
			String packageName = data.getStringExtra("package");

			// onActivityResult runs before onResume, so savedPrefs can still be null here, for
			// example after the activity was recreated; it is then loaded inline with the same
			// steps.
			if (savedPrefs == null){

				savedPrefs = new ArrayList<String>();
				savedPreferenceString = PreferenceManager.getDefaultSharedPreferences(this).getString("monitoredApps","");

				if(savedPreferenceString.contains("OV=I=XseparatorX=I=VO"))		//checks for saved values in the old format
					savedPreferenceString = "";

				String[] savedArray = AppsList.parseStoredValue(savedPreferenceString);

				if (savedArray != null)
					for(int i =0; i < savedArray.length; i++)
						savedPrefs.add(savedArray[i]);
			}

			for(int i =0; i < savedPrefs.size(); i++){												//check if the app is already in the list
				if(savedPrefs.get(i).equals(packageName)){
					Toast.makeText(this, R.string.app_exists, Toast.LENGTH_SHORT).show();
					exists=true;
					break;
				}
			}

			MainService.print("Exists?"+exists);
			// A duplicate only shows a toast. A new package is appended at the end and saved, and
			// the onResume that follows rebuilds the list with it.
			if (!exists){
				savedPrefs.add(packageName);
				new WriteToDB().execute(savedPrefs);
			}

			for (int i = 0; i < savedPrefs.size(); i++)
				MainService.print("List1: "+savedPrefs.get(i));
		}
	}
	
	/**
	 * AsyncTask used for saving the monitored apps to the preferences
	 *
	 */
	private class WriteToDB extends AsyncTask<ArrayList<String>, Void , Void>{
        
        /**
         * Shows a saving dialog on the main thread, writes the list in the background, then
         * dismisses the dialog and refreshes the adapter; params[0] is savedPrefs itself.
         */
        @Override
        protected void onPreExecute() {
        	savingDialog = ProgressDialog.show(MonitoredApps.this, "", getString(R.string.saving_please_wait), true);
        }

        @Override
        protected Void doInBackground(ArrayList<String>... params) {

        	ArrayList<String> saved = params[0];

        	// A local string: the loader thread may be using the field at the same time.
        	String savedPreferenceString ="";

        	// Only the last element gets no separator, so a single package is stored alone and an
        	// empty list is stored as an empty string.
        	for (int i = 0; i < saved.size(); i++)
        		if (i == saved.size()-1)
        			savedPreferenceString = savedPreferenceString + saved.get(i);
        		else
        			savedPreferenceString = savedPreferenceString + saved.get(i) + SEPARATOR;

        	// commit writes synchronously, which is acceptable because this runs off the main
        	// thread; the running MainService, if there is one, is then told through
        	// populateMonitoredApps.
        	PreferenceManager.getDefaultSharedPreferences(MonitoredApps.this).edit().putString("monitoredApps", savedPreferenceString).commit();

        	MainService.print("saved prefs="+savedPreferenceString);

        	if (MainService.mainService!= null)
        		MainService.mainService.populateMonitoredApps();

        	return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	
        	if (savingDialog != null)
        		savingDialog.dismiss();
        	
        	// ia is null if a save finishes before postFinished has built the adapter.
        	if (ia != null)
        		ia.notifyDataSetChanged();
        }
  }
	
	@Override
	public void saveInt(String pref, int value) {

		// Model rows call these through OnSavePrefsListener; SavePrefs is given mHandler along
		// with this activity.
		SavePrefs.saveInt(pref, value, this, mHandler);

	}

	@Override
	public void saveBoolean(String pref, boolean value) {
		
		SavePrefs.saveBoolean(pref, value, this, mHandler);

	}
	
	@Override
	public void deleteEntry(final String packageName) {

		MainService.print("delete entry: "+packageName);

		// On yes, removes only the first match from savedPrefs and its row from adapterEntries,
		// then saves. A package not in savedPrefs changes nothing and starts no save.
		new AlertDialog.Builder(MonitoredApps.this).setMessage(R.string.remove_app_confirmation).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				for(int i = 0; i < savedPrefs.size(); i++){
					if (packageName.equals(savedPrefs.get(i))){

						savedPrefs.remove(i);

						for(int j = 0; j < adapterEntries.size(); j++){
							if (packageName.equals(adapterEntries.get(j).getPackageName())){
								adapterEntries.remove(j);
								break;
							}
						}

						new WriteToDB().execute(savedPrefs);
						break;
					}
				}
			}}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {}}).show();

	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The row view's tag holds its NotificationsViewHolder, and that holder's text view tag
		// holds the row's Model.
		NotificationsViewHolder vh = (NotificationsViewHolder) view.getTag();

		Model entry = (Model) vh.text.getTag();	
		
		MainService.print(entry.getPackageName());
		
		Bundle bundle = new Bundle();
		// CustomMonitoredApps gets the package name under the key package, the same key
		// onActivityResult reads from AppSelector's result.
		bundle.putString("package", entry.getPackageName());
		Intent i = new Intent(this, CustomMonitoredApps.class);
		i.putExtras(bundle);
		
		startActivity(i);
	}
}
