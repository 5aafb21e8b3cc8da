/*
 * Offers donations of fixed amounts, either as in-app purchases or through an external web page.
 * The spinner lists CATALOG labels and its selection sets the SKU that the buy button requests
 * from BillingService. onCreate registers a purchase observer and asks whether billing is
 * supported, and the observer's answer sets the flag that gates the buy button. Purchase state
 * changes write preference flags, and the two warning dialogs are built through onCreateDialog by
 * id.
 */
package com.raltanor.notify.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.inappbilling.BillingService;
import com.raltanor.notify.inappbilling.Consts;
import com.raltanor.notify.inappbilling.PurchaseObserver;
import com.raltanor.notify.inappbilling.ResponseHandler;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DonateActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

	private BillingService mBillingService;
	private DonatePurchaseObserver mDonatePurchaseObserver;
	private Handler mHandler;

	private Spinner mSelectItemSpinner;
	private Button mBuyButton;
	private Button mPaypalButton;

	/**
	 * Set from the spinner selection and sent with each purchase request.
	 */
	private String mSku;

	private enum Managed {
		MANAGED, UNMANAGED
	}

	/**
	 * sku names the billing item, nameId is the label shown in the spinner, and managed decides
	 * whether an owned entry can be chosen again.
	 */
	private static class CatalogEntry {
		public String sku;
		public String nameId;
		public Managed managed;

		public CatalogEntry(String sku, String nameId, Managed managed) {
			this.sku = sku;
			this.nameId = nameId;
			this.managed = managed;
		}
	}

	/**
	 * Rows are added in CATALOG order, so a spinner position is also a CATALOG index.
	 */
	private static class CatalogAdapter extends ArrayAdapter<String> {
		private CatalogEntry[] mCatalog;
		private Set<String> mOwnedItems = new HashSet<String>();

		public CatalogAdapter(Context context, CatalogEntry[] catalog) {
			super(context, android.R.layout.simple_spinner_item);
			mCatalog = catalog;
			for (CatalogEntry element : catalog) {
				add(element.nameId);
			}
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		
		/**
		 * Returning false makes the list ask isEnabled for each row.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		
		/**
		 * A row is disabled only when its entry is managed and its SKU is in mOwnedItems; every
		 * CATALOG entry is unmanaged, so each row is enabled.
		 */
		public boolean isEnabled(int position) {
			CatalogEntry entry = mCatalog[position];
			if (entry.managed == Managed.MANAGED && mOwnedItems.contains(entry.sku)) {
				return false;
			}
			return true;
		}

		
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
			// Greys out disabled rows in the dropdown as well as blocking them.
			view.setEnabled(isEnabled(position));
			return view;
		}
	};

	/**
	 * The array order fixes the spinner positions read in onItemSelected.
	 */
	private static final CatalogEntry[] CATALOG = new CatalogEntry[] { 
		new CatalogEntry("donate_001", "$1", Managed.UNMANAGED),
			new CatalogEntry("donate_002", "$2", Managed.UNMANAGED),
			new CatalogEntry("donate_005", "$5", Managed.UNMANAGED),
			new CatalogEntry("donate_007", "$7", Managed.UNMANAGED),
			new CatalogEntry("donate_010", "$10", Managed.UNMANAGED),
			new CatalogEntry("donate_015", "$15", Managed.UNMANAGED),
			new CatalogEntry("donate_020", "$20", Managed.UNMANAGED),
			new CatalogEntry("donate_025", "$25", Managed.UNMANAGED), };

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		mDonatePurchaseObserver = new DonatePurchaseObserver(mHandler);
		setContentView(R.layout.donation_activity);

		mSelectItemSpinner = (Spinner) findViewById(R.id.donation_amount);
		CatalogAdapter mCatalogAdapter = new CatalogAdapter(this, CATALOG);
		mSelectItemSpinner.setAdapter(mCatalogAdapter);
		mSelectItemSpinner.setOnItemSelectedListener(this);

		mBuyButton = (Button) findViewById(R.id.donate_button);
		mBuyButton.setOnClickListener(this);

		mPaypalButton = (Button) findViewById(R.id.use_paypal_button);
		mPaypalButton.setOnClickListener(this);

		mBillingService = new BillingService();
		// The context must be set before any billing call is made on the service.
		mBillingService.setContext(this);

		// The observer is registered before the support check so its answer has somewhere to go.
		ResponseHandler.register(mDonatePurchaseObserver);
		// A false return means the service could not be reached and shows the cannot-connect
		// dialog; otherwise the answer arrives later in onBillingSupported.
		if (!mBillingService.checkBillingSupported()) {
			MainService.print("dialog not supported?");
			showDialog(DIALOG_CANNOT_CONNECT_ID);
		}

	}

	
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Works because adapter positions match CATALOG order.
		mSku = CATALOG[position].sku;
	}

	
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Stays false until onBillingSupported reports true, and nothing shown sets it back to false.
	 */
	private boolean isBillingSupported = false;
	
	
	public void onClick(View v) {
		if (v == mBuyButton) {
			if (isBillingSupported) {
				// The purchase is sent with an empty developer payload; a false return shows the
				// same not-supported dialog.
				if (!mBillingService.requestPurchase(mSku, "")) {
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		} else if (v == mPaypalButton) {
			Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=BUTTON_ID_PLACEHOLDER"));

			startActivity(intent);
		}
	}


	
	/**
	 * Maps the ids given to showDialog to warning dialogs; any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	private Dialog createDialog(int titleId, int messageId) {
		// The language and region placeholders in the help URL are filled from the current locale
		// before parsing.
		String helpUrl = replaceLanguageAndRegion("http://market.android.com/support/bin/answer.py?answer=1050566&amp;hl=%lang%&amp;dl=%region%");
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId).setIcon(android.R.drawable.stat_sys_warning).setMessage(messageId).setCancelable(false)
				.setPositiveButton(android.R.string.ok, null).setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
						startActivity(intent);
					}
				});
		return builder.create();
	}

	
	/**
	 * Only runs the replacement when a placeholder is present; with locale en_US the result holds
	 * "hl=en" and "dl=us".
	 */
	private String replaceLanguageAndRegion(String str) {
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}

	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	private class DonatePurchaseObserver extends PurchaseObserver {
		public DonatePurchaseObserver(Handler handler) {
			super(DonateActivity.this, handler);
		}

		
		/**
		 * A true answer opens the buy button; false shows the not-supported dialog.
		 */
		public void onBillingSupported(boolean supported) {
			MainService.print("billing supported: " + supported);
			if (supported) 
				isBillingSupported = true;
			else 
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}

		
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
			MainService.print("onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			
			// The thank-you dialog appears only while this window has focus, but "donateD" is
			// stored either way; any other state stores 9 under "prefStartCount".
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				if (DonateActivity.this != null && DonateActivity.this.hasWindowFocus()) {
					new AlertDialog.Builder(DonateActivity.this).setTitle(R.string.thank_you_dialog_title).setIcon(R.drawable.icon)
							.setMessage(R.string.thank_you_dialog_message).setCancelable(false).setPositiveButton(android.R.string.ok, null).show();
				}
				PreferenceManager.getDefaultSharedPreferences(DonateActivity.this).edit().putBoolean("donateD", true).commit();
			} else {
				PreferenceManager.getDefaultSharedPreferences(DonateActivity.this).edit().putInt("prefStartCount", 9).commit();
			}

		}

		
		/**
		 * A result of OK or user-canceled is only logged; any other code shows a failure toast.
		 */
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			MainService.print(request.mProductId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				MainService.print("purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				MainService.print("user canceled purchase");
			} else {
				Toast.makeText(DonateActivity.this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
				MainService.print("purchase failed");
			}
		}

		
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		}
	}

	
	public void onStop() {
		MainService.print("ON STOP CALLED");
		super.onStop();
	}

}
