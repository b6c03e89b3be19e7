package com.drateno.image.cache;

import android.graphics.Bitmap;

/**
 * The load call back.
 * The call back methods will be call on UI thread.
 */
public interface LoadListener {

	/**
	 * Call when Load Start
	 */
	public void onLoadStart();

	/**
	 * Call when Load Complete
	 * @param bitmap the bitmap instance.
	 */
	public void onLoadComplete(Bitmap bitmap);

}
