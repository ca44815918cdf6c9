/*
 * Dispatches in-app purchase calls to one store, chosen once by `registerListener` and kept in
 * static state. Registration builds the per-store observer: Amazon registers with
 * `PurchasingManager`, Google builds a `BillingService` plus a response handler, and every other
 * store gets an Ouya observer. The purchase, user ID and restore methods branch on `mAppStore` and
 * call `equals` on it without a null check, so `registerListener` must run first. Unregistering
 * and disposal check for a null store and undo the Google and Ouya setup.
 */
package inapp.purchase;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.BillingService;
import com.android.vending.billing.ResponseHandler;

import core.util.Device;

import inapp.purchase.amazon.AmazonPurchaseObserver;
import inapp.purchase.google.GooglePurchaseObserver;
import inapp.purchase.messages.InAppPurchaseParams;
import inapp.purchase.ouya.OuyaPurchaseObserver;

// Main wrapper for IAP.
/*
 * Supports Google, Amazon and Ouya 
 */
public class InAppPurchaseManager {
	private static final String TAG = "InAppPurchaseManager";
	
	/**
	 * Null until `registerListener` sets it; only `unregisterListener` and `dispose` guard against
	 * null.
	 */
	private static AppStore mAppStore;
		
	private static GooglePurchaseObserver mGooglePurchaseObserver;
	private static OuyaPurchaseObserver mOuyaPurchaseObserver;
	
	private static BillingService mBillingService;

	public static enum AppStore {
		Amazon,
		Google,
		Ouya,
		Playphone
	}
		
	/** 
	 * Register to listen to inApp purchase events
	 * @param context
	 * @param params
	 */
	public static void registerListener(Context context, InAppPurchaseParams params) {		
		
		// `params.store` must be non-null, since the `equals` calls below dereference it.
		mAppStore = params.store;
		Log.d(TAG, "Register Observer for " + mAppStore);

		
		if (mAppStore.equals(AppStore.Amazon)) {
			PurchasingManager.registerObserver(new AmazonPurchaseObserver(context, params.listener ));
		}
		else if (mAppStore.equals(AppStore.Google)) {
			// For Google, the context is cast to `Activity`, so it must be one.
			mGooglePurchaseObserver = new GooglePurchaseObserver((Activity)context, params.listener);
			
			mBillingService = new BillingService();
			mBillingService.setContext(context);
			mBillingService.setPublicKey(new String(params.publicKey));
			ResponseHandler.register(mGooglePurchaseObserver);
									
			Log.d(TAG, mAppStore + ": Checking if billing is supported");
			// Context, public key and response handler are all in place before the support check
			// is issued.
			mBillingService.checkBillingSupported();
		}
		else {  //Ouya setup
			mOuyaPurchaseObserver = new OuyaPurchaseObserver(context, params.listener, params.publicKey, params.developerID, params.testMode);
		}				
	}
	
	static void unregisterListener() {
		if (mAppStore == null) {
            Log.e(TAG,  "Unregister listener: Invalid app store.");
			return;
		}		
		Log.d(TAG, "Unregister IAP listener for " + mAppStore);

		// Only Google registered an extra response handler here, so only it is unregistered.
		if (mAppStore.equals(AppStore.Google)) {
			// There was a registered additional billing response handler
			ResponseHandler.unregister(mGooglePurchaseObserver);
		}
	}
	
	static void dispose() {
		if (mAppStore == null) {
            Log.e(TAG,  "Dispose Store: Invalid app store.");
			return;
		}
		
		Log.d(TAG, mAppStore + ": Disposing billing service");
		// Google unbinds its billing service, Ouya shuts down its observer, and other stores do
		// nothing.
		if (mAppStore.equals(AppStore.Google)) {
			// Dereg our internal listening
			mBillingService.unbind();
		}	
		else if (mAppStore.equals(AppStore.Ouya)) {
			mOuyaPurchaseObserver.shutdown();
		}
	}
	
	static void initiateGetUserIdRequest() {
		if (mAppStore.equals(AppStore.Amazon)) {
			Log.d(TAG, "Get User ID request for " + mAppStore);

			PurchasingManager.initiateGetUserIdRequest();
		}
		else {
            Log.e(TAG, "GetUserIdRequest: Invalid store " + mAppStore);
		}
	}
				
	static void initiatePurchaseRequest(InAppItem item) {
		String sku = item.sku;
		
		Log.d(TAG, mAppStore + ": Initiating purchase request for Sku: " + sku);
		if (mAppStore.equals(AppStore.Amazon)) {
			PurchasingManager.initiatePurchaseRequest(sku);		
		}
		else if (mAppStore.equals(AppStore.Google)) {
			// A false result is only logged; the listener is not called from here.
			boolean success = mBillingService.requestPurchase(sku, null);
			if (!success) {
				Log.e(TAG, mAppStore + ": Init purchase error SKU:" + sku);
			}
		}
        else if (mAppStore.equals(AppStore.Ouya)) {
			// A store matching none of these branches, such as Playphone, gets no request and no
			// log beyond the one above.
			mOuyaPurchaseObserver.requestPurchase(item);
        }
	}
	
	// Request what purchases the user has made from this publisher account.
	static void initiateRestoreTransactions() {
		if (mAppStore.equals(AppStore.Google)) {
			mBillingService.restoreTransactions();
		}
		else if (mAppStore.equals(AppStore.Ouya)) {
			mOuyaPurchaseObserver.requestReceipts();
		}
		else {
            Log.e(TAG, mAppStore + ": Restore transactions unimplemented");
		}
		
	}
	
	public static AppStore getCurrentAppStore() { return mAppStore;}
	
	// Get in app store best suited for this device
	public static AppStore chooseAppStoreByDevice() {
		// Defaults to Google and switches to Amazon only on a Kindle Fire, so Ouya or Playphone is
		// never chosen here.
		AppStore toUse = AppStore.Google;

		// Google or amazon only
		if (Device.isKindleFire()) {
			toUse = AppStore.Amazon;
		}
		
		Log.w(TAG, "Chose In-APP store by manufacturer:" + android.os.Build.MANUFACTURER + " " + toUse);
		return toUse;
	}
}
