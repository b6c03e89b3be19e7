/*
 * Keeps the list of typed third-party keys for the SDK. The list is seeded from a
 * SharedPreferences cache when the singleton is built. refreshKeys then updates it from two server
 * requests, and each successful response is merged into the list by type. After a merge the whole
 * list is saved back to the cache, and Observable listeners are notified. Other code reads a key
 * by its type through getKey. destroy drops the singleton, so the next getInstance builds a new
 * one from the cache.
 */
package com.drateno.common.keys;

import android.content.Context;

import com.drateno.common.manage.DeviceInfoManage;
import com.drateno.common.manage.DestroyableManage;
import com.drateno.common.manage.FeatureNotifyManage;
import com.drateno.common.request.AppKeysRequest;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.SysUtils;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyKeysManager extends Observable implements DestroyableManage {

	private static ThirdPartyKeysManager instance;

	/**
	 * Replaced wholesale by setKeysFromJson when loading the cache; after that it is changed in
	 * place by replaceKey.
	 */
	private ArrayList<ThirdPartyKey> keys = new ArrayList<ThirdPartyKey>();

	/**
	 * Set only when loading from the cache (newdata false); saveKeysToCache computes fresh values
	 * instead of reading these.
	 */
	@Deprecated
	private int versionCode;
	@Deprecated
	private long expirationTime;

	/**
	 * Reads the cache through YoSDKManage's context before registering under the class name, so
	 * YoSDKManage must already be set up.
	 */
	public ThirdPartyKeysManager() {
		loadKeysFromCache();
		YoSDKManage.getInstance().addManage(ThirdPartyKeysManager.class.getName(), this);
	}

	public static ThirdPartyKeysManager getInstance() {
		if (instance == null) {
			instance = new ThirdPartyKeysManager();
		}
		return instance;
	}

	/**
	 * get Key by key's type
	 */
	public ThirdPartyKey getKey(String keyType) {
		if (keyType == null || keys == null) {
			return null;
		}

		int len = keys.size();
		// Returns the first match. After merges, replaceKey leaves at most one key per type.
		for (int i = 0; i < len; ++i) {
			if (keyType.equals(keys.get(i).getType())) {
				return keys.get(i);
			}
		}
		return null;
	}

	private void requestKeysUpdate() {
		final Context context = YoSDKManage.getInstance().getContext();

		AppKeysRequest request = new AppKeysRequest();
		request.requestSnsAppKeys(new Yodo1RequestListener() {

			@Override
			public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
				if (responseObject.isSuccess()) {
					Logger.debug("Yodo1KeysManager", "requestUpdateKeys success");
					// Merging with newdata true saves the merged list to the cache and logs it.
					mergeKeysFromJson(responseObject.getResponse(), true);
					// report data_analytic binded success
					reportAnalyticsInit(context);
					// java.util.Observable only calls observers after setChanged, so dropping this
					// line would silence notifyObservers.
					setChanged();
					notifyObservers();
				} else {
					Logger.error("Yodo1KeysManager", "updateSNSKeys failed, errorCode = "
							+ responseObject.getErrorCode());
				}
			}
		});

	}

	private void requestThirdPartyKeysUpdate() {
		final Context context = YoSDKManage.getInstance().getContext();
		AppKeysRequest request = new AppKeysRequest();
		request.requestThirdPartyAppKeys(new Yodo1RequestListener() {

			@Override
			public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
				if (responseObject.isSuccess()) {
					Logger.debug("Yodo1KeysManager", "requestUpdateKeys success");
					mergeKeysFromJson(responseObject.getResponse(), true);
					setChanged();
					notifyObservers();
				} else {
					Logger.error("Yodo1KeysManager",
							"updateThirdpartyKeys failed, errorCode = " + responseObject.getErrorCode());
					// When this request fails, keys already held, whether cached or from the other
					// request, still trigger the analytics report.
					if (hasKeys()) {
						reportAnalyticsInit(context);
					}
				}
			}
		});
	}

	public void refreshKeys() {

		// request Thirdparty first
		requestThirdPartyKeysUpdate();

		// Both requests merge into the same list by type, so for a type present in both responses,
		// whichever completes last wins.
		requestKeysUpdate();
	}

	private boolean hasKeys() {
		return keys != null && !keys.isEmpty();
	}

	/**
	 * Each array entry becomes a key, even a non-object entry; fromJson then leaves all of that
	 * key's fields null.
	 */
	private void setKeysFromJson(JSONObject json, boolean newdata) {
		keys = new ArrayList<ThirdPartyKey>();
		if (json != null) {

			JSONArray array = json.optJSONArray("keys");
			if (array != null) {
				int len = array.length();
				for (int i = 0; i < len; ++i) {
					JSONObject jsonModel = array.optJSONObject(i);
					ThirdPartyKey model = new ThirdPartyKey();
					model.fromJson(jsonModel);
					keys.add(model);
				}
			}

			if (newdata == false) {
				versionCode = json.optInt("versionCode");
				expirationTime = json.optLong("expirationData");
			}
		}
	}

	private void replaceKey(ThirdPartyKey model) {
		if (keys == null || model == null) {
			return;
		}
		int len = keys.size();
		String keyType = model.getType();
		if (keyType == null) {
			return;
		}

		// Removes the first key with a matching type and appends the new one at the end, so [a, b]
		// merged with a new a gives [b, a']. A key with a null type is dropped.
		for (int i = 0; i < len; ++i) {
			ThirdPartyKey m = keys.get(i);
			if (keyType.equals(m.getType())) {
				keys.remove(m);
				break;
			}
		}
		keys.add(model);
	}

	private void mergeKeysFromJson(JSONObject json, boolean newdata) {

		if (json != null) {
			synchronized (keys) {
				JSONArray array = json.optJSONArray("keys");

				// A missing or empty array gives len 0, which skips the save, so an empty response
				// never overwrites the cache.
				int len = array != null ? array.length() : 0;
				if (array != null && len > 0) {
					for (int i = 0; i < len; ++i) {
						JSONObject jsonModel = array.optJSONObject(i);
						ThirdPartyKey model = new ThirdPartyKey();
						model.fromJson(jsonModel);
						replaceKey(model);
					}
				}

				if (len > 0) {
					// Saves the whole merged list, not only the keys in this response.
					saveKeysToCache();
					StringBuffer buf = new StringBuffer("\n\n======Updated Thirdparty Keys=====");
					for (ThirdPartyKey model : keys) {
						buf.append(model.toString());
					}
					buf.append("\n\n");
					Logger.debug("Yodo1KeysManager", buf.toString());
				}
			}
		}
	}

	private void loadKeysFromCache() {
		String s = SharedPrefsHelper.getStringWithDefault(YoSDKManage.getInstance().getContext(), "RMS_APPKEYS",
				"RMS_APPKEYS_JSON", null);
		if (s != null) {
			try {
				JSONObject json = new JSONObject(s);
				JSONArray keys = json.optJSONArray("keys");

				// The cache is used only when it holds a non-empty keys array; otherwise the list
				// stays empty.
				if (keys != null && keys.length() > 0) {
					setKeysFromJson(json, false);
				}
			} catch (JSONException e) {
				Logger.error("Yodo1KeysManager", "loadKeys failed", e);
			}
		}
	}

	private void saveKeysToCache() {
		Context context = YoSDKManage.getInstance().getContext();
		JSONObject json = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (ThirdPartyKey t : keys) {
				JSONObject tJson = new JSONObject();
				tJson.put("type", t.getType());
				tJson.put("app_key", t.getAppKey());
				tJson.put("app_secret", t.getAppSecret());
				tJson.put("callback_url", t.getCallbackUrl());
				array.put(tJson);
			}

			json.put("keys", array);

			int versionCode = SysUtils.getVersionCode(context);
			json.put("versionCode", versionCode);
			// The expiry is two hours ahead: 2 × 60 × 60 × 1000 = 7,200,000 ms after now.
			long time = System.currentTimeMillis() + 2 * 60 * 60 * 1000;
			json.put("expirationData", time);

		} catch (JSONException e) {
			Logger.error("Yodo1KeysManager", "saveKeys failed", e);
		}

		// Runs even after a JSONException, storing whatever part of the object was built.
		SharedPrefsHelper.putString(context, "RMS_APPKEYS", "RMS_APPKEYS_JSON", json.toString());

	}

	private void reportAnalyticsInit(Context context) {
		// Nothing is reported unless a key of type data_analytic is present.
		ThirdPartyKey model = getKey("data_analytic");
		if (model != null) {
			String channelId = DeviceInfoManage.getInstance().getDeviceId(context);
			if (channelId != null && channelId.equalsIgnoreCase("null")) {

			}
			new FeatureNotifyManage().notifyFeature("14", "analytics");
		}
	}

	@Override
	public void destroy() {
		// Only clears the singleton reference; the key list is not saved here.
		instance = null;
	}

	// get current version's sdk info
	public static JSONObject getThirdPartySdkInfo() {
		// Returns a fixed JSON map from SDK name to a {description, value} object built by
		// createSdkInfo, independent of the loaded keys.
		JSONObject sdkJson = new JSONObject();
		try {
			sdkJson.put("umeng_analytics_sdk", createSdkInfo("4.5", "友盟统计SDK(UDID)"));
			sdkJson.put("adview_sdk", createSdkInfo("1.8.5", "AdView广告聚合SDK"));
			sdkJson.put("umeng_ufp_sdk", createSdkInfo("5.2", "友盟UFP SDK（实现Cross Promotion）"));
			sdkJson.put("baidu_ad_sdk", createSdkInfo("3.0", "百度广告SDK"));
			sdkJson.put("umeng_ad_sdk", createSdkInfo("1.4.4", "友盟广告SDK"));
			sdkJson.put("smartmad_ad_sdk", createSdkInfo("2.0.2", "亿动智道广告SD"));
			sdkJson.put("domob_ad_sdk", createSdkInfo("3.1.5", "多盟广告SDK"));
			sdkJson.put("vpon_ad_sdk", createSdkInfo("3.2.5", "威朋广告SDK"));
		} catch (JSONException e) {
			Logger.error("Yodo1KeysManager", "getThirdPartySdkInfo failed", e);
		}

		return sdkJson;
	}

	private static JSONObject createSdkInfo(String value, String description) {
		JSONObject json = new JSONObject();
		try {
			json.put("description", description);
			json.put("value", value);

		} catch (JSONException e) {
			Logger.error("Yodo1KeysManager", "getJsonFromValue failed", e);
		}

		return json;
	}
}
