package com.share.android.http;

/**
 * Callbacks for one request; onStart runs on a worker thread, onSuccess and onFailure on the main
 * thread.
 */
public interface RequestListener {
	/**
	 * Called when the request to get data from server starts.
	 */
	public void onStart();
	/**
	 * Called after the request processed successfully.
	 * @param statusCode the status code of the response.
	 * @param data the data that the request returned.
	 */
	public void onSuccess(int statusCode, byte[] data);
	/**
	 * Called after the request processed unsuccessfully.
	 */
	public void onFailure();
}
