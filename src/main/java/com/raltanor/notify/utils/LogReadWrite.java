package com.raltanor.notify.utils;

import android.os.Environment;

import com.raltanor.notify.MainService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Keeps a log file in which each entry takes two lines, date and time first and then the text,
 * with the newest entry at the top.
 */
public class LogReadWrite {
	/**Read the log entries, then add a new one to the top of the list, and save back to the file
	 * 
	 * @param dateAndTime String, text of date and time
	 * @param text String, text formatted for display
	 * @param max Integer, max amount of items to keep in file
	 */
	public static void addEntry(String dateAndTime, String text, int max) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+"/Android/data/com.raltanor.notify/log");
			if (!dir.exists()) {
				boolean isSuc = dir.mkdirs();
				MainService.print("mkdir is "+isSuc);
			}
			
			ArrayList<String> data = readEntries();
			
			// readEntries returns null when the file is missing or storage is unreadable. A log that
			// exists but can't be read is left as it is rather than overwritten.
			if (data == null && new File(dir, "monitoredApps.txt").exists()) {return;}
			if (data == null) {data = new ArrayList<String>();}
			
			// The text is inserted first and the date then goes to index 0, so the date line comes
			// before its text.
			data.add(0, text);
			data.add(0, dateAndTime);
			
			BufferedWriter out = null;
			try {
				out = new BufferedWriter(new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath()
					+"/Android/data/com.raltanor.notify/log/monitoredApps.txt"));
				
				// Two lines per entry, so the line cap is max doubled, and limit ends as the
				// smaller of that and the list size. For example, max 20 gives 40; a 25-line list
				// writes all 25.
				int limit = max << 1;
				
				if (limit < data.size()) {
					limit = max<<1;
				} else {
					limit = data.size();
				}
				
				for (int i = 0; i < limit; i++) {
					out.write(data.get(i));
					// No newline after the last line, so reading the file back yields no empty
					// trailing entry.
					if (i != (limit-1)) {
						out.newLine();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public static ArrayList<String> readEntries() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			File checkFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+"/Android/data/com.raltanor.notify/log/monitoredApps.txt");
			
			// An empty file gives an empty list, not null.
			boolean exists = checkFile.exists();
			try {
				if (exists) {
					FileInputStream fstream = new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath()
							+"/Android/data/com.raltanor.notify/log/monitoredApps.txt");
					// Get the object of DataInputStream
					DataInputStream in = new DataInputStream(fstream);
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					String strLine;
					ArrayList<String> data = new ArrayList<String>();
					//Read File Line By Line
					while ((strLine = br.readLine()) != null)   {
						data.add(strLine);
					}
					//Close the input stream
					in.close();
					return data;
				}
			} catch (Exception e) {
				MainService.print("Error: " + e.getMessage());
			}
		}
		//error, return null
		return null;
	}
}
