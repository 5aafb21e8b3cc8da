/*
 * Bound service that plays repeating vibration and sound reminders. onBind reads the preferences,
 * builds the vibration pattern and prepares a MediaPlayer, then checkMedia schedules repeating
 * RTC_WAKEUP alarms. Those alarms broadcast to the nested AlarmReceiver, which plays the sound
 * through the static mediaService or vibrates with the static pattern. pauseMedia cancels the
 * alarms and checkMedia starts them again. The static paused flags make checkMedia schedule an
 * alarm only when it is currently paused.
 */
package com.raltanor.notify.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.raltanor.notify.MainService;
import com.raltanor.notify.customview.RectView;

import java.io.IOException;
import java.util.StringTokenizer;

public class MediaService extends Service {
	/**
	 * The two actions keep the audio and vibrate PendingIntents distinct despite sharing request
	 * code 0, so each alarm can be cancelled on its own.
	 */
	private final static String AUDIO_ACTION = "com.raltanor.notify.fire_audio_reminder";
	private final static String VIBRATE_ACTION = "com.raltanor.notify.fire_vibrate_reminder";
	private final IBinder mBinder = new LocalBinder();
	private SharedPreferences sharedPref;
	private MediaPlayer mediaPlayer;
	private static MediaService mediaService;
	private AudioManager am;
	private int audioRInterval;
	private long vibrateInterval;
	private boolean useVibrate, useAudioR;
	
	private static boolean vibratePaused, audioPaused;
	/**
	 * Static so the static AlarmReceiver can reach them without an instance.
	 */
	private static long[] vibratePattern;
	private static Vibrator vibrator;
	


	@Override
	public IBinder onBind(Intent intent) {
		MainService.print("MediaService: started");
		// Starting out paused lets the checkMedia call below schedule both alarms.
		audioPaused = true;
		vibratePaused = true;	
		mediaService = this;
		am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		useVibrate = sharedPref.getBoolean("vibrate",false);
		useAudioR = sharedPref.getBoolean("audioReminder",false);
		
		
		if(useVibrate) runVibrator();
		
		if(useAudioR) runAudioR();
		
		checkMedia();
	
		return mBinder;
	}

	private void runAudioR(){
		try{
			audioRInterval = Integer.parseInt(sharedPref.getString("audioRInterval", "10"));
		}catch(Exception e){
			audioRInterval = 10;
		}
		// Seconds to milliseconds, e.g. "10" gives 10000.
		audioRInterval *= 1000;
		
		// Falls back to the system default notification sound.
		Uri path = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString(
				"reminderRingtone", Settings.System.DEFAULT_NOTIFICATION_URI .toString()));
	
		try{
	
			// The player is built only once; on any failure it is left null, and checkMedia then
			// skips the audio alarm.
			if(mediaPlayer == null && path != null){
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(this, path );
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mediaPlayer.prepare();
				MainService.print("done with no problems");
			}	
		}catch(IllegalStateException e){
			e.printStackTrace();
			MainService.print("illegal state");
			mediaPlayer = null;
		}catch(RuntimeException e){
			MainService.print("runtime problem");
			e.printStackTrace();
			mediaPlayer = null;
		}catch(IOException  e){
			MainService.print("ioexception");
			e.printStackTrace();
			mediaPlayer = null;
		}
	}

	private void runVibrator(){
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		try{
			vibrateInterval = Long.parseLong(sharedPref.getString("vibrateInterval", "10"));
		}catch(Exception e){
			vibrateInterval = 10;
		}
		vibrateInterval *= 1000;
		
		String vibratePatternStr = sharedPref.getString("vibrateType", "1000");
		
		StringTokenizer st = new StringTokenizer(vibratePatternStr);
		// One slot more than there are tokens, because index 0 is a zero delay before the first
		// vibration.
		vibratePattern = new long[st.countTokens()+1];
		int x = 0;
		vibratePattern[x] = 0;
		x++;
		while(st.hasMoreTokens()){
			vibratePattern[x] = Long.parseLong(st.nextToken());
			// Adds each pattern duration so the next alarm fires one full interval after the
			// pattern ends. For example, "500 200 500" gives [0, 500, 200, 500] and 10000 + 1200 =
			// 11200 ms.
			vibrateInterval += vibratePattern[x]; 
			x++;
		}	
		
	}
	
	public void checkMedia() {
		MainService.print("Starting/Resuming media");

		// Vibration is scheduled only when the ringer is not silent and the vibrate alarm is
		// paused.
		if(useVibrate && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT && vibratePaused){
			Intent fireUpIntent = new Intent(this,AlarmReceiver.class);
			fireUpIntent.setAction(VIBRATE_ACTION);
			
			PendingIntent fireUpSender = PendingIntent.getBroadcast(this, 0,fireUpIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Clears any earlier alarm for the same intent before the repeating one is set.
			am.cancel(fireUpSender);
			// The first alarm fires one interval from now and then repeats every interval.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + vibrateInterval, vibrateInterval,fireUpSender);
			vibratePaused = false;
		}
		else
			MainService.print("don't vibrate");
		
		// Audio is scheduled only when runAudioR prepared a player.
		if(mediaPlayer != null && audioPaused){
					
			Intent fireUpIntent = new Intent(this,AlarmReceiver.class);
			fireUpIntent.setAction(AUDIO_ACTION);
			PendingIntent fireUpSender = PendingIntent.getBroadcast(this, 0,fireUpIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(fireUpSender);
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+audioRInterval, audioRInterval,fireUpSender);
			audioPaused = false;
		} else
			MainService.print("mediaPlayer is NULL");
		
	}
	

	public void pauseMedia() {
		MainService.print("Pausing media");
		// vibrator is set only in runVibrator, so vibration is paused only when it was enabled.
		if(vibrator != null)  pauseVibrate();
				
		if(mediaPlayer != null) pauseAudio();
	}

	@Override
	public void onDestroy() {
		MainService.print("MediaService: Destroyed");
		// Cancels the alarms first, then stops the vibrator and frees the player.
		if(vibrator != null)  { 
			pauseVibrate();
			vibrator.cancel();
			vibrator = null;
		}
		
		if(mediaPlayer != null){
			pauseAudio();
			mediaPlayer.release();
			mediaPlayer = null;
		}	
	}

	private void playSound() {
		if(mediaPlayer != null ){
			// Matches playback to the notification stream's share of its maximum, e.g. volume 5 of
			// 7 gives about 0.71.
			float volume = (float)am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)/am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			mediaPlayer.setVolume(volume, volume);
			// RectView.isQuiet suppresses playback, though the volume is still set.
			if(!RectView.isQuiet){
				mediaPlayer.start(); 
				MainService.print("play");			
			}
		}
	}
	
	public static MediaService getInstance(){
		return mediaService;
	}
	
	public class LocalBinder extends Binder {
		public MediaService getService() {
            return MediaService.this;
		}
	}
	
	/**
	 * Rebuilds an equal PendingIntent so the AlarmManager cancel matches the scheduled audio
	 * alarm.
	 */
	private void pauseAudio(){
		audioPaused = true;
		Intent fireUpIntent = new Intent(this,AlarmReceiver.class);
		fireUpIntent.setAction(AUDIO_ACTION);
		PendingIntent fireUpSender = PendingIntent.getBroadcast(this, 0,fireUpIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(fireUpSender);
	}
	
	private void pauseVibrate(){
		vibratePaused = true;
		Intent fireUpIntent = new Intent(this,AlarmReceiver.class);
		fireUpIntent.setAction(VIBRATE_ACTION);
		PendingIntent fireUpSender = PendingIntent.getBroadcast(this, 0,fireUpIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(fireUpSender);
	}
	
	/**
	 * Receives both reminder alarms and picks the sound or the vibration by action.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {
 		@Override
 		public void onReceive(Context context, Intent intent) {
 			MainService.print("ON RECEIVE MEDIA SERVICE");
 			if(intent.getAction().equals(AUDIO_ACTION) && mediaService != null){
 				MainService.print("receiving at mediaservice!");
 				mediaService.playSound();
 			}else if(intent.getAction().equals(VIBRATE_ACTION) && vibrator != null && !RectView.isQuiet){
 				MainService.print("vibrate loop??");
 				// A repeat index of -1 plays the pattern once for each alarm.
 				vibrator.vibrate(vibratePattern, -1);
 			}
 	 	}
	}
	

}
