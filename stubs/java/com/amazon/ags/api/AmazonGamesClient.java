/*
 * Stand-in for Amazon GameCircle (the game sign-in service), only what
 * GameCircleWrapper calls.
 * initialize answers ready through the callback at once.
 */
package com.amazon.ags.api;

import android.app.Application;
import android.util.Log;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;

import java.util.EnumSet;

public class AmazonGamesClient implements AmazonGames {

	private static final String TAG = "GameCircle";

	private final LeaderboardsClient leaderboards = new LeaderboardsClient();
	private final AchievementsClient achievements = new AchievementsClient();

	public static AmazonGames initialize(Application app, AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
		Log.d(TAG, "initialize features:" + features);
		AmazonGamesClient client = new AmazonGamesClient();
		callback.onServiceReady();
		return client;
	}

	public LeaderboardsClient getLeaderboardsClient() {
		return leaderboards;
	}

	public AchievementsClient getAchievementsClient() {
		return achievements;
	}
}
