/*
 * Callback, stored by AppInfo, whose onStartCaptureScreen returns a Bitmap.
 */
package com.drateno.sdk.yoping;

import android.graphics.Bitmap;

import com.drateno.sdk.YoSDKBase;

public interface Yodo1CommunityCaptureScreenListener extends YoSDKBase {
    Bitmap onStartCaptureScreen();
}
