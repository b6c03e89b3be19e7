/*
 * Holds one server-supplied key record (a type, an app key, a secret and a callback URL), filled
 * from JSON and rendered for debug logs with the secret masked.
 */
package com.drateno.common.keys;

import org.json.JSONObject;

public class ThirdPartyKey {
	
	private String type, appKey, appSecret, callbackUrl;
	
	public String getType() {
		return type;
	}

	public String getAppKey() {
		return appKey;
	}
	
	public String getAppSecret() {
		return appSecret;
	}
	
	public String getCallbackUrl() {
		return callbackUrl;
	}
	
	public void fromJson(JSONObject json) {
		if (json != null) {
			// optString returns an empty string for an absent field, so after a non-null json
			// every field is non-null. A null json leaves the fields unchanged.
			type = json.optString("type");
			appKey = json.optString("app_key");
			appSecret = json.optString("app_secret");
			callbackUrl = json.optString("callback_url");
		}
	}
	
	@Override
	public String toString() {
		// The leading newline keeps records apart when the manager concatenates several of them
		// into one log message.
		StringBuffer buf = new StringBuffer("\n");
		if (type != null) {
			buf.append("\n[");
			buf.append(type);
			buf.append("]\n");
		}
		
		if (appKey != null) {
			buf.append("AppKey=");
			buf.append(appKey);
		}
		
		if (appSecret != null) {
			buf.append("\n");
			buf.append("AppSecret=");
			// the secret itself is never written out
			buf.append("******");
		}
		
		if (callbackUrl != null) {
			buf.append("\n");
			buf.append("CallbackUrl=");
			buf.append(callbackUrl);
		}
		
		buf.append("\n");
	
		return buf.toString();
	}
	
}
