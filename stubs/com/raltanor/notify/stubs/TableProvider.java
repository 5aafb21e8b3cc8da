/*
 * Base of the stand-in providers of other apps (chat, K-9 accounts, contacts), which are not
 * available here. Each keeps its rows in one in-memory SQLite table, so every registered provider
 * starts empty; rows are added through insert, which notifies the observers of the URI used.
 */
package com.raltanor.notify.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Queries ignore the URI and read the one table; update and delete change nothing and return 0,
 * and getType gives null, so only insert alters what queries return.
 */
public abstract class TableProvider extends ContentProvider {
	protected final String table;
	private final String createSql;
	private SQLiteOpenHelper mHelper;

	protected TableProvider(String table, String columns) {
		this.table = table;
		this.createSql = "CREATE TABLE " + table + " (" + columns + ")";
	}

	@Override
	public boolean onCreate() {
		// A null name keeps the database in memory.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(createSql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(table, null, values);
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
