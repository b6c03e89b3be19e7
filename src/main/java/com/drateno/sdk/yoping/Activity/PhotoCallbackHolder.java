package com.drateno.sdk.yoping.Activity;

/**
 * Holds the callback that receives the picked photo.
 */
public class PhotoCallbackHolder {
    /**
     * Set by the caller before starting GetPhotoActivity; the activity clears it after delivering
     * or on cancel.
     */
    public static PhotoCallback callback;
}
