// Stand-in for Amazon's in-app purchasing SDK: an item of the catalog.
package com.amazon.inapp.purchasing;

public class Item {
	/**
	 * Names only two item types, unlike Amazon's SDK, whose ItemType also has SUBSCRIPTION.
	 */
	public enum ItemType {
		CONSUMABLE,
		ENTITLED
	}

	private final String mSku;
	private final ItemType mItemType;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	public Item(String sku, ItemType itemType, String price, String title, String description) {
		mSku = sku;
		mItemType = itemType;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() { return mSku; }

	public ItemType getItemType() { return mItemType; }

	public String getPrice() { return mPrice; }

	public String getTitle() { return mTitle; }

	public String getDescription() { return mDescription; }
}
