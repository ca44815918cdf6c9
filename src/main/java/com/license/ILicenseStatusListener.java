package com.license;

// Told when a licence check refuses the app
public interface ILicenseStatusListener {
	// provider: who checked, code: the provider's reason, uri: where the app can be bought
	void OnLicenseFailure(String provider, int code, String uri);
}
