/*
 * Adds the game id and platform headers and a random "t" value to each request before the base
 * class sends it. For a POST, "t" is appended to the URL; for other methods, it goes in as a query
 * parameter.
 */
package com.drateno.sdk.yoping.community;

import com.drateno.common.manage.DeviceInfoManage;
import com.drateno.common.request.BaseRequest;
import com.drateno.request.ParseRequest;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.AppInfo;

public class GameRequestParams extends BaseRequest {
	@Override
	protected void sendWithAuth(ParseRequest httpConnInfo) {
		httpConnInfo.putHeader("gameid", String.valueOf(AppInfo.getInstance().getGameId()));
		httpConnInfo.putHeader("os", DeviceInfoManage.getInstance()
				.getPlatform());
		initManagers(httpConnInfo);
		// The "?t=" suffix is appended as is, which assumes the POST URL has no query string yet.
		if (httpConnInfo.isPost()) {
			httpConnInfo.setUrl(httpConnInfo.getUrl() + "?t="
					+ Math.random());
		} else {
			httpConnInfo.putQueryParam("t", Double.toString(Math.random()));
		}
		super.send(httpConnInfo, false);
	}

	private void initManagers(ParseRequest httpConnInfo) {
		DeviceInfoManage.getInstance();
        YoSDKManage.getInstance().getContext();
	}
}
