// Stand-in for Google's licensing library licence checker. Every check is refused;
// the answer comes later on the main looper.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private static final int NOT_LICENSED = 1;

	public LicenseChecker(Context context, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}
}
