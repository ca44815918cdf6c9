package com.license;

import android.app.Activity;
import android.os.Handler;

// A licence check with some provider
public interface ILicenseService {
	void setStatusListener(ILicenseStatusListener listener);

	// Starts the check; a refusal is reported to the listener on handler.
	// Returns false if the check could not be started.
	boolean runService(Activity ctx, String applicationId, String deviceId, Handler handler);
}
