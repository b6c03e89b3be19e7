/*
 * Reports an operation's success flag, response code and result object.
 */
package com.drateno.sdk.yoping.community2;

public interface ResultCallback {
	void onResult(boolean success, int responseCode, Object result);
}
