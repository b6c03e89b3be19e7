// Stand-in for Umeng's analytics agent (not available): keeps every call it is given in `calls`.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Each call is only added to calls as its name and arguments, with the context ignored, and
 * nothing is sent, unlike Umeng's agent, which gathers these sessions and events and reports them
 * to its analytics service.
 */
public class MobclickAgent {
	/** Each call as its name followed by its arguments (the context left out). */
	public static final List<List<Object>> calls = new ArrayList<List<Object>>();

	private static void record(Object... call) {
		synchronized (calls) {
			calls.add(Arrays.asList(call));
		}
	}

	public static void setDefaultReportPolicy(Context context, int policy) {
		record("setDefaultReportPolicy", policy);
	}

	public static void setSessionContinueMillis(long interval) {
		record("setSessionContinueMillis", interval);
	}

	public static void setAutoLocation(boolean enabled) {
		record("setAutoLocation", enabled);
	}

	public static void setDebugMode(boolean debugMode) {
		record("setDebugMode", debugMode);
	}

	public static void onResume(Context context, String appKey, String channel) {
		record("onResume", appKey, channel);
	}

	public static void onPause(Context context) {
		record("onPause");
	}

	public static void onEvent(Context context, String event) {
		record("onEvent", event);
	}

	public static void onEvent(Context context, String event, String label) {
		record("onEvent", event, label);
	}

	public static void onEvent(Context context, String event, HashMap<String, String> map) {
		record("onEvent", event, new HashMap<String, String>(map));
	}

	public static void onEventBegin(Context context, String event) {
		record("onEventBegin", event);
	}

	public static void onEventBegin(Context context, String event, String label) {
		record("onEventBegin", event, label);
	}

	public static void onEventEnd(Context context, String event) {
		record("onEventEnd", event);
	}

	public static void onEventEnd(Context context, String event, String label) {
		record("onEventEnd", event, label);
	}

	public static void onKVEventBegin(Context context, String event, HashMap<String, String> map, String label) {
		record("onKVEventBegin", event, new HashMap<String, String>(map), label);
	}

	public static void onKVEventEnd(Context context, String event, String label) {
		record("onKVEventEnd", event, label);
	}
}
