package inapp.purchase.messages;

import inapp.purchase.IPurchaseListener;
import inapp.purchase.InAppPurchaseManager;

// A store's answer to a purchase, as given to IPurchaseListener.onPurchaseResponse
public class InAppPurchaseResponseMessage {
	public InAppPurchaseManager.AppStore store;
	public IPurchaseListener.InAppPurchaseStatus status;
	public String sku;
	// Purchase token / order id
	public String token;
	public String itemType;
	// Extra store data (subscription period, payload, request id)
	public String other;
}
