// Stand-in for the Ouya store SDK: receives the answer to a store request.
package tv.ouya.console.api;

public interface OuyaResponseListener<T> {
	void onSuccess(T result);

	void onFailure(int errorCode, String errorMessage);
}
