/*
 * Stand-in for Amazon GameCircle (the game sign-in service), only what
 * GameCircleWrapper calls.
 * Progress is logged, as is the overlay.
 */
package com.amazon.ags.api.achievements;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;

public class AchievementsClient {

	private static final String TAG = "GameCircle";

	public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete, Object userData) {
		Log.d(TAG, "updateProgress " + achievementId + " pct:" + percentComplete);
		return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse());
	}

	public void showAchievementsOverlay() {
		Log.d(TAG, "showAchievementsOverlay");
	}
}
