// Stand-in for Google's licensing library: receives the result of a licence check.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);
}
