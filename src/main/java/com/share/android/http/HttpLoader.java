/*
 * Contract for a request loader: set a listener, then start a request with execute.
 */
package com.share.android.http;

interface HttpLoader {
	
	public void setRequestListener(RequestListener requestListener);
	public void execute(HttpRequestInfo connInfo);
}
