package com.drateno.sdk;

public class ResponseDispatcher {

	public ResponseDispatcher() {
		
	}
	public static void dispatch(Yodo1SDKResponse response, Yodo1RequestListener l) {
		if (l != null) {
			l.onYodo1RequestComplete(response);
		}
	}

	/**
	 * The code becomes the response's error code; the request type is -1.
	 */
	public static void dispatchFailure(int code, Yodo1RequestListener l) {
		if (l != null) {
			Yodo1SDKResponse response = new Yodo1SDKResponse(-1, false, code);
			l.onYodo1RequestComplete(response);
		}
	}
}
