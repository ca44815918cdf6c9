/*
 * Stand-in for Amazon GameCircle (the game sign-in service), only what
 * GameCircleWrapper calls.
 * Scores are kept in memory, the best one for each leaderboard; the overlay is logged.
 */
package com.amazon.ags.api.leaderboards;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;

import java.util.HashMap;

public class LeaderboardsClient {

	private static final String TAG = "GameCircle";

	private final HashMap<String, Long> scores = new HashMap<String, Long>();

	public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score, Object userData) {
		Long best = scores.get(leaderboardId);
		if (best == null || score > best)
			scores.put(leaderboardId, score);
		Log.d(TAG, "submitScore " + leaderboardId + " score:" + score + " best:" + scores.get(leaderboardId));
		return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse());
	}

	public void showLeaderboardsOverlay() {
		Log.d(TAG, "showLeaderboardsOverlay scores:" + scores);
	}
}
