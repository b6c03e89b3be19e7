/*
 * Holds per-request data on top of HttpRequestInfo: configure stores the request type, the
 * ResponseParser and the listener in one call. The response bytes and a reAuth flag are stored and
 * read back through plain accessors.
 */
package com.drateno.request;

import com.share.android.http.HttpRequestInfo;
import com.drateno.sdk.ResponseParser;
import com.drateno.sdk.Yodo1RequestListener;

public class ParseRequest extends HttpRequestInfo {
	private int requestType;
	private ResponseParser responseParser;
	private byte[] responseData;
	private boolean reAuth;
	
	/**
	 * Reports the reAuth flag set by setReAuth, which is false until that setter runs.
	 */
	public boolean hasBinaryParam() {
		return reAuth;
	}

	public void setReAuth(boolean reAuth) {
		this.reAuth = reAuth;
	}

	public ParseRequest(String path) {
		super(path);
	}

	/**
	 * Returns the request type stored by configure, or 0 if configure has not run.
	 */
	public int initDefaults() {
		return requestType;
	}

	public byte[] getResponseData() {
		return responseData;
	}

	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}

	public void configure(int requestType, ResponseParser responseParse,
			Yodo1RequestListener listener) {
		this.requestType = requestType;
		this.responseParser = responseParse;
		this.setListener(listener);
	}

	public ResponseParser getResponseParser() {
		return responseParser;
	}

}
