/*
 * Wraps the Ouya store facade. The constructor initializes it with the developer id and public
 * key, and switches on test mode if asked. requestPurchase and requestReceipts issue asynchronous
 * requests, and their callbacks become IPurchaseListener responses tagged with the Ouya store, or
 * errors. shutdown closes the facade when the observer is done.
 */
package inapp.purchase.ouya;

import android.content.Context;
import android.util.Log;

import inapp.purchase.IPurchaseListener;
import inapp.purchase.InAppItem;
import inapp.purchase.InAppPurchaseManager;
import inapp.purchase.messages.InAppPurchaseResponseMessage;

import java.util.Collection;

import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Purchasable;
import tv.ouya.console.api.Receipt;

// Talks to the Ouya store and turns its answers into IPurchaseListener calls
public class OuyaPurchaseObserver {
	private static final String TAG = "Ouya-IAP";
	private IPurchaseListener mListener = null;
	private OuyaFacade mFacade;

	public OuyaPurchaseObserver(Context context, IPurchaseListener listener, byte[] publicKey, String developerID, boolean testMode) {
		mListener = listener;
		if (listener == null) Log.e(TAG, "Ouya purchase listener is NULL!");

		mFacade = OuyaFacade.getInstance();
		mFacade.init(context, developerID, publicKey);
		// Test mode is switched on after init, and only when asked for.
		if (testMode) {
			mFacade.setTestMode();
		}
	}

	public void requestPurchase(final InAppItem item) {
		Log.d(TAG, "Purchase request for " + item.sku);
		mFacade.requestPurchase(new Purchasable(item.sku), new OuyaResponseListener<String>() {
			@Override
			public void onSuccess(String result) {
				Log.d(TAG, "Purchase successful Sku:" + item.sku);
				// The Ouya result string is passed on as the token.
				sendResponse(IPurchaseListener.InAppPurchaseStatus.SUCCESSFUL, item.sku, result);
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				Log.e(TAG, "Purchase failed " + errorCode + ": " + errorMessage);
				// Only the message reaches the listener; the error code is only logged.
				if (mListener != null) mListener.onPurchaseError(IPurchaseListener.InAppErrorType.PurchaseFailed, errorMessage);
			}
		});
	}

	// Receipts of products bought earlier come back as ALREADY_ENTITLED
	public void requestReceipts() {
		mFacade.requestReceipts(new OuyaResponseListener<Collection<Receipt>>() {
			@Override
			public void onSuccess(Collection<Receipt> receipts) {
				Log.d(TAG, "Receipts: " + receipts.size());
				for (Receipt r : receipts) {
					// Each receipt becomes its own ALREADY_ENTITLED message carrying its
					// identifier and no token; an empty collection sends nothing.
					sendResponse(IPurchaseListener.InAppPurchaseStatus.ALREADY_ENTITLED, r.getIdentifier(), null);
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				Log.e(TAG, "Receipts request failed " + errorCode + ": " + errorMessage);
				if (mListener != null) mListener.onPurchaseError(IPurchaseListener.InAppErrorType.PurchaseRequestError, errorMessage);
			}
		});
	}

	public void shutdown() {
		mFacade.shutdown();
	}

	private void sendResponse(IPurchaseListener.InAppPurchaseStatus status, String sku, String token) {
		InAppPurchaseResponseMessage msg = new InAppPurchaseResponseMessage();
		msg.store = InAppPurchaseManager.AppStore.Ouya;
		msg.status = status;
		msg.sku = sku;
		msg.token = token;
		if (mListener != null) mListener.onPurchaseResponse(msg);
	}
}
