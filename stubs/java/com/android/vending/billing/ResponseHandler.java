// Stand-in for Google's in-app billing response handler: hands the billing service's answers to the registered observers.
package com.android.vending.billing;

import com.android.vending.billing.Consts.ResponseCode;

import java.util.ArrayList;

public class ResponseHandler {
	/**
	 * Every registered observer is kept and called, whereas the handler in Google's billing sample
	 * keeps just one observer, the last registered.
	 */
	private static final ArrayList<PurchaseObserver> sObservers = new ArrayList<PurchaseObserver>();

	public static void register(PurchaseObserver observer) {
		sObservers.add(observer);
	}

	public static void unregister(PurchaseObserver observer) {
		sObservers.remove(observer);
	}

	static void checkBillingSupportedResponse(boolean supported) {
		for (PurchaseObserver o : new ArrayList<PurchaseObserver>(sObservers)) {
			o.onBillingSupported(supported);
		}
	}

	static void responseCodeReceived(String itemId, ResponseCode responseCode) {
		for (PurchaseObserver o : new ArrayList<PurchaseObserver>(sObservers)) {
			o.onRequestPurchaseResponse(itemId, responseCode);
		}
	}

	static void restoreTransactionsResponse(ResponseCode responseCode) {
		for (PurchaseObserver o : new ArrayList<PurchaseObserver>(sObservers)) {
			o.onRestoreTransactionsResponse(responseCode);
		}
	}
}
