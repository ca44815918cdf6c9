// Stand-in for the Ouya store SDK: a product to buy.
package tv.ouya.console.api;

public class Purchasable {
	private final String mProductId;

	public Purchasable(String productId) {
		mProductId = productId;
	}

	public String getProductId() { return mProductId; }
}
