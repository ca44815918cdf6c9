/*
 * Stand-in for Amazon GameCircle (the game sign-in service), only what
 * GameCircleWrapper calls.
 */
package com.amazon.ags.api.achievements;

public class UpdateProgressResponse {

	public boolean isError() {
		return false;
	}

	public String getError() {
		return null;
	}
}
