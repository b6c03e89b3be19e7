/*
 * Callback that receives an SNS type string and a result text.
 */
package com.drateno.sdk.yoping.sns;

public interface ShareListener {
	
	public void onResult(String snsType, String successText);
}
