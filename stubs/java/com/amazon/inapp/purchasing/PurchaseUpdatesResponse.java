// Stand-in for Amazon's in-app purchasing SDK: answer to a purchase updates request.
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final String mRequestId;
	private final PurchaseUpdatesRequestStatus mStatus;

	public PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status) {
		mRequestId = requestId;
		mStatus = status;
	}

	public String getRequestId() { return mRequestId; }

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return mStatus; }
}
