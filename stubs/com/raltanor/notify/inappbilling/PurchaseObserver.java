/*
 * Stand-in for the in-app billing library's purchase observer (Google Play in-app billing, not
 * available here). Subclasses get billing answers through the four callbacks, on the thread of
 * the handler given here.
 */
package com.raltanor.notify.inappbilling;

import android.app.Activity;
import android.os.Handler;

import com.raltanor.notify.inappbilling.BillingService.RequestPurchase;
import com.raltanor.notify.inappbilling.BillingService.RestoreTransactions;
import com.raltanor.notify.inappbilling.Consts.PurchaseState;
import com.raltanor.notify.inappbilling.Consts.ResponseCode;

public abstract class PurchaseObserver {
	private final Handler mHandler;

	/**
	 * The activity is not used: the stand-in has no purchase page to start from it.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	/**
	 * Runs a callback on the handler's thread. ResponseHandler delivers every answer through this.
	 */
	void post(Runnable callback) {
		// The library posts only purchase-state changes through its handler; here every answer
		// goes through it.
		mHandler.post(callback);
	}
}
