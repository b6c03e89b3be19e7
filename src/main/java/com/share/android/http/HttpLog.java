/*
 * A single static flag switches request logging on or off. The log methods check it, and the async
 * loader reads it to decide whether to time each request.
 */
package com.share.android.http;

class HttpLog {

	public static boolean logEnabled = false;

	public static void logInfo(String tag, String info) {
		if (isLogEnabled()) {
		}
	}

	public static void logError(String tag, String errInfo) {
		if (isLogEnabled()) {
		}
	}

	public static boolean isLogEnabled() {
		return logEnabled;
	}

	public static void setLogEnabled(boolean logOn) {
		logEnabled = logOn;
	}
}
