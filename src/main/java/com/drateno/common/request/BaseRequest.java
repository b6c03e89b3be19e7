/*
 * Sends ParseRequest objects either directly to RequestDispatcher or after AuthManage.authenticate
 * completes. On the authenticated path the current access token is attached first. A successful
 * authentication then dispatches the request, and a failed one passes the authentication response
 * to the request's own listener.
 */
package com.drateno.common.request;

import com.drateno.common.manage.AuthManage;
import com.drateno.request.ParseRequest;
import com.drateno.net.request.RequestDispatcher;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;

public class BaseRequest {
	protected void sendWithAuth(final ParseRequest connInfo) {
		send(connInfo, true);
	}

	protected void send(final ParseRequest httpConnInfo, boolean autoAuth) {
		if (autoAuth) {
			AuthManage authManage = AuthManage.getInstance();
			authManage.authenticate(new Yodo1RequestListener() {

				@Override
				public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {

					// POST requests carry the token as a body parameter; other requests carry it
					// in the query string.
					if (httpConnInfo.isPost()) {
						httpConnInfo.putPostParam("access_token", AuthManage
								.getInstance().getAccessToken());
					} else {
						httpConnInfo.putQueryParam("access_token", AuthManage
								.getInstance().getAccessToken());
					}
					handleResponse(httpConnInfo, responseObject);
				}
			});
		} else {
			RequestDispatcher.getInstance().execute(httpConnInfo);
		}
	}

	private void handleResponse(final ParseRequest httpConnInfo,
			Yodo1SDKResponse responseObject) {
		if (responseObject.isSuccess()) {
			// A success whose initDefaults() value is 9101 is not sent on; any other value goes to
			// sendDirect.
			switch (httpConnInfo.initDefaults()) {
			case 9101:
				break;
			default:
				sendDirect(httpConnInfo);
				break;
			}
		} else {
			Yodo1RequestListener listener = httpConnInfo.getListener();
			if (listener != null) {
				listener.onYodo1RequestComplete(responseObject);
			}
		}
	}

	protected void sendDirect(final ParseRequest httpConnInfo) {
		RequestDispatcher.getInstance().execute(httpConnInfo);
	}
}
