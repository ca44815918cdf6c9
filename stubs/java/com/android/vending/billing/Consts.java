// Stand-in for the constants of Google's in-app billing service (com.android.vending.billing).
package com.android.vending.billing;

public class Consts {
	// State of a purchase as the store reports it
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	// The store's answer to a request
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR
	}
}
