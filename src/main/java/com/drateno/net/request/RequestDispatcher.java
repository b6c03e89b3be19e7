/*
 * Runs each ParseRequest through HttpManager.request and turns the outcome into one
 * Yodo1SDKResponse for the request's listener. A transport failure becomes a failure whose code
 * depends on whether the device is online; an answer goes through createResponse, which also marks
 * token-loss codes. The singleton is created lazily, without locking.
 */
package com.drateno.net.request;

import com.drateno.request.ParseRequest;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1ErrorCode;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.util.Logger;
import com.drateno.util.SysUtils;
import com.share.android.http.HttpManager;
import com.share.android.http.RequestListener;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one door of every request: sends a ParseRequest and hands its listener a Yodo1SDKResponse
 * read from the answer. A JSON object carrying "error_code" is a failure with that code and its
 * "error" text as message; any other 2xx answer is a success whose text is the message and, when
 * it is a JSON object, the response.
 */
public class RequestDispatcher extends HttpManager {
	private static RequestDispatcher instance;

	public static RequestDispatcher getInstance() {
		if (instance == null) {
			instance = new RequestDispatcher();
		}
		return instance;
	}

	public void execute(final ParseRequest info) {
		request(info, new RequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, byte[] data) {
				// The raw bytes are stored on the request before the response is built and
				// dispatched, so both carry them.
				info.setResponseData(data);
				dispatch(info, createResponse(info, statusCode, data));
			}

			@Override
			public void onFailure() {
				// Offline gives NETWORK_UNAVAILABLE and online CONNECT_FAILED; a timeout while on
				// Wi-Fi, for example, reports CONNECT_FAILED.
				boolean online = SysUtils.isNetworkAvailable(YoSDKManage.getInstance().getContext());
				dispatch(info, new Yodo1SDKResponse(info.initDefaults(), false,
						online ? Yodo1ErrorCode.ERRORCODE_CONNECT_FAILED
								: Yodo1ErrorCode.ERRORCODE_NETWORK_UNAVAILABLE));
			}
		});
	}

	private Yodo1SDKResponse createResponse(ParseRequest info, int statusCode, byte[] data) {
		Yodo1SDKResponse response = new Yodo1SDKResponse(info.initDefaults(), true);
		response.setRawData(data);
		String body = "";
		try {
			body = new String(data, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Logger.error("RequestDispatcher", "decode failed", e);
		}
		response.setMessage(body);
		// Only bodies starting with a brace after trimming are parsed; an array or plain text
		// stays a success with the text as message and no response object. For example,
		// {"error_code":7,"error":"x"} becomes a failure with code 7 and message x.
		if (body.trim().startsWith("{")) {
			try {
				JSONObject json = new JSONObject(body);
				if (json.has("error_code")) {
					// optInt falls back to UNKNOWN_ERROR when error_code is not a number.
					int code = json.optInt("error_code", Yodo1ErrorCode.ERRORCODE_UNKNOWN_ERROR);
					response.setSuccess(false);
					response.setErrorCode(code);
					response.setMessage(json.optString("error"));
					response.setTokenLose(isTokenLost(code));
				} else {
					response.setResponse(json);
				}
			} catch (JSONException e) {
				response.setSuccess(false);
				response.setErrorCode(Yodo1ErrorCode.ERRORCODE_DATAFORMAT_ERROR);
			}
		}
		// Checked after parsing, so a non-2xx answer with no error_code still fails, while one
		// that already failed keeps its code; a 500 carrying error_code 7 keeps 7.
		if (response.isSuccess() && (statusCode < 200 || statusCode >= 300)) {
			response.setSuccess(false);
			response.setErrorCode(Yodo1ErrorCode.ERRORCODE_CONNECT_FAILED);
		}
		response.setDataParse(info.getResponseParser());
		return response;
	}

	/**
	 * Three named codes and two numeric ones count as a lost token.
	 */
	private static boolean isTokenLost(int code) {
		return code == Yodo1ErrorCode.DRATENO_ERRORCODE_INVALID_ACCESSTOKEN
				|| code == Yodo1ErrorCode.DRATENO_ERRORCODE_SNS_ACCESSTOKEN_EXPIRED
				|| code == Yodo1ErrorCode.DRATENO_ERRORCODE_INVALID_SNS_ACCESSTOKEN
				|| code == 150101 || code == 150104;
	}

	private static void dispatch(ParseRequest info, Yodo1SDKResponse response) {
		Yodo1RequestListener listener = info.getListener();
		if (listener != null) {
			listener.onYodo1RequestComplete(response);
		}
	}
}
