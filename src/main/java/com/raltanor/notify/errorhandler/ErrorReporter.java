/*
 * Puts itself in front of the default uncaught-exception handler. On a crash it builds a text
 * report (time, app version, Android release, device, thread and stack trace), appends it to a
 * private file and passes the crash on to the handler it replaced. On a later run,
 * CheckErrorAndSendMail reads that file, offers a mail chooser with its text, and deletes it. Init
 * must run before a crash for anything to be saved, and the file can hold several reports if
 * crashes happen between checks.
 */
package com.raltanor.notify.errorhandler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Saves a report of every crash to the app's files, and offers to mail it the next time the
 * preferences are opened.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	// in the app's files directory; each crash is appended
	private static final String REPORT_FILE = "crash_report.txt";

	/**
	 * The handler that was the default before Init, or null if there was none; in that case the
	 * crash goes no further than this class.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	private Context context;

	/**
	 * Installs this reporter as the handler of uncaught exceptions. Called on every service start,
	 * but it is installed only once.
	 */
	public void Init(Context context) {
		// The application context outlives the activity or service that called Init, so the
		// handler can still use it after they are gone.
		this.context = context.getApplicationContext();
		// Only this same instance is recognised. Without the check, a second Init would store this
		// object as its own previous handler and call itself on a crash.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveReport(buildReport(thread, ex));
		// the previous handler still gets the crash (and ends the process)
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, ex);
	}

	private String buildReport(Thread thread, Throwable ex) {
		// Stays empty if the package lookup fails, so a report is still written.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		StringWriter stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		// printStackTrace includes the "Caused by" chain, so the report shows every nested cause.
		ex.printStackTrace(printWriter);
		printWriter.close();

		return "Date: " + new Date() + "\n"
				+ "Version: " + version + "\n"
				+ "Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n"
				+ "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Thread: " + thread.getName() + "\n\n"
				+ stackTrace + "\n";
	}

	private void saveReport(String report) {
		FileOutputStream out = null;
		try {
			// MODE_APPEND keeps earlier reports in the file and creates the file when it is
			// missing.
			out = context.openFileOutput(REPORT_FILE, Context.MODE_APPEND);
			// UTF-8, to match the reader in CheckErrorAndSendMail.
			out.write(report.getBytes("UTF-8"));
		} catch (IOException e) {
			MainService.print("could not save the crash report");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * When a crash report was saved, asks whether to send it by mail, then removes it. The context
	 * must be an activity, for the dialog.
	 */
	public void CheckErrorAndSendMail(final Context context) {
		// getFilesDir is where openFileOutput and openFileInput work, so this is the same file the
		// handler wrote.
		File file = new File(context.getFilesDir(), REPORT_FILE);
		if (!file.exists())
			return;

		final StringBuilder report = new StringBuilder();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(context.openFileInput(REPORT_FILE), "UTF-8"));
			String line;
			// readLine drops line ends, so each line gets '\n' back. If a read fails, the lines
			// read so far are still offered.
			while ((line = in.readLine()) != null)
				report.append(line).append('\n');
		} catch (IOException e) {
			MainService.print("could not read the crash report");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		// show() returns at once. The text was already copied into report, so deleting the file
		// just below doesn't change what the mail will hold.
		new AlertDialog.Builder(context)
				.setMessage(R.string.encountered_error)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent mail = new Intent(Intent.ACTION_SEND);
						mail.setType("message/rfc822");
						// Only a subject and a body are set; the user picks the app and the
						// recipient in the chooser.
						mail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " crash report");
						mail.putExtra(Intent.EXTRA_TEXT, report.toString());
						context.startActivity(Intent.createChooser(mail, context.getString(R.string.app_name)));
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();

		// asked once: the report is gone whatever the answer
		file.delete();
	}
}
