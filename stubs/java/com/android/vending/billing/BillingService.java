// Stand-in for Google's in-app billing service. Billing is reported supported, a purchase
// request is answered as cancelled (not paid) and a restore finds nothing.
// Answers come later on the main looper, through ResponseHandler.
package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.Consts.ResponseCode;

public class BillingService {
	private static final String TAG = "BillingService";

	private Handler mHandler;

	public void setContext(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public void setPublicKey(String publicKey) {
		// Nothing is signed here, so there is nothing to verify with it.
		Log.d(TAG, "Public key set");
	}

	public void checkBillingSupported() {
		mHandler.post(new Runnable() {
			public void run() {
				ResponseHandler.checkBillingSupportedResponse(true);
			}
		});
	}

	public boolean requestPurchase(final String itemId, String developerPayload) {
		Log.d(TAG, "Purchase request for " + itemId);
		mHandler.post(new Runnable() {
			public void run() {
				ResponseHandler.responseCodeReceived(itemId, ResponseCode.RESULT_USER_CANCELED);
			}
		});
		return true;
	}

	public void restoreTransactions() {
		mHandler.post(new Runnable() {
			public void run() {
				ResponseHandler.restoreTransactionsResponse(ResponseCode.RESULT_OK);
			}
		});
	}

	public void unbind() {
		Log.d(TAG, "Unbind");
		mHandler.removeCallbacksAndMessages(null);
	}
}
