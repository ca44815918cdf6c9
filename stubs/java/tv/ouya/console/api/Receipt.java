// Stand-in for the Ouya store SDK: the receipt of a bought product.
package tv.ouya.console.api;

public class Receipt {
	private final String mIdentifier;

	public Receipt(String identifier) {
		mIdentifier = identifier;
	}

	// Product id
	public String getIdentifier() { return mIdentifier; }
}
