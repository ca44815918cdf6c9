/*
 * Stand-in for Amazon GameCircle (the game sign-in service), only what
 * GameCircleWrapper calls.
 */
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;

public interface AmazonGames {
	LeaderboardsClient getLeaderboardsClient();

	AchievementsClient getAchievementsClient();
}
