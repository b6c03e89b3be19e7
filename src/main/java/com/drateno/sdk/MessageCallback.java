/*
 * Callback that YoSDKManage's handler runs on the main thread.
 */
package com.drateno.sdk;

import android.os.Message;

public interface MessageCallback {
	public void onMessage(Message msg);
}
