/*
 * Lets the user pick one installed app from a list and hands its package name back to the calling
 * activity as the "package" extra with RESULT_OK. Each time the activity resumes, a background
 * thread loads the installed packages, sorts them by label ignoring case, drops entries without a
 * version name or package name, and fills two parallel lists of labels and package names. The
 * finished adapter is passed through mHandler, which onStart creates before onResume starts the
 * thread, to the main thread. There it is attached to the list and the progress dialog is
 * dismissed.
 */
package com.raltanor.notify.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raltanor.notify.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppSelector extends Activity implements AdapterView.OnItemClickListener{

	ListView lv;
	ArrayAdapter<String> myAdapter;
	/**
	 * Written by the loader thread and read by postResults on the main thread; null until the
	 * first load.
	 */
	List<PackageInfo> packs = null;
	ArrayList<String> listOfApps; // list of names of apps on phone
	ArrayList<String> listOfPackages; // list of packages
	ProgressDialog progressDialog;

	/**
	 * Created on the main thread, so runnables the loader posts to it run on the main thread,
	 * where views may be touched.
	 */
	Handler mHandler;



	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.app_selector);

		lv = (ListView) findViewById(R.id.listview_apps);

		lv.setOnItemClickListener(this);

	}	

	protected void onStart()
	{
		super.onStart();

		mHandler = new Handler();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Running the load on every resume rebuilds the list whenever the activity returns to the
		// foreground.
		runPopulator();
	}


	private void runPopulator()
	{		 
		setProgressBarIndeterminateVisibility(true);
		// A dialog still up from a resume whose loader has not finished is dismissed first.
		if (progressDialog != null) { progressDialog.dismiss(); }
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
					// The comparator loads both labels on every comparison, so sorting cost grows
					// with the number of packages.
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

						// Dropped entries make listOfApps shorter than packs, so row positions
						// must be looked up in listOfPackages, never in packs.
						if ((p.versionName == null) || (p.packageName == null))
						{ continue; }		

						// a styled label is listed as its text


						try
						{
							listOfApps.add(p.applicationInfo.loadLabel(pm).toString());
							// Both lists grow together, so the same index in listOfApps and
							// listOfPackages always refers to the same app.
							listOfPackages.add(p.packageName);				        		         		

						}
						catch (ClassCastException e)
						{}



					}


				}

				// Only built here; it is attached to the ListView later, on the main thread.
				myAdapter = new ArrayAdapter<String>(AppSelector.this, android.R.layout.simple_list_item_1,
						listOfApps);
				mHandler.post(postResults);
			}

		}

				);
		populatorThread.start();


	}


	private Runnable postResults = new Runnable() {

		public void run() {
			// A null package list leaves the dialog up and no adapter attached.
			if (packs != null) {

				AppSelector.this.setProgressBarIndeterminateVisibility(false);


				lv.post(new Runnable() {
					public void run()
					{
						lv.setAdapter(myAdapter); 
						lv.setItemsCanFocus(false);


					}    
				});


				// An IllegalArgumentException from dismiss is swallowed so delivering the results
				// cannot crash the activity.
				try{
					if (progressDialog != null) { progressDialog.dismiss(); }
				} catch ( IllegalArgumentException e ) {}


			}
		}

	};


	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int listNumber, long arg3) {
		Intent intent = new Intent();
		// The row position indexes listOfPackages directly; for example, tapping the third row
		// returns listOfPackages.get(2).
		intent.putExtra("package", listOfPackages.get(listNumber));
		setResult(RESULT_OK, intent);
		finish();
	}

	
	
}
