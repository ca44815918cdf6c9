/*
 * Stand-in for Amazon GameCircle (the game sign-in service), only what
 * GameCircleWrapper calls.
 * This stand-in is always ready, so it names no status.
 */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
}
