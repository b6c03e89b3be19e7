/*
 * Builds the code-to-text map on first call from the error_code array and returns that same map
 * afterwards, and all six other getters return it. YoSDKManage must hold a context before the
 * first call.
 */
package com.drateno.sdk.yoping;

import android.content.Context;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.YoSDKManage;

import java.util.HashMap;

/**
 * Error texts keyed by the decimal error code, filled once from the array resource error_code,
 * whose items read "code:text".
 */
public class ErrorCodeMap {

	private static HashMap<String, String> messages;

	public static HashMap<String, String> getErrorMessages() {
		if (messages == null) {
			messages = new HashMap<String, String>();
			Context context = YoSDKManage.getInstance().getContext();
			for (String item : context.getResources().getStringArray(ResourceIds.getArrayId(context, "error_code"))) {
				// Items split at their first colon, so "1001:Bad: retry" gives key 1001 and text
				// "Bad: retry"; an item with no colon makes substring throw, and a repeated code
				// keeps the later text.
				int colon = item.indexOf(':');
				messages.put(item.substring(0, colon), item.substring(colon + 1));
			}
		}
		return messages;
	}

	public static HashMap<String, String> getCodes() { return getErrorMessages(); }

	public static HashMap<String, String> getCodeMap() { return getErrorMessages(); }

	public static HashMap<String, String> getErrorCodes() { return getErrorMessages(); }

	public static HashMap<String, String> getCodeMessages() { return getErrorMessages(); }

	public static HashMap<String, String> getErrorCodeMap() { return getErrorMessages(); }

	public static HashMap<String, String> getMessages() { return getErrorMessages(); }
}
