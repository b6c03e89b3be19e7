/*
 * Loader that ignores its listener and its requests, so nothing is sent or reported. handleMessage
 * returns false, leaving every message unhandled.
 */
package com.share.android.http;

import android.os.Handler;
import android.os.Message;

class NullHttpLoader implements Handler.Callback, HttpLoader {

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void setRequestListener(RequestListener requestListener) {
	}

	@Override
	public void execute(HttpRequestInfo connInfo) {
	}

}
