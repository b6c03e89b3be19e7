/*
 * Receives the picked bitmap, which may be null, and its file path.
 */
package com.drateno.sdk.yoping.Activity;

import android.graphics.Bitmap;

public interface PhotoCallback {
	void onPhotoSelected(Bitmap photo, String fileSrc);
}
