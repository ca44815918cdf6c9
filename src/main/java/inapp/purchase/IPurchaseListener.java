package inapp.purchase;

import inapp.purchase.messages.InAppPurchaseResponseMessage;

import java.util.Map;

public interface IPurchaseListener {

	void onUserIdResponse(String requestId, String requestStatus, String userId);

	// Parameters:
	// resp.sku, resp.itemType, resp.other
	//
	// Status can be
	// ALREADY_ENTITLED, FAILED, SUCCESSFUL, CANCELED, REFUNDED, INVALID_SKU
	void onPurchaseResponse(InAppPurchaseResponseMessage resp);

	// InAppErrorType type - What step caused the error,
	// String message - Text description of the error (sometimes)
	void onPurchaseError(InAppErrorType type, String message);

	// Contains the retrieved InApp items, along with their pricing, and description if available
	void onAvailableItems(Map<String, InAppItem> items);

	// App Store responses
	public static enum InAppPurchaseStatus {
		SUCCESSFUL,
		ALREADY_ENTITLED,
		FAILED,
		INVALID_SKU,
		CANCELED,
		REFUNDED
	}

	public static enum InAppErrorType {
		ItemDataResponse,
		PurchaseFailed,
			
		InvalidSKU,
		InvalidAppStore,
			
		BillingNotSupported,
		DeveloperError,
		PurchaseRequestError
	}
}
