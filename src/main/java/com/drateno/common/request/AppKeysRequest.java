/*
 * Builds two authorized GET requests for the sns and third-party app keys, each with an os=android
 * query. Both use code 9102 and the caller's listener, and both go through sendWithAuth, so an
 * access token is added after authentication and before dispatch.
 */
package com.drateno.common.request;

import com.drateno.request.ParseRequest;
import com.drateno.net.request.QueryEncoder;
import com.drateno.sdk.UrlBuilder;
import com.drateno.sdk.Yodo1RequestListener;

import java.util.HashMap;

public class AppKeysRequest extends BaseRequest {
	public void requestSnsAppKeys(Yodo1RequestListener listener) {
		HashMap<String, Object> pair = new HashMap<String, Object>();
		pair.put("os", "android");
		ParseRequest info = new ParseRequest(UrlBuilder.buildUrl("app/sns_appkeys.json")
				+ "?" + QueryEncoder.encode(pair));
		info.configure(9102, null, listener);
		sendWithAuth(info);
	}

	public void requestThirdPartyAppKeys(Yodo1RequestListener listener) {
		HashMap<String, Object> pair = new HashMap<String, Object>();
		pair.put("os", "android");
		ParseRequest info = new ParseRequest(UrlBuilder.buildUrl("app/thirdparty_appkeys.json")
				+ "?" + QueryEncoder.encode(pair));
		info.configure(9102, null, listener);
		sendWithAuth(info);
	}
}
