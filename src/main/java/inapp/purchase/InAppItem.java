/*
 * Data holder for one purchasable item identified by SKU, filled by one of four constructors that
 * take either a name resource ID or a title, description and price; any field a constructor does
 * not set keeps Java's default of 0 or null.
 */
package inapp.purchase;

import android.util.Log;

public class InAppItem {

	public static enum ItemType {
		MANAGED,
		UNMANAGED
	};
	
	public String sku;
	
	// build-in item (sets these variables)
	public InAppItem(String sku, int nameID, ItemType managed) {
		this.sku = sku;
		this.nameId = nameID;
		this.managed = managed;
	}
	
	// build-in item (sets these variables)
	public InAppItem(String sku, String title, String description, ItemType managed) {
		this.sku = sku;
		this.title = title;
		this.description = description;
	}
	
	// dynamically created item (sets these variables)
	public InAppItem(String sku, String title, int priceInCents, String description) {
		this.sku = sku;
		this.title = title;
		this.priceInCents = priceInCents;
		this.description = description;
	}	
	
	// dynamically created item (sets these variables)
	public InAppItem(String sku, String title, String priceInCents, String description) {
		this.sku = sku;
		this.title = title;
		try {
			// The string is parsed as whole units and multiplied by 100, so "3" gives 300; on a
			// parse failure, the error is logged and `priceInCents` stays 0.
			this.priceInCents = Integer.parseInt(priceInCents) * 100;
		} catch (Exception e) {
            Log.e("IAPItem", "Error prasing item price:" + e.toString());
		}
		this.description = description;
	}
	
	// Values
	public int nameId;
	public String description;
	public String title;
	public int priceInCents;
	public ItemType managed;
}
