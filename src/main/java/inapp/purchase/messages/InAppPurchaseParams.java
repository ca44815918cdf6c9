package inapp.purchase.messages;

import inapp.purchase.IPurchaseListener;
import inapp.purchase.InAppPurchaseManager;

// What InAppHelper needs to register a purchase manager.
public class InAppPurchaseParams {
	// Receives the store's answers
	public IPurchaseListener listener;
	// Store to use (null: chosen by device)
	public InAppPurchaseManager.AppStore store;
	// The store's public key for the app (Google, Ouya). null if none.
	public byte[] publicKey;
	// Developer id (Ouya)
	public String developerID;
	public boolean testMode;
}
