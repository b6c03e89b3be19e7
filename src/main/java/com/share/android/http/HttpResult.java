/*
 * Outcome of one request: a result type taken from the three constants, plus a status code and
 * body that are set only on success. A failure keeps status 0 and null data.
 */
package com.share.android.http;

public class HttpResult {

	public static int TYPE_SUCCESS = 1;
	public static int TYPE_CANCEL = 2;
	public static int TYPE_FAILURE = 3;

	private int statusCode;
	private byte[] data;
	private int resultType;

	public HttpResult(int resultType) {
		this.resultType = resultType;
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public byte[] getData() {
		return data;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getResultType() {
		return resultType;
	}

}
