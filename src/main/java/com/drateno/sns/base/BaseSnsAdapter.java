/*
 * Shared helpers for requests made on behalf of a social platform. They build ordered parameter
 * maps holding the app's own access token and, for a given sns id, that platform's id and stored
 * token. They also check that a platform token exists, and send requests through sendWithAuth.
 */
package com.drateno.sns.base;

import com.drateno.common.manage.AuthManage;
import com.drateno.common.request.BaseRequest;
import com.drateno.request.ParseRequest;
import com.drateno.sdk.ResponseDispatcher;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.SnsAccessToken;
import com.drateno.sns.Yodo1SnsHelper;

import java.util.LinkedHashMap;

public abstract class BaseSnsAdapter extends BaseRequest {

	/**
	 * When no token is stored for snsId, dispatches a failed response with error 10004 and returns
	 * false. Callers should stop at that point, since the listener has already been told.
	 */
	protected boolean checkAccessToken(int requestType, String snsId, Yodo1RequestListener listener) {
		boolean flag = false;
		SnsAccessToken snsAccessToken = Yodo1SnsHelper.getInstance().getAccessToken(snsId);
		if (snsAccessToken == null) {
			Yodo1SDKResponse responseObject = new Yodo1SDKResponse(requestType, false, 10004);
			ResponseDispatcher.dispatch(responseObject, listener);
		} else {
			flag = true;
		}
		return flag;
	}

	protected LinkedHashMap<String, Object> buildParams() {
		return this.buildParamsWithSnsId(null);
	}
	
	/**
	 * Null values are left out. Example: snsId "x" with both tokens present gives access_token,
	 * sns_id and sns_access_token in that order; a null snsId gives at most access_token.
	 */
	protected LinkedHashMap<String, Object> buildParamsWithSnsId(String snsId) {
		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

		//-- access token
		String yodo1AccessToken = AuthManage.getInstance().getAccessToken();
		if (yodo1AccessToken != null) {
			params.put("access_token", yodo1AccessToken);
		}

		//-- sns name and access token
		if (snsId != null) {
			params.put("sns_id", snsId);
			
			SnsAccessToken snsAccessToken = Yodo1SnsHelper.getInstance().getAccessToken(snsId);
			if (snsAccessToken != null) {
				params.put("sns_access_token", snsAccessToken.getAccessToken());
			}
		}

		return params;
	}
	
	protected void sendRequest(ParseRequest request) {
		sendWithAuth(request);
	}
	
}
