/*
 * Implements AnalyticsAdapter on top of a native library that is loaded when the class is first
 * used; most operations are declared native. The Java side flattens key/value events into arrays,
 * caches the channel and report policy for session start, and does nothing for the calls with
 * empty bodies. startWithAppKey should run before startSession so that the stored report policy is
 * the intended one.
 */
package com.drateno.common.analytics;

import android.content.Context;

import java.util.Map;
import java.util.Set;

class Yodo1AnalyticsAdapterDrateno implements AnalyticsAdapter {
	static {
		// If the library cannot be loaded, the first use of this class fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("drateno");
	}

	private static Yodo1AnalyticsAdapterDrateno instance;

	private static String configKey = "data_analytic";

	static Yodo1AnalyticsAdapterDrateno getInstance() {
		if (instance == null) {
			instance = new Yodo1AnalyticsAdapterDrateno();
		}

		return instance;
	}

	private Yodo1AnalyticsAdapterDrateno() {
	}

	@Override
	public native void logEvent(final Context context, final String key);

	@Override
	public native void logEvent(final Context context, final String key, final String label);

	public native void logMultiTagsEvent(final String key, final String[] kv);

	@Override
	public native void beginEvent(final Context context, final String key);

	@Override
	public native void beginEvent(final Context context, final String key, final String label);

	@Override
	public native void endEvent(final Context context, final String key);

	@Override
	public native void endEvent(final Context context, final String key, final String label);

	@Override
	public void logMultiTagsEvent(final Context context, final String key, final Map m) {
		// A null event key drops the call; a null or empty map falls back to the plain logEvent.
		if (key == null) {
			return;
		}

		if (m != null && !m.isEmpty()) {
			// Fills alternating key and value slots in the map's iteration order, so {level=3,
			// mode=hard} gives [level, 3, mode, hard]. Keys and values must be Strings or the cast
			// fails.
			String[] result = new String[2 * m.size()];

			int index = 0;
			Set<String> keys = m.keySet(); 
			for (String k : keys) {
				String v = (String) m.get(k);
				result[index] = k;
				result[index + 1] = v;
				index += 2;
			}

			logMultiTagsEvent(key,result);
		} else {
			logEvent(context, key);
		}
	}

	@Override
	public void beginMultiTagsEvent(final Context context, final String key,
			final Map kv, final String label) {

	}

	@Override
	public void endMultiTagsEvent(final Context context, final String key,final String label) {

	}

	@Override
	public int getAdapterId() {
		// Yodo1Analytics stores this adapter's app key under this id.
		return Yodo1Analytics.ADAPTER_DRATENO;
	}
	
	@Override
	public void setSessionContinueMillis(final long interval) {
	}

	@Override
	public void setAge(final Context context, final int age) {
	}

	@Override
	public native void setProxy(String proxy);

	@Override
	public void setChannel(String channelId) {
		// Cached so that startSession can tell whether a channel was ever set.
		channel = channelId;
		nativeSetChannel(channelId);
	}

	private native void nativeSetChannel(String channelId);

	private String channel;
	
	@Override
	public void setGender(final Context context, final int gender) {
	}

	@Override
	public void setAutoLocation(final boolean r) {
	}

	@Override
	public void startWithAppKey(final Context context,
			final String appkey, final int reportPolicy) {
		this.reportPolicy = reportPolicy;
		nativeStartWithAppKey(context, appkey, reportPolicy);
	}

	private native void nativeStartWithAppKey(final Context context,
			final String appkey, final int reportPolicy);

	@Override
	public void startSession(final Context context, final String appkey) {
		// After disableLaunch(ADAPTER_DRATENO), session starts are skipped for good; no method shown
		// clears the flag.
		if(!launchDisabled){
			// A channel never set reaches the engine as CHANNEL_DEFAULT.
			String ch=channel;
			if(ch==null){
				ch=Yodo1Analytics.CHANNEL_DEFAULT;
				setChannel(ch);
			}
			// reportPolicy is the one startWithAppKey was given.
			onStartSession(appkey, reportPolicy);
		}
	}
	
	/**
	 * Stays 0, the value of REPORT_POLICY_DRATENO_REALTIME, until startWithAppKey sets it.
	 */
	private int reportPolicy;
	
	public native void onStartSession(final String appkey, final int reportPolicy);

	@Override
	public native void onEndSession(final Context context);

	@Override
	public native void setDebugMode(final boolean enabled);

	@Override
	public native void setAPIEnvironment(final int environment);

	@Override
	public native void setAPIRegion(final int region);

	@Override
	public void disableLaunch(int adapterType) {
		// Calls with other adapter ids are ignored.
		if(adapterType==Yodo1Analytics.ADAPTER_DRATENO){
			launchDisabled=true;
		}
		
	}
	private boolean launchDisabled;
}
