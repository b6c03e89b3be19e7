package com.drateno.image.cache;

/**
 * Image state
 * State object to control how an image is shown and loaded.
 */
public class ImageState {

	private LoadListener listener;
	private boolean success, loading;
	/**
	 * retryCount is never changed here, so canRetry depends only on the loading flag.
	 */
	private int retryCount, maxRetries = 3;

	public LoadListener getListener() {
		return listener;
	}

	public void setListener(LoadListener listener) {
		this.listener = listener;
	}

	/**
	 * If the state can retry loading.
	 * @return bool
	 */
	public boolean canRetry() {
		// With retryCount at 0 and maxRetries 3 this is true whenever no load is in progress.
		return !isLoading() && retryCount <= maxRetries;
	}

	/**
	 * If the task is success.
	 * @return bool
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * Set success state
	 * @param isSuccess bool
	 */
	public void setSuccess(boolean isSuccess) {
		this.success = isSuccess;
	}

	/**
	 * If the task is loading
	 * @return bool
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * Set state flag
	 * @param isLoading bool.
	 */
	public void setLoading(boolean isLoading) {
		this.loading = isLoading;
	}
}
