/*
 * Holds app-wide settings fetched from the server in one lazily created, shared object. init
 * stores a Handler and sends a version check for the app key. On success the callback fills the
 * enabled flag, game id, app name and download URL from the JSON, then posts an empty message to
 * that handler. On failure it shows a toast and returns without posting. Screen sizes and the
 * capture listener are set by package code and read by other callers.
 */
package com.drateno.sdk.yoping;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.ui.ResponseToaster;
import com.drateno.sdk.yoping.ui.Toaster;
import com.drateno.util.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {

	/**
	 * Created on first getInstance without synchronization; release() clears it so the next call
	 * builds a fresh object with default fields.
	 */
	private static AppInfo instance;

	private Handler handler;

	private int landscapeWidth;
	private int landscapeHeight;
	private int portraitWidth;
	private int portraitHeight;
	/**
	 * 1 when the server's "enabled" value is "on", 0 for any other reply, and -998 until a
	 * successful reply arrives.
	 */
	private int enabledState;
	private int gameId;
	private String appName;
	private String appDownloadUrl;
	private Yodo1CommunityCaptureScreenListener captureScreenListener;

	public static AppInfo getInstance() {
		if (instance == null) {
			instance = new AppInfo();
		}
		return instance;
	}

	private AppInfo() {
	}

	/**
	 * The handler must be stored before the request completes because the success path posts to
	 * it; it gets a message only on success.
	 */
	void init(Handler handler) {
		this.handler = handler;
		requestAppInfo();
	}

	public int getPortraitWidth() {
		return portraitWidth;
	}

	void setPortraitSize(int w, int h) {
		portraitWidth = w;
		portraitHeight = h;
	}

	void setLandscapeSize(int w, int h) {
		landscapeWidth = w;
		landscapeHeight = h;
	}

	private void requestAppInfo() {
		// -998 marks the values as not loaded yet
		this.enabledState = -998;
		this.gameId = -998;

		String version = "1.0";

		CommunityApi.getInstance().checkAppVersion(
				YoSDKManage.getInstance().getAppKey(), version,
				new Yodo1RequestListener() {

					@Override
					public void onYodo1RequestComplete(
							Yodo1SDKResponse responseObject) {
						if (!responseObject.isSuccess()) {
							Logger.error("YpCommunity",
									"readSdkConfigParams failed, errorCode = "
											+ responseObject.getErrorCode());
							// Code 10101 shows the localized network error string. Any other code
							// is looked up in ErrorCodeMap by its decimal text, for example 150104
							// becomes "150104", and falls back to ResponseToaster when absent.
							if (responseObject.getErrorCode() == 10101) {
								final String errorMessage = ((Activity) YoSDKManage
										.getInstance().getContext())
										.getString(ResourceIds
												.getStringId(
														(Activity) YoSDKManage
																.getInstance()
																.getContext(),
														"drateno_yoping_net_error"));
								Toaster.showToastText((Activity) YoSDKManage
										.getInstance().getContext(),
										errorMessage);
							} else {
								HashMap<String, String> codes = ErrorCodeMap
										.getErrorMessages();
								String codeKey = "" + responseObject.getErrorCode();
								if (codes.containsKey(codeKey)) {
									Toast.makeText(
											(Activity) YoSDKManage.getInstance()
													.getContext(),
											codes.get(codeKey),
											Toast.LENGTH_SHORT).show();
								} else {
									ResponseToaster
											.showReportResult(
													(Activity) YoSDKManage
															.getInstance()
															.getContext(),
													responseObject);
								}
							}
							// No handler message is sent here, so enabledState and gameId keep
							// -998 and isEnabled stays false.
							return;
						}

						JSONObject jsonObject = responseObject.getResponse();

						String eab = jsonObject.optString("enabled");
						// optString gives an empty string for a missing key, so a missing or
						// different value sets 0.
						if ("on".equals(eab)) {
							enabledState = 1;
						} else {
							enabledState = 0;
						}

						try {
							// If "app_info" is absent this throws, gameId stays -998, and the
							// handler is still notified below with enabledState already set.
							jsonObject = jsonObject.getJSONObject("app_info");
							// optInt yields 0 when "game_id" is absent, which isEnabled treats as
							// disabled.
							gameId = jsonObject.optInt("game_id");
							appName = jsonObject.optString("app_name");
							appDownloadUrl = jsonObject.optString("app_download_url");
						} catch (JSONException e1) {
							Logger.error("YpCommunity",
									"readSdkConfigParams failed", e1);
						}

						// Posted after every field is written, so the handler can read the loaded
						// values.
						handler.sendMessage(handler.obtainMessage());
					}
				});
	}

	boolean isEnabled() {
		// Both must hold: "enabled" of "on" with a game id of 0 still gives false.
		return (enabledState == 1 && gameId > 0);
	}

	public int getGameId() {
		return gameId;
	}

	public int getAppId() { return getGameId(); }

	public String getAppName() {
		return appName;
	}

	public String getAppDownloadUrl() {
		return appDownloadUrl;
	}

	void release() {
		// A later getInstance returns a new object with zero sizes, null name and no capture
		// listener.
		instance = null;
	}

	void setCaptureScreenListener(
			Yodo1CommunityCaptureScreenListener listener) {
		captureScreenListener = listener;
	}

	public Yodo1CommunityCaptureScreenListener getCaptureScreenListener() {
		return captureScreenListener;
	}
}
