/*
 * Base for classes that issue requests. Each request call creates a new asynchronous loader,
 * attaches the listener, starts the request and then logs the URL. Because execute only queues the
 * work, request returns before the request finishes. The static log switch is forwarded to
 * HttpLog.
 */
package com.share.android.http;

public abstract class HttpManager {

	protected static boolean logEnabled = false;

	public HttpManager() {
		init();
	}

	private void init() {
	}

	protected void request(HttpRequestInfo httpConnInfo, RequestListener listener) {
		HttpLoader connLoader = createLoader(true);
		connLoader.setRequestListener(listener);
		connLoader.execute(httpConnInfo);
		logConnection(String.valueOf(httpConnInfo.getUrl()));
	}

	private void logConnection(String url) {
		HttpLog.logInfo("HttpManage", "connect:" + url);
	}
	
	private final HttpLoader createLoader(boolean async) {
		HttpLoader loader;
		if (async) {
			loader = new AsyncHttpLoader(this);
		} else {
			loader = new NullHttpLoader();
		}
		return loader;
	}
	
	public static void setLogEnabled(boolean logOn) {
		HttpLog.setLogEnabled(logOn);
	}
}
