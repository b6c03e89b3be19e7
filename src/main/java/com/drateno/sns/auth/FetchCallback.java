/*
 * Receives an HTTP fetch's outcome: the response text on success, or a bare failure with no
 * details.
 */
package com.drateno.sns.auth;

public interface FetchCallback {
	
	public void onSuccess(String result);
	
	public void onFailure();
	
}
