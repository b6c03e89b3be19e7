/*
 * Turns a response into an object for Yodo1SDKResponse.getParseObj.
 */
package com.drateno.sdk;

public interface ResponseParser {
	public Object parse(Yodo1SDKResponse arg0);
}
