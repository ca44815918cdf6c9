// Stand-in for Amazon's in-app purchasing SDK: the receipt of a purchase.
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String mSku;
	private final Item.ItemType mItemType;
	private final String mPurchaseToken;
	private final String mSubscriptionPeriod;

	public Receipt(String sku, Item.ItemType itemType, String purchaseToken, String subscriptionPeriod) {
		mSku = sku;
		mItemType = itemType;
		mPurchaseToken = purchaseToken;
		mSubscriptionPeriod = subscriptionPeriod;
	}

	public String getSku() { return mSku; }

	public Item.ItemType getItemType() { return mItemType; }

	public String getPurchaseToken() { return mPurchaseToken; }

	public String getSubscriptionPeriod() { return mSubscriptionPeriod; }
}
