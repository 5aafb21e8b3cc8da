/*
 * Stand-in for the Google Talk app's messages provider
 * (content://com.google.android.providers.talk/messages), which is not available here. It keeps
 * messages in an in-memory SQLite table with the columns GtalkObserver reads: _id, real_date and
 * type (1 for an incoming message). Tests register it with
 * Robolectric.setupContentProvider(TalkProvider.class, TalkProvider.AUTHORITY) and add messages
 * through insert, which notifies the messages URI's observers.
 */
package com.raltanor.notify.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class TalkProvider extends ContentProvider {
	public static final String AUTHORITY = "com.google.android.providers.talk";
	public static final Uri MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/messages");

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// A null name keeps the database in memory, so each provider starts empty.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, real_date INTEGER, type INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query("messages", projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Observers of the messages URI are notified, as the real provider does for a new message.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert("messages", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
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
