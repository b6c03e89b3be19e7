/*
 * Fans every analytics call out to a list of registered adapters, so callers talk to one object
 * while each backend gets the same call. addAdapter registers a backend by numeric type together
 * with its key, and only types 1 and 2 are recognised. Every interface method then loops over the
 * adapters in the order they were added. The start methods ignore the key they are given and hand
 * each adapter the key stored for its own type. disableLaunch is the only call that reaches a
 * single adapter rather than all of them.
 */
package com.drateno.common.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class AnalyticsAdapterManager implements AnalyticsAdapter {

	/**
	 * Lazily created by getInstance; there is no public constructor call in this class, but the
	 * default constructor is not private.
	 */
	private static AnalyticsAdapterManager instance;

	/**
	 * Static, so the type-to-key mapping is shared by every manager object. Hashtable rejects null
	 * values, and addAdapter's null check keeps them out.
	 */
	private static Hashtable<Integer, String> appKeys = new Hashtable<Integer, String>();

	/**
	 * Holds at most one adapter per type id, because addAdapter checks for duplicates; calls are
	 * forwarded in insertion order.
	 */
	private ArrayList<AnalyticsAdapter> adapters = new ArrayList<AnalyticsAdapter>();

	static AnalyticsAdapterManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsAdapterManager();
		}
		return instance;
	}

	/**
	 * A null key, or a type already registered, leaves everything unchanged, so the first key
	 * wins: addAdapter(1, "a") then addAdapter(1, "b") keeps "a".
	 */
	public void addAdapter(int adapterType, String appKey) {
		if (appKey != null) {

			for (AnalyticsAdapter adapter : adapters) {
				if (adapter.getAdapterId() == adapterType) {
					return;
				}
			}

			AnalyticsAdapter adapter = null;

			// Any type other than 1 or 2 leaves adapter null, so nothing is stored; the manager's
			// own id 3 can therefore never register itself.
			switch (adapterType) {

			case 1 /* Umeng */:
				// Returns the shared singleton, so state set on it elsewhere, such as the disabled
				// flag, carries over.
				adapter = UmengAnalyticsAdapter.getInstance();
				break;
			case 2:
				adapter = Yodo1AnalyticsAdapterDrateno.getInstance();
				break;
			}

			// The adapter and its key are stored together, so every listed adapter has an entry in
			// appKeys.
			if (adapter != null) {
				adapters.add(adapter);
				appKeys.put(adapterType, appKey);
			}
		}
	}

	public String getAppKey(int adapterType) {
		return appKeys.get(adapterType);
	}

	@Override
	public void startWithAppKey(Context context, String appKey, int reportPolicy) {

		// The appKey argument is ignored; each adapter receives the key registered for its own id.
		for (AnalyticsAdapter i : adapters) {
			String keyString = appKeys.get(i.getAdapterId());
			i.startWithAppKey(context, keyString, reportPolicy);
		}
	}

	@Override
	public void startSession(Context context, String appKey) {

		for (AnalyticsAdapter i : adapters) {
			// As in startWithAppKey, the per-type stored key replaces the caller's appKey.
			i.startSession(context, getAppKey(i.getAdapterId()));
		}
	}

	@Override
	public void onEndSession(Context context) {
		for (AnalyticsAdapter i : adapters) {
			i.onEndSession(context);
		}
	}

	@Override
	public void setDebugMode(boolean debugMode) {
		for (AnalyticsAdapter i : adapters) {
			i.setDebugMode(debugMode);
		}
	}

	@Override
	public void setChannel(String channel) {
		for (AnalyticsAdapter i : adapters) {
			i.setChannel(channel);
		}
	}

	@Override
	public void logEvent(Context context, String event) {
		for (AnalyticsAdapter i : adapters) {
			i.logEvent(context, event);
		}
	}

	@Override
	public void logEvent(Context context, String event, String label) {
		for (AnalyticsAdapter i : adapters) {
			i.logEvent(context, event, label);
		}
	}

	@Override
	public void logMultiTagsEvent(Context context, String event, Map params) {
		for (AnalyticsAdapter i : adapters) {
			i.logMultiTagsEvent(context, event, params);
		}
	}

	@Override
	public void beginEvent(Context context, String event) {
		for (AnalyticsAdapter i : adapters) {
			i.beginEvent(context, event);
		}
	}

	@Override
	public void beginEvent(Context context, String event, String label) {
		for (AnalyticsAdapter i : adapters) {
			i.beginEvent(context, event, label);
		}
	}

	@Override
	public void beginMultiTagsEvent(Context context, String event,
			Map accumulateParams, String label) {
		for (AnalyticsAdapter i : adapters) {
			i.beginMultiTagsEvent(context, event, accumulateParams, label);
		}
	}

	@Override
	public void endEvent(Context context, String event) {
		for (AnalyticsAdapter i : adapters) {
			i.endEvent(context, event);
		}
	}

	@Override
	public void endEvent(Context context, String event, String label) {
		for (AnalyticsAdapter i : adapters) {
			i.endEvent(context, event, label);
		}
	}

	@Override
	public void endMultiTagsEvent(Context context, String event, String label) {
		for (AnalyticsAdapter i : adapters) {
			i.endMultiTagsEvent(context, event, label);
		}
	}

	@Override
	public void setSessionContinueMillis(long interval) {
		for (AnalyticsAdapter i : adapters) {
			i.setSessionContinueMillis(interval);
		}
	}

	@Override
	public void setAge(Context context, int age) {
		for (AnalyticsAdapter i : adapters) {
			i.setAge(context, age);
		}
	}

	@Override
	public void setGender(Context context, int gender) {
		for (AnalyticsAdapter i : adapters) {
			i.setGender(context, gender);
		}
	}

	@Override
	public void setAutoLocation(boolean enabled) {
		for (AnalyticsAdapter i : adapters) {
			i.setAutoLocation(enabled);
		}
	}

	@Override
	public void setProxy(String server) {
		for (AnalyticsAdapter i : adapters) {
			i.setProxy(server);
		}
	}

	@Override
	public void setAPIEnvironment(int environment) {
		for (AnalyticsAdapter i : adapters) {
			i.setAPIEnvironment(environment);
		}
	}

	@Override
	public void setAPIRegion(int region) {

		for (AnalyticsAdapter i : adapters) {
			i.setAPIRegion(region);
		}
	}

	@Override
	public int getAdapterId() {
		// Type 3 marks the composite itself and is distinct from the recognised backend types 1
		// and 2.
		return 3;
	}

	@Override
	public void disableLaunch(int i) {

		// Only the first adapter whose id equals i is called, and it receives that same id. For
		// example, disableLaunch(1) reaches the Umeng adapter only, and all others keep running.
		for (AnalyticsAdapter j : adapters) {
			if (j.getAdapterId() == i) {
				j.disableLaunch(i);
				break;
			}
		}
	}

}
