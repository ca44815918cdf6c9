// Stand-in for Amazon's in-app purchasing SDK entry point. The registered observer gets
// onSdkAvailable and a user id; an item data request gets the items asked for; a purchase
// request is answered FAILED (not paid). Answers come later on the main looper.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {
	private static final String TAG = "PurchasingManager";
	private static final String USER_ID = "sandbox-user";

	private static BasePurchasingObserver sObserver;
	private static int sRequestCount = 0;

	public static void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
		post(new Runnable() {
			public void run() {
				// Sandbox mode is always reported here, while the real SDK reports it only when
				// running against its test client.
				sObserver.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		post(new Runnable() {
			public void run() {
				sObserver.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final String requestId = nextRequestId();
		final Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus) {
			// Every SKU asked for comes back as an ENTITLED item priced "0" and titled with its
			// SKU, and none is unavailable, unlike the real SDK, which answers with catalog data
			// and lists unknown SKUs.
			items.put(sku, new Item(sku, Item.ItemType.ENTITLED, "0", sku, ""));
		}
		post(new Runnable() {
			public void run() {
				sObserver.onItemDataResponse(new ItemDataResponse(requestId, ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items, new HashSet<String>()));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		Log.d(TAG, "Purchase request " + requestId + " for " + sku);
		post(new Runnable() {
			public void run() {
				sObserver.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}

	private static synchronized String nextRequestId() {
		return "request-" + (++sRequestCount);
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
