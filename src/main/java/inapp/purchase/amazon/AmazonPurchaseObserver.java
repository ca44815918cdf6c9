/*
 * Bridges the Amazon in-app purchasing SDK's callbacks to an IPurchaseListener. Once the SDK
 * reports it is available, a user-id request is started, so the user-id response follows SDK
 * availability. The user-id, item-data and purchase callbacks log their response and pass it to a
 * private AsyncTask. That task's doInBackground turns the response into listener calls: a user id,
 * a map of available items, a purchase message or an error. Purchase-updates responses are only
 * logged. The listener set in the constructor is the only shared state, and each call to it is
 * guarded by a null check.
 */
package inapp.purchase.amazon;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import inapp.purchase.IPurchaseListener;
import inapp.purchase.InAppItem;
import inapp.purchase.InAppPurchaseManager;
import inapp.purchase.messages.InAppPurchaseResponseMessage;

import java.util.HashMap;
import java.util.Map;

public class AmazonPurchaseObserver extends BasePurchasingObserver {
    private static final String TAG = "Amazon-IAP";
    /**
     * Set once in the constructor and may be null; when null, every result and error is dropped
     * and only the constructor's log entry records it.
     */
    private IPurchaseListener mListener = null;

    public AmazonPurchaseObserver(Context context, IPurchaseListener listener) {

        super(context);
        mListener = listener;
        if (listener == null) Log.e(TAG, "Amazon purchase listener is NULL!");
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        Log.v(TAG, "onSdkAvailable recieved: Live: " + isSandboxMode);

        // Begins the user-id request as soon as the SDK is usable; the SDK answers through
        // onGetUserIdResponse.
        PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
        // The response is handed to an AsyncTask, so the listener is called from doInBackground on
        // a worker thread rather than from this callback.
        new GetUserIdAsyncTask().execute(getUserIdResponse);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        Log.v(TAG, "onItemDataResponse recieved");
        Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());

        // As with the other tasks, the listener receives the item map from a background thread.
        new ItemDataAsyncTask().execute(itemDataResponse);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.v(TAG, "onPurchaseResponse Received Status:" + purchaseResponse.getPurchaseRequestStatus()
                + " User: " + purchaseResponse.getUserId() + " Request ID:" +
                purchaseResponse.getRequestId());

        // The purchase status is interpreted in PurchaseAsyncTask, not here.
        new PurchaseAsyncTask().execute(purchaseResponse);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
        Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        // Purchase updates are logged only; none of their receipts reach the listener.
        Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
    }

    /**
     * Central error path for the tasks; does nothing when no listener was supplied.
     */
    private void sendError(IPurchaseListener.InAppErrorType error,
                           String text) {

        if (mListener != null) {
            mListener.onPurchaseError(error, text);
        }
    }

    /**
     * Returns true for SUCCESSFUL and ALREADY_ENTITLED and false for FAILED and INVALID_SKU; any
     * other status leaves the initial false.
     */
    private class PurchaseAsyncTask extends
            AsyncTask<PurchaseResponse, Void, Boolean> {
        protected Boolean doInBackground(PurchaseResponse... args) {
            Boolean success = false;
            PurchaseResponse purchaseResponse = args[0];
            switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL: {
                    Receipt r = purchaseResponse.getReceipt();
                    // Only CONSUMABLE and ENTITLED receipts build a listener message; any other
                    // item type skips straight to logging the receipt but is still reported as
                    // success.
                    switch (r.getItemType()) {
                        case CONSUMABLE:
                        case ENTITLED:
                            String sku = r.getSku();
                            String tok = r.getPurchaseToken();
                            String type = null;
                            if (r.getItemType() != null) type = r.getItemType().toString();
                            String s = null;
                            // The subscription period, when the receipt has one, travels in
                            // msg.other; otherwise other stays null.
                            if (r.getSubscriptionPeriod() != null)
                                s = r.getSubscriptionPeriod().toString();

                            InAppPurchaseResponseMessage msg = new InAppPurchaseResponseMessage();

                            msg.store = InAppPurchaseManager.AppStore.Amazon;
                            msg.status = IPurchaseListener.InAppPurchaseStatus.SUCCESSFUL;
                            msg.sku = sku;
                            msg.token = tok;
                            msg.itemType = type;
                            msg.other = s;

                            if (mListener != null) mListener.onPurchaseResponse(msg);
                            break;
                    }
                    // Runs for every SUCCESSFUL status, whether or not a message was sent above.
                    printReceipt(purchaseResponse.getReceipt());
                    success = true;
                    break;
                }
                case FAILED: {
                    Log.v(TAG, "Purchase Failed for request " + purchaseResponse.getRequestId());
                    sendError(IPurchaseListener.InAppErrorType.PurchaseFailed,
                            "Purchase failed for " + purchaseResponse.getUserId());
                    success = false;
                    break;
                }
                case INVALID_SKU: {
                    Log.v(TAG, "Invalid Sku for request " + purchaseResponse.getRequestId());
                    sendError(IPurchaseListener.InAppErrorType.InvalidSKU,
                            "Invalid Sku for request " + purchaseResponse.getRequestId());
                    success = false;
                    break;
                }
                case ALREADY_ENTITLED: {
                    // No receipt is used here, so sku and itemType are null and the request id
                    // fills both token and other; a listener must not expect a SKU for this
                    // status.
                    String uid = purchaseResponse.getRequestId();

                    InAppPurchaseResponseMessage msg =
                            new InAppPurchaseResponseMessage();

                    msg.store = InAppPurchaseManager.AppStore.Amazon;
                    msg.status = IPurchaseListener.InAppPurchaseStatus.ALREADY_ENTITLED;
                    msg.sku = null;
                    msg.token = uid;
                    msg.itemType = null;
                    msg.other = purchaseResponse.getRequestId();

                    if (mListener != null) {
                        mListener.onPurchaseResponse(msg);
                    }
                    success = true;

                    break;
                }
            }
            return success;
        }
    }

    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
        protected Void doInBackground(ItemDataResponse... args) {

            ItemDataResponse itemDataResponse = args[0];
            switch (itemDataResponse.getItemDataRequestStatus()) {
                // Falls through into SUCCESSFUL after logging the unavailable SKUs, so the items
                // that are available are still reported.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    for (String s : itemDataResponse.getUnavailableSkus()) {
                        Log.v(TAG, "Unavailable SKU:" + s);
                    }
                case SUCCESSFUL:
                    break;
                // FAILED reports an error and returns; any other status returns without calling
                // the listener at all.
                case FAILED:
                    sendError(IPurchaseListener.InAppErrorType.ItemDataResponse,
                            "Request " + itemDataResponse.getRequestId() + " failed");
                    return null;
                default:
                    return null;
            }
            Map<String, Item> items = itemDataResponse.getItemData();
            Map<String, InAppItem> availableItems = new HashMap<String, InAppItem>();
            // The new map is keyed by each item's own SKU rather than by the response's key, so
            // two items sharing a SKU would leave only the one iterated last. For example, an
            // entry "k" holding an item with SKU "gold" becomes "gold" mapped to InAppItem("gold",
            // title, price, description).
            for (String key : items.keySet()) {
                Item i = items.get(key);
                Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));

                availableItems.put(i.getSku(), new InAppItem(i.getSku(), i.getTitle(), i.getPrice(), i.getDescription()));
            }
            // The listener gets one map per successful response, possibly empty if the SDK
            // returned no item data.
            if (mListener != null) mListener.onAvailableItems(availableItems);
            return null;
        }
    }

    private class GetUserIdAsyncTask extends
            AsyncTask<GetUserIdResponse, Void, Boolean> {
        /**
         * Forwards the request id, the status as a string and the user id whatever the status is,
         * so the listener must check the status itself; always returns true.
         */
        protected Boolean doInBackground(GetUserIdResponse... args) {
            boolean success = false;
            GetUserIdResponse getUserIdResponse = args[0];
            if (mListener != null)
                mListener.onUserIdResponse(getUserIdResponse.getRequestId(),
                        getUserIdResponse.getUserIdRequestStatus().toString(),
                        getUserIdResponse.getUserId());
            success = true;
            return success;
        }

    }

    /**
     * Logs item type, SKU and subscription period; a null receipt is logged as an error and
     * nothing else happens.
     */
    private void printReceipt(Receipt receipt) {
        if (receipt == null) {
            Log.e(TAG, "No receipt for purchase.");
            return;
        }
        Log.v(TAG,
                String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
                        receipt.getItemType(),
                        receipt.getSku(),
                        receipt.getSubscriptionPeriod())
        );
    }
}
