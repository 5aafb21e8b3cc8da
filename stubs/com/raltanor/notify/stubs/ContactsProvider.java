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

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

public class ContactsProvider extends TableProvider {

	public ContactsProvider() {
		super("contacts", ContactsContract.Contacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ContactsContract.PhoneLookup.DISPLAY_NAME + " TEXT, " + ContactsContract.PhoneLookup.NUMBER + " TEXT, "
				+ ContactsContract.CommonDataKinds.Photo.PHOTO + " BLOB");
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
		// Only an exact string match is found, unlike the real provider, which compares numbers
		// loosely, ignoring formatting.
		if (segments.size() == 2 && segments.get(0).equals("phone_lookup")) {
			where = ContactsContract.PhoneLookup.NUMBER + "=?";
			arg = segments.get(1);
		} else if (segments.size() == 3 && segments.get(0).equals("contacts") && segments.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
			where = ContactsContract.Contacts._ID + "=?";
			arg = segments.get(1);
		} else {
			return null;
		}
		// The caller's selection and selectionArgs are replaced by this match, unlike the real
		// provider, which combines them with it.
		return super.query(uri, projection, where, new String[] { arg }, sortOrder);
	}

	/**
	 * Returns the new contact's URI under Contacts.CONTENT_URI, whatever URI it was inserted at.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ContentUris.parseId(super.insert(uri, values)));
	}
}
