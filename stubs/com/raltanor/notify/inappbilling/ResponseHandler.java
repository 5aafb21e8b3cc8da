/*
 * Stand-in for the in-app billing library's response handler (Google Play in-app billing, not
 * available here). It passes billing answers to the one registered PurchaseObserver.
 * purchaseResponse is never called by the app or the stand-in BillingService: only a test's own
 * call can deliver a purchase.
 */
package com.raltanor.notify.inappbilling;

import com.raltanor.notify.inappbilling.BillingService.RequestPurchase;
import com.raltanor.notify.inappbilling.Consts.PurchaseState;
import com.raltanor.notify.inappbilling.Consts.ResponseCode;

public class ResponseHandler {
	/**
	 * Answers that arrive while no observer is registered are dropped.
	 */
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * A later register replaces the earlier observer.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Answer to BillingService.checkBillingSupported.
	 */
	public static void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			// The library calls onBillingSupported directly on the caller's thread; here it is
			// posted, so it runs after checkBillingSupported returns.
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	/**
	 * Answer to BillingService.requestPurchase.
	 */
	public static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	/**
	 * A purchase's new state, as the market would report it after a payment. Only tests call this.
	 */
	public static void purchaseResponse(final PurchaseState purchaseState, final String productId, final int quantity, final long purchaseTime,
			final String developerPayload) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
				}
			});
		}
	}
}
