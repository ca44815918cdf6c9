// Stand-in for the Ouya store SDK entry point. A purchase fails (not paid) and the
// receipt list is empty. Answers come later on the main looper.
package tv.ouya.console.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

public class OuyaFacade {
	private static final String TAG = "OuyaFacade";
	private static final int ERROR_NOT_PAID = 1;

	private static OuyaFacade sInstance;
	private Handler mHandler;

	public static OuyaFacade getInstance() {
		if (sInstance == null) {
			sInstance = new OuyaFacade();
		}
		return sInstance;
	}

	/**
	 * The context and application key are ignored here, while the real facade needs them to talk
	 * to the store.
	 */
	public void init(Context context, String developerId, byte[] applicationKey) {
		Log.d(TAG, "init developer " + developerId);
		mHandler = new Handler(Looper.getMainLooper());
	}

	public void setTestMode() {
		Log.d(TAG, "Test mode");
	}

	public void requestPurchase(final Purchasable product, final OuyaResponseListener<String> listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onFailure(ERROR_NOT_PAID, "Purchase of " + product.getProductId() + " was not paid");
			}
		});
	}

	public void requestReceipts(final OuyaResponseListener<Collection<Receipt>> listener) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onSuccess(new ArrayList<Receipt>());
			}
		});
	}

	public void shutdown() {
		Log.d(TAG, "shutdown");
		mHandler.removeCallbacksAndMessages(null);
	}
}
