/*
 * Uploads a log text to a caller-given URL together with a snapshot of the app, SDK and device. It
 * builds a JSON object with a header of plain fields and a content part, whose fields are wrapped
 * by buildValueJson, plus third-party SDK info and the log itself. The JSON string is turned into
 * UTF-8 bytes, passed through DataEncoder.encode, and posted as the log parameter with code 9301,
 * without the authentication step.
 */
package com.drateno.common.request;

import android.content.Context;

import com.share.date.DataEncoder;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.common.manage.DeviceInfoManage;
import com.drateno.request.ParseRequest;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploadRequest extends BaseRequest {
	public void uploadLog(String serverUrl, String log,
			Yodo1RequestListener listener) {
		LinkedHashMap<String, Object> pair = new LinkedHashMap<String, Object>();

		// Taken from YoSDKManage; the app label, package name, version and network type below all
		// use it.
		Context context = YoSDKManage.getInstance().getContext();

		DeviceInfoManage deviceInfo = DeviceInfoManage.getInstance();
		JSONObject postJson = new JSONObject();
		// A JSONException stops building at that field, but the fields added before it are still
		// uploaded.
		try {
			JSONObject headerJson = new JSONObject();
			// The header holds raw values, while the content sections below repeat some of them
			// wrapped with a description.
			headerJson.put("drateno_app_key", deviceInfo.getAppKeyAlias());
			headerJson.put("drateno_app_secret", deviceInfo.getAppSecret());
			headerJson.put("os", deviceInfo.getPlatform());
			headerJson.put("app_name", deviceInfo.getAppLabel(context));
			headerJson
					.put("device_model",
							deviceInfo.getManufacturer() + " "
									+ deviceInfo.getDeviceModel());
			headerJson.put("package_name", deviceInfo.getPackageName(context));
			headerJson.put("device_id", deviceInfo.getUuid());
			postJson.put("header", headerJson);

			JSONObject contentJson = new JSONObject();

			JSONObject sdkInfoJson = new JSONObject();
			sdkInfoJson.put("drateno_app_key",
					buildValueJson(deviceInfo.getAppKeyAlias(), "Drateno App Key"));
			sdkInfoJson.put("drateno_app_secret",
					buildValueJson(deviceInfo.getAppSecret(),
							"Drateno App Secret"));
			sdkInfoJson.put("sdk_version",
					buildValueJson(deviceInfo.getSdkVersion(), "SDK版本号"));
			sdkInfoJson.put("api_version",
					buildValueJson(deviceInfo.getProtocolVersion(), "API版本号"));
			sdkInfoJson.put("dev_portal_version",
					buildValueJson(deviceInfo.getApiVersion(), "Developer Portal版本号"));
			contentJson.put("sdk_info", sdkInfoJson);

			JSONObject appInfoJson = new JSONObject();
			appInfoJson.put("app_name",
					buildValueJson(deviceInfo.getAppLabel(context), "应用名称"));
			// getMacAddress gives the app's version name (SysUtils.getVersionName), not a MAC address.
			appInfoJson.put("app_version",
					buildValueJson(deviceInfo.getMacAddress(context), "应用版本号"));
			appInfoJson.put("package_name",
					buildValueJson(deviceInfo.getPackageName(context),
							"应用包名(Bundle ID)"));
			contentJson.put("app_info", appInfoJson);

			JSONObject deviceInfoJson = new JSONObject();
			deviceInfoJson.put("os",
					buildValueJson(deviceInfo.getPlatform(), "操作系统"));
			deviceInfoJson.put("device_model", buildValueJson(deviceInfo.getManufacturer() + " "
					+ deviceInfo.getDeviceModel(), "设备型号"));
			deviceInfoJson.put("os_version",
					buildValueJson(deviceInfo.getOsVersion(), "操作系统版本"));
			deviceInfoJson.put("device_id",
					buildValueJson(deviceInfo.getUuid(), "设备ID号(UDID)"));
			deviceInfoJson.put("network_type",
					buildValueJson(deviceInfo.getNetworkType(context), "网络类型"));
			// The language entry is filled from getCountry().
			deviceInfoJson.put("language",
					buildValueJson(deviceInfo.getCountry(), "系统语言"));
			contentJson.put("device_info", deviceInfoJson);

			// Filled by ThirdPartyKeysManager.getThirdPartySdkInfo and placed as is, without a
			// description wrapper.
			contentJson.put("third_party_sdks",
					ThirdPartyKeysManager.getThirdPartySdkInfo());

			contentJson.put("log", log);
			postJson.put("content", contentJson);
		} catch (JSONException e) {
			Logger.error("NetRequestLog", "netUploadLog failed", e);
		}

		// If UTF-8 is unsupported, the log parameter is left out and the request is still sent
		// with an empty post map.
		try {
			byte[] logdata = postJson.toString().getBytes("utf-8");

			logdata = DataEncoder.encode(logdata);

			pair.put("log", logdata);
		} catch (UnsupportedEncodingException e) {
			Logger.error("NetRequestLog", "netUploadLog failed", e);
		}

		ParseRequest info = new ParseRequest(serverUrl);
		info.setPostParams(pair);
		info.configure(9301, null, listener);

		send(info, false);
	}

	/**
	 * Wraps a value with its description: ("abc", "应用名称") gives
	 * {"description":"应用名称","value":"abc"}. A null value is left out, because org.json's put
	 * removes the key for null.
	 */
	private static JSONObject buildValueJson(String value, String description) {
		JSONObject json = new JSONObject();
		try {
			json.put("description", description);
			json.put("value", value);
		} catch (JSONException e) {
			Logger.error("NetRequestLog", "getJsonFromValue failed", e);
		}
		return json;
	}
}
