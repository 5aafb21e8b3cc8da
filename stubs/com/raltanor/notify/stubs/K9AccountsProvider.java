/*
 * Stand-in for the K-9 Mail app's message provider accounts list
 * (content://com.fsck.k9.messageprovider/accounts/), which is not available here. Its rows have
 * the account number in column 0 and the account name in column 1, the column
 * K9Receiver.populateK9 reads. Tests register it with
 * Robolectric.setupContentProvider(K9AccountsProvider.class, K9AccountsProvider.AUTHORITY) and
 * add accounts through insert with an "accountName" value.
 */
package com.raltanor.notify.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class K9AccountsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.fsck.k9.messageprovider";
	public static final Uri ACCOUNTS_URI = Uri.parse("content://" + AUTHORITY + "/accounts/");

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// A null name keeps the database in memory, so each provider starts with no accounts.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE accounts (accountNumber INTEGER PRIMARY KEY AUTOINCREMENT, accountName TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * A null projection gives both columns, in table order.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query("accounts", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert("accounts", null, values);
		return ContentUris.withAppendedId(ACCOUNTS_URI, id);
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
