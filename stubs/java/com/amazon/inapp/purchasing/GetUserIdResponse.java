// Stand-in for Amazon's in-app purchasing SDK: answer to a user id request.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	public enum GetUserIdRequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final String mRequestId;
	private final GetUserIdRequestStatus mStatus;
	private final String mUserId;

	public GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId) {
		mRequestId = requestId;
		mStatus = status;
		mUserId = userId;
	}

	public String getRequestId() { return mRequestId; }

	public GetUserIdRequestStatus getUserIdRequestStatus() { return mStatus; }

	public String getUserId() { return mUserId; }
}
