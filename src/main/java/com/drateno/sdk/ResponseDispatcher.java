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
	 * The code becomes the response's request type, and the error code is fixed at -1.
	 */
	public static void dispatchFailure(int code, Yodo1RequestListener l) {
		if (l != null) {
			Yodo1SDKResponse response = new Yodo1SDKResponse(code, false, -1);
			l.onYodo1RequestComplete(response);
		}
	}
}
