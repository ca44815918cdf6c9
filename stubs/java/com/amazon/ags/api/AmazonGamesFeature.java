/*
 * Stand-in for Amazon GameCircle (the game sign-in service), only what
 * GameCircleWrapper calls.
 */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
	Achievements, Whispersync, Leaderboards
}
