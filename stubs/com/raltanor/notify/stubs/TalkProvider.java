/*
 * Stand-in for the Google Talk app's messages provider
 * (content://com.google.android.providers.talk/messages), which is not available here. Its table
 * has the columns GtalkObserver reads: real_date and type (1 for an incoming message). Tests
 * register it with Robolectric.setupContentProvider(TalkProvider.class, TalkProvider.AUTHORITY)
 * and add messages through insert, which notifies the messages URI's observers.
 */
package com.raltanor.notify.stubs;

import android.net.Uri;

/**
 * Rows get an autoincrement _id; real_date and type hold whatever insert supplies.
 */
public class TalkProvider extends TableProvider {
	public static final String AUTHORITY = "com.google.android.providers.talk";
	public static final Uri MESSAGES_URI = Uri.parse("content://" + AUTHORITY + "/messages");

	public TalkProvider() {
		super("messages", "_id INTEGER PRIMARY KEY AUTOINCREMENT, real_date INTEGER, type INTEGER");
	}
}
