/*
 * Stand-in for Amazon GameCircle (the game sign-in service), only what
 * GameCircleWrapper calls.
 * The outcome of a request, handed to the callback as soon as it is set.
 */
package com.amazon.ags.api;

public class AGResponseHandle<T> {

	private final T result;

	public AGResponseHandle(T result) {
		this.result = result;
	}

	public void setCallback(AGResponseCallback<T> callback) {
		callback.onComplete(result);
	}
}
