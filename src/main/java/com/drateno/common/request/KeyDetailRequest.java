/*
 * Sends an unauthenticated GET with the given id as a query parameter, using code 9401 and the
 * caller's listener.
 */
package com.drateno.common.request;

import com.drateno.request.ParseRequest;
import com.drateno.sdk.Yodo1RequestListener;

import java.util.LinkedHashMap;

public class KeyDetailRequest extends BaseRequest {
	public void requestKeyDetail(String id, Yodo1RequestListener listener) {
		LinkedHashMap<String, String> pairs = new LinkedHashMap<String, String>();
		pairs.put("id", id);

		ParseRequest info = new ParseRequest(
				"http://log.analytics.example/1/key/getDetail.json");
		info.setQueryParams(pairs);
		info.configure(9401, null, listener);

		send(info, false);
	}
}
