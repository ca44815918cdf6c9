/*
 * Runs a licence check through Google's licensing library with the key given at construction, and
 * posts any refusal to the listener on the caller's handler; a granted licence is only logged.
 */
package com.license.provider;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.license.ILicenseService;
import com.license.ILicenseStatusListener;

// Licence check with Google's licensing library
public class GoogleLicense implements ILicenseService {
	private static final String TAG = "GoogleLicense";
	private static final String PROVIDER = "Google";

	private String mPublicKey;
	private ILicenseStatusListener mListener;

	// No key: the check cannot run
	public GoogleLicense() {
		this(null);
	}

	public GoogleLicense(String publicKey) {
		mPublicKey = publicKey;
	}

	@Override
	public void setStatusListener(ILicenseStatusListener listener) {
		mListener = listener;
	}

	@Override
	public boolean runService(Activity ctx, final String applicationId, String deviceId, final Handler handler) {
		// Without a key no checker is built, and false tells the caller the check never started.
		if (mPublicKey == null) {
			Log.e(TAG, "No public key to check the license with.");
			return false;
		}
		Log.d(TAG, "Checking license for " + applicationId);

		new LicenseChecker(ctx, mPublicKey).checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				Log.d(TAG, "License allowed. Reason:" + reason);
			}

			@Override
			public void dontAllow(final int reason) {
				Log.e(TAG, "License refused. Reason:" + reason);
				// The refusal is posted so that the listener runs on the handler's thread, not on
				// the one calling dontAllow.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// mListener is read only when the posted task runs, so a listener set
						// after runService still hears of the refusal.
						if (mListener != null)
							mListener.OnLicenseFailure(PROVIDER, reason, "market://details?id=" + applicationId);
					}
				});
			}
		});
		// True means only that the check began, not that the licence was granted.
		return true;
	}
}
