/*
 * Exception whose getMessage returns "message is null" when it was built with a null message.
 */
package com.drateno.sdk;

public class Yodo1Exception extends Exception implements YoSDKBase{

	private String message = null;
	public Yodo1Exception(String message){
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		String str;
		if(message == null)
			str = "message is null";
		else
			str = message;
		return str;
	}
}
