/*
 * Stand-in for the NoLED weather add-on's provider (content://com.devasque.noled.weather.provider),
 * which is not available here. It serves the weather icon that Weather.updateWeather opens with
 * openInputStream: a PNG it encodes itself from a small solid bitmap. Tests register it with
 * Robolectric.setupContentProvider(WeatherProvider.class, WeatherProvider.AUTHORITY).
 */
package com.raltanor.notify.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * openFile ignores its URI and mode, so every call rewrites one fixed yellow icon file before
 * opening it read-only; query and insert give null, and update and delete return 0.
 */
public class WeatherProvider extends ContentProvider {
	public static final String AUTHORITY = "com.devasque.noled.weather.provider";

	/**
	 * Side of the square icon, in pixels.
	 */
	private static final int ICON_SIZE = 48;

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Writes the icon to a file in the cache folder and opens it for reading.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Bitmap icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.YELLOW);
		File file = new File(getContext().getCacheDir(), "weather_icon.png");
		FileOutputStream out = new FileOutputStream(file);
		icon.compress(Bitmap.CompressFormat.PNG, 100, out);
		try {
			out.close();
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
