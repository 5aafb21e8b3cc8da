package com.raltanor.notify.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.activities.Preference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Copies the default shared preferences XML to and from external storage. Both directions go
 * through copyBits, so both need a writable destination folder and a non-empty source file.
 */
public class BackupAndRestore {
	/**Create the back up file
	 * 
	 * @param context mother activity to get current context
	 */
	public static void backup(final PreferenceActivity context) {
		File sd = Environment.getExternalStorageDirectory();
		String currentDBPath = Environment.getDataDirectory() + "/data/com.raltanor.notify/shared_prefs/com.raltanor.notify_preferences.xml";
		// The same backup path is rebuilt in restore; the two must match or restore will not find
		// the file.
		String backupDBPath = sd.getAbsolutePath()+"/NoLED/backup/preferences.xml";
		
		// Made before copying because FileOutputStream does not create missing parent directories.
		File backupDir = new File(sd.getAbsolutePath()+"/NoLED/backup");
		if (!backupDir.exists()) {
			boolean isSuc = backupDir.mkdirs();
			MainService.print("mkdir is "+isSuc);
		}
		
		File checkXml = new File(currentDBPath);
		// The alternate path is taken without checking that it exists; if it is also missing,
		// copyBits returns false and the failure toast is shown.
		if (!checkXml.exists()) {//fallback path
			currentDBPath = "/dbdata/databases/com.raltanor.notify/shared_prefs/com.raltanor.notify_preferences.xml";
		}
		
		if (copyBits(currentDBPath, backupDBPath)) {
			Toast.makeText(context, R.string.backup_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, R.string.backup_fail, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**Read from the backup file and restore settings
	 * 
	 * @param context mother activity to get current context
	 */
	public static void restore(final PreferenceActivity context) {
		String state = Environment.getExternalStorageState();

		// Any storage state other than mounted or mounted read-only ends here with the failure
		// toast.
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			//storage is available, continue with the restore
		} else {
			Toast.makeText(context, R.string.restore_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		
		String currentDBPath = Environment.getDataDirectory() + "/data/com.raltanor.notify/shared_prefs/com.raltanor.notify_preferences.xml";
		String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/NoLED/backup/preferences.xml";
		
		//check for an xml file
		File checkXml = new File(currentDBPath);
		if (!checkXml.exists()) {//fallback path
			currentDBPath = "/dbdata/databases/com.raltanor.notify/shared_prefs/com.raltanor.notify_preferences.xml";
		}
		
		File check = new File(backupDBPath);
		if (check.exists()) {
			if (copyBits(backupDBPath, currentDBPath)) {
				Toast.makeText(context, R.string.restore_success, Toast.LENGTH_SHORT).show();
				// The file on disk has been replaced, but preferences already loaded in memory
				// keep their old values until the process restarts, hence the restart prompt.
				new AlertDialog.Builder(context)
					.setMessage(R.string.restart_noled_dialog)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							context.finish();//finish activity
							// The start is asked for before the process goes, so it still happens.
							context.startActivity(new Intent(context, Preference.class));//reopen preference activity
							android.os.Process.killProcess(android.os.Process.myPid());//kill the process
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							//do nothing
						}
					})
					.show();
			} else {
				Toast.makeText(context, R.string.restore_fail, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, R.string.restore_fail, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**Copy the bits from one file to another file
	 * 
	 * @param path streaming from path
	 * @param backupPath streaming to backup path
	 * @return Return a boolean of success of fail
	 */
	private static boolean copyBits(String path, String backupPath) {
		// Returns true only when the destination folder is writable, the source exists and at least
		// one byte is copied. An empty source file counts as failure, and any exception also yields
		// false.
		boolean error = false;
		try {
			File backupDB = new File(backupPath);
			
			// The folder written to must be writable: external storage for a backup, the app's
			// own preferences folder for a restore.
			if (backupDB.getParentFile().canWrite()) {
				File currentDB = new File(path);
				
				MainService.print("dir: "+path);
				
				
				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = null;
					try {
						dst = new FileOutputStream(backupDB).getChannel();
						
						// Only a zero-byte transfer is treated as failure; a partial count is still
						// reported as success.
						long bytes = dst.transferFrom(src, 0, src.size());
						
						if (bytes == 0) {
							error = true;
						}
						
						MainService.print("copied "+bytes+" bytes");
					} finally {
						src.close();
						if (dst != null)
							dst.close();
					}
				}else error = true;
			} else error = true;
		} catch (Exception e) {
			error = true;
			e.printStackTrace();
		}
		return !error;
	}
}
