// Stand-in for the observer type of Google's in-app billing service: receives the service's answers.
package com.android.vending.billing;

import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.Consts.ResponseCode;

public abstract class PurchaseObserver {
	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, String orderId, String developerPayload);

	public abstract void onRequestPurchaseResponse(String itemId, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(ResponseCode responseCode);
}
