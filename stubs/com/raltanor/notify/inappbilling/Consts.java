/*
 * Stand-in for the in-app billing library's constants (Google Play in-app billing, not
 * available here). Holds only the codes and states DonateActivity and the stand-in use.
 */
package com.raltanor.notify.inappbilling;

public class Consts {

	/**
	 * Answer to a billing request. The stand-in only ever answers RESULT_BILLING_UNAVAILABLE.
	 */
	public enum ResponseCode {
		/**
		 * Three codes only; the library adds more, plus valueOf(int).
		 */
		RESULT_OK, RESULT_USER_CANCELED, RESULT_BILLING_UNAVAILABLE
	}

	/**
	 * State of a purchased item, as delivered to PurchaseObserver.onPurchaseStateChange.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}
}
