/*
 * Maps the generic analytics interface onto MobclickAgent's static methods, as a lazily created
 * singleton with adapter id 1. Two pieces of state are set before sessions start. setChannel
 * supplies the channel that startSession passes to onResume. disableLaunch(1) turns startSession
 * and onEndSession into no-ops, while event calls keep reaching MobclickAgent. The age, gender,
 * proxy, environment and region setters have no effect.
 */
package com.drateno.common.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.drateno.sdk.YoSDKManage;

import java.util.HashMap;
import java.util.Map;

class UmengAnalyticsAdapter implements AnalyticsAdapter {

	private static UmengAnalyticsAdapter instance;

	/**
	 * Stays null until setChannel is called; startSession then falls back to the default channel.
	 */
	private String channel;
	/**
	 * Set only by disableLaunch(1) and never cleared on this object.
	 */
	private boolean disabled;

	private static String analyticsKey = "data_analytic";

	private UmengAnalyticsAdapter() {
	}

	static UmengAnalyticsAdapter getInstance() {
		if (instance == null) {
			instance = new UmengAnalyticsAdapter();
		}
		return instance;
	}

	@Override
	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setReportPolicy(Context context, int reportPolicy) {
		// map the SDK report policy to Umeng's policy value
		int value = 6;
		// 1 maps to 1; 3 and every other value map to 6, so a policy of 2 also gives 6.
		switch (reportPolicy) {
		case 1:
			value = 1;
			break;
		case 3:
			value = 6;
			break;
		}
		MobclickAgent.setDefaultReportPolicy(context, value);
	}

	@Override
	public void setSessionContinueMillis(long interval) {
		MobclickAgent.setSessionContinueMillis(interval);
	}

	@Override
	public void setAge(Context context, int age) {
	}

	@Override
	public void setGender(Context context, int gender) {
		switch (gender) {
		default:
			break;
		}
	}

	@Override
	public void setAutoLocation(boolean enabled) {
		MobclickAgent.setAutoLocation(enabled);
	}

	@Override
	public void startWithAppKey(Context context, String appKey, int reportPolicy) {
		// The key is not used here; it reaches MobclickAgent only later, through startSession.
		setReportPolicy(context, reportPolicy);
	}

	@Override
	public void startSession(Context context, String appKey) {
		if (!disabled) {
			// A null context is replaced by the SDK manager's context when that manager exists.
			// Otherwise null is passed on unchanged.
			if (context == null) {
				YoSDKManage mm = YoSDKManage.getInstance();
				if (mm != null) {
					context = mm.getContext();
				}
			}

			// A channel that was never set becomes Yodo1Analytics.CHANNEL_DEFAULT.
			MobclickAgent.onResume(context, appKey, channel == null ? Yodo1Analytics.CHANNEL_DEFAULT
					: channel);
		}
	}

	@Override
	public void onEndSession(Context context) {
		if (!disabled) {
			// Uses the same context fallback as startSession, so both ends of a session use the
			// same source.
			if (context == null) {
				YoSDKManage mm = YoSDKManage.getInstance();
				if (mm != null) {
					context = mm.getContext();
				}
			}

			MobclickAgent.onPause(context);
		}
	}

	@Override
	public void logEvent(Context context, String event) {
		MobclickAgent.onEvent(context, event);
	}

	@Override
	public void logEvent(Context context, String event, String label) {
		MobclickAgent.onEvent(context, event, label);
	}

	@Override
	public void endEvent(Context context, String event) {
		MobclickAgent.onEventEnd(context, event);
	}

	@Override
	public void endEvent(Context context, String event, String label) {
		MobclickAgent.onEventEnd(context, event, label);

	}

	@Override
	public void beginEvent(Context context, String event) {
		MobclickAgent.onEventBegin(context, event);
	}

	@Override
	public void beginEvent(Context context, String event, String label) {
		MobclickAgent.onEventBegin(context, event, label);
	}

	/**
	 * Any Map of strings is copied into the HashMap that Umeng takes; a null Map stays null.
	 */
	@Override
	public void logMultiTagsEvent(Context context, String event,
			@SuppressWarnings("rawtypes") Map params) {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		HashMap<String, String> pm = params == null ? null : new HashMap<String, String>(params);
		MobclickAgent.onEvent(context, event, pm);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void beginMultiTagsEvent(Context context, String event,
			Map accumulateParams, String label) {
		// Copied the same way as in logMultiTagsEvent; entry types are not checked by this copy.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		HashMap<String, String> pm = accumulateParams == null ? null : new HashMap<String, String>(accumulateParams);
		MobclickAgent.onKVEventBegin(context, event, pm, label);

	}

	@Override
	public void endMultiTagsEvent(Context context, String event, String label) {
		MobclickAgent.onKVEventEnd(context, event, label);
	}

	@Override
	public void setDebugMode(boolean debugMode) {
		MobclickAgent.setDebugMode(debugMode);
	}

	@Override
	public void setProxy(String server) {
	}

	@Override
	public void setAPIEnvironment(int environment) {
	}

	@Override
	public void setAPIRegion(int region) {
	}

	@Override
	public int getAdapterId() {
		return 1; /* Umeng */
	}

	@Override
	public void disableLaunch(int i) {
		// Only id 1 disables this adapter; the manager passes the id of the adapter it matched, so
		// other ids never arrive here through it.
		if (i == 1) {
			disabled = true;
		}
	}

}
