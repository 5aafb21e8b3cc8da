/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps contacts in an in-memory SQLite table whose columns are the contract's
 * names: _id, display_name, number and data15 (the photo's bytes). It answers the two queries the
 * app makes: the phone lookup by number (PhoneLookup.CONTENT_FILTER_URI/<number>, as
 * PhoneListener asks) and a contact's photo (Contacts.CONTENT_URI/<id>/photo with the data15
 * column, as ContactsContract.Contacts.openContactPhotoInputStream asks). Tests register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY) and add
 * contacts through insert with display_name, number and data15 values.
 */
package com.raltanor.notify.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

public class ContactsProvider extends ContentProvider {

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// A null name keeps the database in memory, so each provider starts with no contacts.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (" + ContactsContract.Contacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ ContactsContract.PhoneLookup.DISPLAY_NAME + " TEXT, " + ContactsContract.PhoneLookup.NUMBER + " TEXT, "
						+ ContactsContract.CommonDataKinds.Photo.PHOTO + " BLOB)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * phone_lookup/<number> matches the number exactly; contacts/<id>/photo selects that contact.
	 * Any other path gives null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		String where;
		String arg;
		if (segments.size() == 2 && segments.get(0).equals("phone_lookup")) {
			where = ContactsContract.PhoneLookup.NUMBER + "=?";
			arg = segments.get(1);
		} else if (segments.size() == 3 && segments.get(0).equals("contacts") && segments.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
			where = ContactsContract.Contacts._ID + "=?";
			arg = segments.get(1);
		} else {
			return null;
		}
		return mHelper.getReadableDatabase().query("contacts", projection, where, new String[] { arg }, null, null, sortOrder);
	}

	/**
	 * Returns the new contact's URI under Contacts.CONTENT_URI, whatever URI it was inserted at.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert("contacts", null, values);
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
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
