/*
 * Posts the app key, app secret and device code to the authorization endpoint, keeping their
 * insertion order, with code 9101 and the caller's listener.
 */
package com.drateno.common.request;

import com.drateno.common.manage.AuthManage;
import com.drateno.request.ParseRequest;
import com.drateno.sdk.UrlBuilder;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;

import java.util.LinkedHashMap;

public class AuthorizeRequest extends BaseRequest {
	/**
	 * Request for authorize from server.
	 * 
	 * @param listener
	 *            Yodo1RequestListener listener after request
	 */
	public void requestAuthorize(Yodo1RequestListener listener) {
		LinkedHashMap<String, Object> pairs = new LinkedHashMap<String, Object>();
		YoSDKManage drateno = YoSDKManage.getInstance();
		pairs.put("app_key", drateno.getAppKey());
		pairs.put("app_secret", drateno.getAppSecret());
		pairs.put("client_id", AuthManage.getDeviceCode());
		ParseRequest info = new ParseRequest(
				UrlBuilder.buildUrl("oauth2/authorize.json"));
		info.setPostParams(pairs);
		info.configure(9101, null, listener);

		// Sent without autoAuth, so it goes straight to the dispatcher instead of first waiting on
		// AuthManage.authenticate.
		send(info, false);
	}
}
