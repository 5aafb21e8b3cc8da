/*
 * Shows a full-screen RectView animation as a notification preview. onCreate sets the window to
 * wake the screen, show over the lock screen and stay on. onStart builds the view, reads the step
 * interval from preferences and resumes the animation. onStop pauses it and finishes the activity,
 * and onDestroy frees the view's bitmaps.
 */
package com.raltanor.notify.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.raltanor.notify.MainService;
import com.raltanor.notify.constants.Consts;
import com.raltanor.notify.customview.RectView;

public class TestNotifications extends Activity{

	RectView mRectView;
	Handler mHandler;
	int movingInterval;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
		WindowManager.LayoutParams.FLAG_FULLSCREEN |
		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);				
	}

	@Override
	protected void onStart() {
		super.onStart();
		mHandler = new Handler();
		mRectView = new RectView(this, RectView.ALL, "0");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		try{
			// The preference holds whole seconds as text: a missing value defaults to "3", and
			// text that does not parse falls to 3 in the catch.
			movingInterval= Integer.parseInt(sp.getString(Consts.PREF_SCREEN_REFRESH_RATE, "3"));
		}catch(Exception e){
			movingInterval=3;		
		}
		// A zero interval is replaced by 3, then seconds become milliseconds, so "5" gives
		// resume(5000).
		if(movingInterval==0) movingInterval=3;
		movingInterval*=1000;
		setContentView(mRectView);	
		startGUIAnim();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mRectView!=null){
			mRectView.clearBitmaps();
			mRectView = null;
		}
		MainService.print("On destroy is called");
	}
	
	@Override
	public void onStop() {
		MainService.print("ON STOP CALLED");
		super.onStop();
		stopGUIAnim();
		// Finishing here means leaving the screen ends the preview instead of keeping it paused
		// for a return.
		finish();
	}
	
	/**
	 * Start animation.
	 */
	private void startGUIAnim() {
		if (mRectView!=null){
			mRectView.resume(movingInterval);
		}		
	}

	/**
	 * Stop animation
	 */
	private void stopGUIAnim() {
		if (mRectView!=null){
			mRectView.pause();
		}
	}
		
}
