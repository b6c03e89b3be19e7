/*
 * Carries one request's outcome: type code, success flag, error code, parsed JSON, raw bytes,
 * message and a token-lost flag. An optional ResponseParser, set through setDataParse, turns the
 * response into a typed object on demand.
 */
package com.drateno.sdk;

import org.json.JSONObject;

public class Yodo1SDKResponse implements YoSDKBase {

	private ResponseParser parser;
	private boolean tokenLose;
	
	public Object getParseObj() {
		// The parser runs again on every call; without a parser this returns null.
		if (parser != null) {
			return parser.parse(this);
		}
		return null;
	}

	public boolean isTokenLose() {
		return tokenLose;
	}

	public void setTokenLose(boolean tokenLose) {
		this.tokenLose = tokenLose;
	}

	private int requestType;
	private boolean success;
	private int errorCode;
	/**
	 * This stays null until setResponse is called, because neither constructor fills it.
	 */
	private JSONObject response;
	private byte[] rawData;

	private String message;

	public Yodo1SDKResponse(int requestType, boolean success) {
		this.requestType = requestType;
		this.success = success;
		// The two-argument form records the success code. The three-argument form takes any code,
		// as ResponseDispatcher.dispatchFailure does with request type -1.
		this.errorCode = Yodo1ErrorCode.ERRORCODE_SUCCESS;
	}

	public Yodo1SDKResponse(int requestType, boolean success, int errorCode) {
		this.requestType = requestType;
		this.success = success;
		this.errorCode = errorCode;
	}

	public int getRequestType() {
		return requestType;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public JSONObject getResponse() {
		return response;
	}

	public void setResponse(JSONObject response) {
		this.response = response;
	}

	public byte[] getRawData() {
		return rawData;
	}

	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDataParse(ResponseParser parser) {
		this.parser = parser;
	}

}
