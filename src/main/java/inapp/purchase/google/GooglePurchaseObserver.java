/*
 * Adapts the Google billing PurchaseObserver callbacks into IPurchaseListener calls. Purchase
 * state changes become InAppPurchaseResponseMessage objects tagged with the Google store. Failed
 * request, restore and billing-support answers become onPurchaseError calls with an InAppErrorType
 * and a text. A null listener is logged at construction, and each later callback then drops its
 * result. The activity passed to the constructor is not kept.
 */
package inapp.purchase.google;

import android.app.Activity;
import android.util.Log;

import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.Consts.ResponseCode;
import com.android.vending.billing.PurchaseObserver;

import inapp.purchase.IPurchaseListener;
import inapp.purchase.InAppPurchaseManager;
import inapp.purchase.messages.InAppPurchaseResponseMessage;

// Turns Google billing answers into IPurchaseListener calls
public class GooglePurchaseObserver extends PurchaseObserver {
	private static final String TAG = "Google-IAP";
	private IPurchaseListener mListener = null;

	public GooglePurchaseObserver(Activity activity, IPurchaseListener listener) {
		mListener = listener;
		if (listener == null) Log.e(TAG, "Google purchase listener is NULL!");
	}

	@Override
	public void onBillingSupported(boolean supported) {
		Log.d(TAG, "Billing supported: " + supported);
		if (!supported) {
			sendError(IPurchaseListener.InAppErrorType.BillingNotSupported, "In-app billing is not supported");
		}
	}

	@Override
	public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, String orderId, String developerPayload) {
		Log.d(TAG, "Purchase state: " + purchaseState + " Sku:" + itemId + " Order:" + orderId);

		InAppPurchaseResponseMessage msg = new InAppPurchaseResponseMessage();
		msg.store = InAppPurchaseManager.AppStore.Google;
		// A state other than PURCHASED, CANCELED or REFUNDED leaves msg.status null, yet the
		// message is still sent.
		switch (purchaseState) {
			case PURCHASED:
				msg.status = IPurchaseListener.InAppPurchaseStatus.SUCCESSFUL;
				break;
			case CANCELED:
				msg.status = IPurchaseListener.InAppPurchaseStatus.CANCELED;
				break;
			case REFUNDED:
				msg.status = IPurchaseListener.InAppPurchaseStatus.REFUNDED;
				break;
		}
		msg.sku = itemId;
		// The order id travels as token and the developer payload as other.
		msg.token = orderId;
		msg.other = developerPayload;

		if (mListener != null) mListener.onPurchaseResponse(msg);
	}

	@Override
	public void onRequestPurchaseResponse(String itemId, ResponseCode responseCode) {
		Log.d(TAG, "Purchase request response: " + responseCode + " Sku:" + itemId);
		switch (responseCode) {
			case RESULT_OK:
				// The purchase state follows in onPurchaseStateChange
				break;
			// A user cancel is reported as a PurchaseFailed error, not as a CANCELED status.
			case RESULT_USER_CANCELED:
				sendError(IPurchaseListener.InAppErrorType.PurchaseFailed, "Purchase canceled for " + itemId);
				break;
			case RESULT_BILLING_UNAVAILABLE:
				sendError(IPurchaseListener.InAppErrorType.BillingNotSupported, "In-app billing is not available");
				break;
			case RESULT_ITEM_UNAVAILABLE:
				sendError(IPurchaseListener.InAppErrorType.InvalidSKU, "Item unavailable: " + itemId);
				break;
			case RESULT_DEVELOPER_ERROR:
				sendError(IPurchaseListener.InAppErrorType.DeveloperError, "Developer error purchasing " + itemId);
				break;
			// Codes not listed above fall back to PurchaseRequestError, with the code in the text.
			default:
				sendError(IPurchaseListener.InAppErrorType.PurchaseRequestError, "Purchase request error " + responseCode + " for " + itemId);
				break;
		}
	}

	@Override
	public void onRestoreTransactionsResponse(ResponseCode responseCode) {
		// Restored purchases come in onPurchaseStateChange
		Log.d(TAG, "Restore transactions response: " + responseCode);
		// Only a non-OK result is reported; success sends nothing from here.
		if (responseCode != ResponseCode.RESULT_OK) {
			sendError(IPurchaseListener.InAppErrorType.PurchaseRequestError, "Restore transactions error " + responseCode);
		}
	}

	/**
	 * Every error path goes through here, so a null listener drops them all.
	 */
	private void sendError(IPurchaseListener.InAppErrorType error, String text) {
		if (mListener != null) {
			mListener.onPurchaseError(error, text);
		}
	}
}
