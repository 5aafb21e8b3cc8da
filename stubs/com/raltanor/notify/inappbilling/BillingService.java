/*
 * Stand-in for the in-app billing service (Google Play in-app billing, not available here). A
 * plain class, not an Android Service, so it needs no manifest entry. There is no market to
 * reach, so it answers as an unpaid install: billing is not supported and every purchase
 * request fails. It never reports a purchase.
 */
package com.raltanor.notify.inappbilling;

import android.content.Context;

import com.raltanor.notify.inappbilling.Consts.ResponseCode;

public class BillingService {

	/**
	 * A purchase request for one product.
	 */
	public class RequestPurchase {
		public final String mProductId;

		public RequestPurchase(String itemId) {
			mProductId = itemId;
		}
	}

	/**
	 * A restore request. The stand-in never sends one; the type only fills the observer's
	 * callback.
	 */
	public class RestoreTransactions {
	}

	/**
	 * The stand-in has no market service to bind, so the context is not kept.
	 */
	public void setContext(Context context) {
	}

	/**
	 * Returns true: the request is answered, and the answer is always "not supported".
	 */
	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(false);
		return true;
	}

	/**
	 * Returns true: the request is answered, and the answer is always RESULT_BILLING_UNAVAILABLE.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		// developerPayload is dropped here and not carried in the request, unlike the library,
		// whose purchase request sends it to the market.
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId), ResponseCode.RESULT_BILLING_UNAVAILABLE);
		return true;
	}
}
