/*
 * Stand-in for the K-9 Mail app's message provider accounts list
 * (content://com.fsck.k9.messageprovider/accounts/), which is not available here. Its rows have
 * the account number in column 0 and the account name in column 1, the column
 * K9Receiver.populateK9 reads (a null projection gives both, in table order). Tests register it
 * with Robolectric.setupContentProvider(K9AccountsProvider.class, K9AccountsProvider.AUTHORITY)
 * and add accounts through insert with an "accountName" value.
 */
package com.raltanor.notify.stubs;

import android.net.Uri;

/**
 * Account numbers come from an autoincrement key, so each new instance restarts them.
 */
public class K9AccountsProvider extends TableProvider {
	public static final String AUTHORITY = "com.fsck.k9.messageprovider";
	public static final Uri ACCOUNTS_URI = Uri.parse("content://" + AUTHORITY + "/accounts/");

	public K9AccountsProvider() {
		super("accounts", "accountNumber INTEGER PRIMARY KEY AUTOINCREMENT, accountName TEXT");
	}
}
