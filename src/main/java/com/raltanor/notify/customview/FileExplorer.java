/*
 * Lets the user walk the external storage in a chain of list dialogs and install a theme zip from
 * it. The explorer keeps one current folder. show() builds three parallel lists (the files, their
 * labels and their icon resources) indexed by the same position, so the adapter and the click
 * listener read the same entry for a row. Picking a folder makes it the current folder and opens a
 * new dialog for it. Picking a zip calls install, which extracts it and asks PreferenceLayout to
 * rebuild the theme list.
 */
package com.raltanor.notify.customview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.raltanor.notify.R;
import com.raltanor.notify.activities.Preference;
import com.raltanor.notify.activities.PreferenceLayout;
import com.raltanor.notify.constants.Consts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Browses the external storage in a dialog list to install a theme. A theme is a zip of icon png
 * files (the Consts.theme_map names, icon_email.png, icon_k9.png); it is extracted into a folder
 * named after the zip under Consts.THEME_FOLDER, which the items read their icons from.
 */
public class FileExplorer {

	/**
	 * Context for the dialogs, adapters and toasts, and the activity handed to PreferenceLayout
	 * after an install.
	 */
	private Preference preference;
	/**
	 * Folder listed by the next show(). It starts at the external storage root and keeps its value
	 * for the life of this object, so a later show() resumes where the user left off.
	 */
	private File currentDir;

	public FileExplorer(Preference preference) {
		this.preference = preference;
		currentDir = Environment.getExternalStorageDirectory();
	}

	/**
	 * Lists the current folder: an up entry unless it is the root, then its folders, then its zip
	 * files, each sorted by name. Picking a folder lists it, picking a zip installs it.
	 */
	public void show() {
		// The three lists are kept in step: entry i, name i and icon i all describe row i, which
		// is why every branch adds to all three.
		final List<File> entries = new ArrayList<File>();
		List<String> names = new ArrayList<String>();
		final List<Integer> icons = new ArrayList<Integer>();

		if (currentDir.getParentFile() != null) {
			entries.add(currentDir.getParentFile());
			names.add("..");
			icons.add(R.drawable.directory_up);
		}
		// listFiles is null when the folder can't be read, which lists it as empty.
		File[] files = currentDir.listFiles();
		if (files == null) {
			files = new File[0];
		}
		// File compares by path and all entries share the parent, so this orders them by name; the
		// two passes below then put every folder before every zip.
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				entries.add(file);
				names.add(file.getName());
				icons.add(R.drawable.directory_icon);
			}
		}
		for (File file : files) {
			// Case is ignored, so THEME.ZIP qualifies; files of any other kind are not listed.
			if (file.isFile() && file.getName().toLowerCase().endsWith(".zip")) {
				entries.add(file);
				names.add(file.getName());
				icons.add(R.drawable.file_icon);
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(preference,
				android.R.layout.select_dialog_item, names) {
			// Reuses the default row text view and puts the entry's icon on its left; position
			// indexes icons the same way it indexes names.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView text = (TextView) super.getView(position, convertView, parent);
				text.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), 0, 0, 0);
				return text;
			}
		};

		new AlertDialog.Builder(preference)
				.setTitle(currentDir.getPath())
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the row index, and it matches entries because names and entries
						// were filled together.
						File picked = entries.get(which);
						if (picked.isDirectory()) {
							currentDir = picked;
							// A list dialog closes on an item click, so each folder gets a new
							// dialog, and going back is done through the ".." row.
							show();
						} else {
							install(picked);
						}
					}
				}).show();
	}

	/**
	 * Extracts the files of the zip into THEME_FOLDER/<zip name without .zip>, then rebuilds the
	 * theme list so the new theme can be picked.
	 */
	private void install(File zip) {
		String name = zip.getName();
		// The folder name is the zip name without its last four characters; for example blue.zip
		// gives THEME_FOLDER + "blue". The constant is joined as is, with no separator added.
		File themeDir = new File(Consts.THEME_FOLDER
				+ name.substring(0, name.length() - ".zip".length()));
		try {
			// The result of mkdirs is ignored: if the folder can't be made, the first
			// FileOutputStream throws and the error toast is shown.
			themeDir.mkdirs();
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try {
				byte[] buffer = new byte[4096];
				ZipEntry entry;
				// getNextEntry moves the stream to the data of the next entry, so in.read below
				// reads only that entry and returns -1 at its end.
				while ((entry = in.getNextEntry()) != null) {
					if (entry.isDirectory()) {
						continue;
					}
					// Only the file name is kept, so icons inside a folder of the zip land
					// directly in the theme folder.
					FileOutputStream out = new FileOutputStream(new File(themeDir,
							new File(entry.getName()).getName()));
					try {
						int read;
						while ((read = in.read(buffer)) > 0) {
							out.write(buffer, 0, read);
						}
					} finally {
						out.close();
					}
				}
			} finally {
				in.close();
			}
			// Reached only when every entry was written. Files extracted before a failure stay on
			// disk, and the error toast is shown instead of this one.
			Toast.makeText(preference, R.string.theme_installed, Toast.LENGTH_SHORT).show();
			PreferenceLayout.refreshThemesList(preference);
		} catch (IOException e) {
			Toast.makeText(preference, R.string.theme_unknown_error, Toast.LENGTH_LONG).show();
		}
	}
}
