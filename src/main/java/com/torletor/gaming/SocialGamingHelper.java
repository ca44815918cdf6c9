package com.torletor.gaming;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.torletor.gaming.amazon.GameCircleWrapper;

import java.util.Arrays;

/**
 * Leaderboard scores through GameCircleWrapper. A score not sent before the game
 * quits is cached in the activity's preferences and given back on the next start.
 */
public class SocialGamingHelper {

	private static final String TAG = "SocialGamingHelper";
	private static final String KEY_CACHED_SCORE = "lb_cached_score_";

	/**
	 * A leaderboard and the player's score on it.
	 */
	public static class LeaderBoard {
		public final String id;
		public long score;

		public LeaderBoard(String id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return id + " score:" + score;
		}
	}

	/**
	 * Sets up the game service for the given leaderboards (no achievements, no sync).
	 */
	public static void initialize(Activity activity, String... leaderboardIds) {
		Log.d(TAG, "Leaderboards: " + Arrays.toString(leaderboardIds));
		GameCircleWrapper.initialize(activity, false, false, leaderboardIds.length > 0);
	}

	/**
	 * Keeps the leader board's score in the activity's preferences.
	 */
	public static void cacheLeaderBoard(Activity activity, LeaderBoard lb) {
		Log.d(TAG, "Caching leaderboard " + lb);
		activity.getPreferences(Activity.MODE_PRIVATE).edit()
			.putLong(KEY_CACHED_SCORE + lb.id, lb.score)
			.commit();
	}

	/**
	 * Gives back the score cached for the leader board (0 if none) and clears it.
	 */
	public static long getCachedScore(Activity activity, LeaderBoard lb) {
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		long score = prefs.getLong(KEY_CACHED_SCORE + lb.id, 0);
		prefs.edit().remove(KEY_CACHED_SCORE + lb.id).commit();
		return score;
	}

	public static void submitScore(LeaderBoard lb) {
		GameCircleWrapper.submitScore(lb.id, lb.score);
	}

	public static boolean showLeaderboardsOverlay() {
		return GameCircleWrapper.showLeaderboardsOverlay();
	}

	public static String getLastError() {
		return GameCircleWrapper.getLastError();
	}
}
