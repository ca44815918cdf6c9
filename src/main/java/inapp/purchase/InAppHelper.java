/*
 * Static entry point that connects an activity to one in-app store and keeps purchased features in
 * the app's private preferences. Registration runs once, guarded by a shared `listening` flag, and
 * can use either the caller's listener or a built-in default. The default listener saves an
 * entitlement for each successful or already-entitled purchase and shows a dialog about it.
 * Purchases go through `initiatePurchaseRequest`, which needs a prior successful registration so
 * that the manager has a store. Entitlements are booleans keyed by SKU in a preferences file named
 * after the package.
 */
package inapp.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import core.util.DialogTool;

import inapp.purchase.messages.InAppPurchaseParams;
import inapp.purchase.messages.InAppPurchaseResponseMessage;

import java.util.Map;

public class InAppHelper {
	private static final String TAG = "InAppHelper";
	/**
	 * Set only after `registerListener` has been reached, and cleared by
	 * `unregisterPurchaseManager`; while it is true, both register methods log and return.
	 */
	private static boolean listening = false; 
	
	/**
	 * SKU of the last purchase request made while the store was Amazon, read by the default
	 * listener on an Amazon `ALREADY_ENTITLED` response; each new Amazon request overwrites it.
	 */
	private static String mSku = null;
	
	// Verify if we need a public key to initialize.
	private static boolean requiresPublicKey(InAppPurchaseManager.AppStore store) {
		// True for Google and Ouya, the stores whose setup in `registerListener` takes
		// `params.publicKey`.
		return (store == InAppPurchaseManager.AppStore.Google || store == InAppPurchaseManager.AppStore.Ouya ? true : false);
	}

	/**
	 * Checks run in order: not already listening, listener present, store filled in if missing,
	 * then key present if the store needs one. Any failure logs and returns with `listening` still
	 * false, so a later call can retry.
	 */
	public static void registerCustomPurchaseManager(Activity app, InAppPurchaseParams params) {
		if (listening) {
            Log.e(TAG,  "Already listening for inApp purchase events");
			return;
		}

		if (params.listener == null ) {
            Log.e(TAG,  "Missing InApp purchase listener! Abort.");
			return;
		}

		// Choose purchase manager
		if (params.store == null) {
            Log.w(TAG,  "AppStore is NULL! Choosing one for you.");
			// Written back into the caller's params so that `registerListener` and later code see
			// the chosen store.
			params.store = InAppPurchaseManager.chooseAppStoreByDevice();
		}
		
		if (requiresPublicKey(params.store) && params.publicKey == null) {
            Log.e(TAG,  "A public key is required for IAP in store " + params.store);
			return;			
		}

		Log.d(TAG, "Registering in-app purchase manager for " + params.store + " Test Mode:" + params.testMode + " DevID:" + params.developerID);
		
		// initialize a billing service (if using google) and start listening.
		InAppPurchaseManager.registerListener(app, params);
		// Reached only after `registerListener` returns, so an exception there leaves the flag
		// false.
		listening = true;
	}

    /**
     * Same checks as the custom variant except the listener check, since any listener already in
     * params is replaced below.
     */
    public static void registerDefaultPurchaseManager(final Activity app, InAppPurchaseParams params) {
        if (listening) {
            Log.e(TAG,  "Already listening for inApp purchase events");
            return;
        }

        // Choose purchase manager
        if (params.store == null) {
            Log.w(TAG,  "AppStore is NULL! Choosing one for you.");
            params.store = InAppPurchaseManager.chooseAppStoreByDevice();
        }

        if (requiresPublicKey(params.store) && params.publicKey == null) {
            Log.e(TAG,  "A public key is required for IAP in store " + params.store);
            return;
        }

        // Handler on the activity's main looper, handed to `DialogTool` for every dialog and toast
        // the default listener posts.
        final Handler handler = new Handler(app.getMainLooper());

        Log.d(TAG, "Registering DEFAULT in-app purchase manager for " + params.store + " Test Mode:" + params.testMode + " DevID:" + params.developerID);

        // Default listener: shows dialogs and stores entitlements locally
        IPurchaseListener myDefaultListener = new IPurchaseListener() {
            @Override
            public void onUserIdResponse(String requestId, String requestStatus, String userId) {
                Log.d(TAG, "onUserIdResponse rq=" + requestId + " Status=" + requestStatus + " Id:" + userId );
            }

            @Override
            public void onPurchaseResponse(InAppPurchaseResponseMessage resp) {
                Log.d(TAG, "PurchaseResponse status=" + resp.status + " Sku=" + resp.sku + " Type:" + resp.itemType + " Other:" + resp.other);
                // Kept in a local so the Amazon case below can swap in another SKU without
                // changing `resp`.
                String _sku = resp.sku;

                // If failed, tell the user.
                if (resp.status == InAppPurchaseStatus.FAILED) {
                    DialogTool.PostMessageBox(handler, app, "Purchase Error", "An error has ocurred. Please contact support");
                }

                // For Amazon ALREADY_ENTITLED, use the SKU remembered when the request was made.
                if (resp.status == InAppPurchaseStatus.ALREADY_ENTITLED && resp.store == InAppPurchaseManager.AppStore.Amazon) {
                    Log.w(TAG, "Amazon AREADY_ENTTILED: using SKU:" + InAppHelper.mSku);
                    // Example: a request for "gold" on Amazon sets `mSku` to "gold", so the
                    // entitlement is saved under "gold" whatever `resp.sku` holds; if no Amazon
                    // request was made, `mSku` is null and the save is skipped with a log.
                    _sku = InAppHelper.mSku;
                }

                // `FAILED` only shows the error dialog above; `CANCELED`, `REFUNDED` and
                // `INVALID_SKU` change no entitlement and show nothing.
                if (resp.status == InAppPurchaseStatus.SUCCESSFUL || resp.status == InAppPurchaseStatus.ALREADY_ENTITLED) {
                    // Entitlements are stored per SKU in the app's preferences.
                    Log.d(TAG, "Saving entitlement for " + app.getPackageName() + " Sku:" + _sku);
                    InAppHelper.setEntitlementasBoolean(app, _sku, true);

                    if (resp.status == InAppPurchaseStatus.ALREADY_ENTITLED) {
                        DialogTool.PostMessageBox(handler, app, "Already Entitled",
                                "You are already entitled to this product. Please restart.");
                    } else
                        DialogTool.PostMessageBox(handler, app, "Purchase Successful",
                                "Please restart the application.");
                }
            }

            @Override
            public void onPurchaseError(IPurchaseListener.InAppErrorType type, String message) {
                Log.e(TAG,  "onPurchaseError " + type + " Message:" + message);
                // Errors without a message are only logged.
                if (message != null)
                    DialogTool.PostToast(handler, app, message);
            }

            // Only logged here
            @Override
            public void onAvailableItems(Map<String, InAppItem> items) {
                Log.d(TAG, "onAvailableItems " + items);
            }


        };
        // Replaces any listener the caller put in params.
        params.listener = myDefaultListener;

        InAppPurchaseManager.registerListener(app, params);
        listening = true;
    }

	public static void unregisterPurchaseManager() {
		InAppPurchaseManager.unregisterListener();
		// Cleared even if the manager had no store to unregister, so registration can be attempted
		// again.
		listening = false;
	}

	/**
	 * Leaves `listening` as it is.
	 */
	public static void inAppDispose() {
		InAppPurchaseManager.dispose();
	}
	
	public static void initiatePurchaseRequest(InAppItem item)
	{
		String sku = item.sku;

		InAppPurchaseManager.AppStore store = InAppPurchaseManager.getCurrentAppStore();
		// The store is null when `registerListener` was never reached, for example when a register
		// call failed its checks.
		if (store == null) {
            Log.e(TAG,  "No store available for purchase! Registration probably failed!");
			return;
		}
		
		Log.d(TAG, "Initiating purchase request for Sku:" + sku + " Store:" + store);
		
		// Remember the SKU for Amazon's ALREADY_ENTITLED response
		if (store == InAppPurchaseManager.AppStore.Amazon) {
			// Other stores leave `mSku` holding its previous value.
			mSku = sku;
		}
		
		InAppPurchaseManager.initiatePurchaseRequest(item);
	}	

	// Get private entitlement from app sharedpreferences.
	// Return true if purchased
	public static boolean isEntitled(Activity app, String sku) {
		// Restore the shared preferences for the app
		// Any in-app purchases will be stored there see: setEntitlementasBoolean
		SharedPreferences settings = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		// A missing key reads as false, so a SKU never saved counts as not entitled.
		boolean entitled = settings.getBoolean(sku, false);
        Log.d(TAG, "Queried for entitlement for Key:" + sku + " Got:" + entitled);
		return(entitled);
	}
	
	public static void cleanEntitlement(Activity app, String sku) {
		Log.d(TAG, "Removing entiltlement for " + app.getPackageName());
		SharedPreferences settings = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		// Clear the purchased value from the given key
		SharedPreferences.Editor editor = settings.edit();
		// After removal, `isEntitled` returns false for this SKU.
		editor.remove(sku);	
		editor.commit();
	}
	
	// Set entitlement locally to enable features that were purchased.
	public static void setEntitlementasBoolean(Activity app, String sku, boolean purchased) {
		// The SKU is used as the preference key.
		if (sku == null) {
            Log.e(TAG,  "SetEntitlement: Invalid SKU!");
			return;
		}

		SharedPreferences settings = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Uses the same package-named preferences file as `isEntitled` and `cleanEntitlement`;
		// `commit` writes synchronously, and its boolean result is ignored.
		editor.putBoolean(sku, purchased);
		editor.commit();
	}

}
