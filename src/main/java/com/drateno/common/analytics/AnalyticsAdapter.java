/*
 * Declares the operations every analytics backend provides, so Yodo1Analytics can forward each
 * call to whichever adapter it holds. These cover plain, labelled and key/value events, timed
 * begin/end pairs, session start and end, user attributes, and endpoint, channel, proxy and debug
 * settings.
 */
package com.drateno.common.analytics;

import android.content.Context;

import java.util.Map;

interface AnalyticsAdapter {
	
	 void logEvent(final Context context,final String key);

	 void logEvent(final Context context,final String key,final String label);
	 
	 void logMultiTagsEvent(final Context context,final String key, final Map m);

	 void beginEvent(final Context context,final String key);

	 void beginEvent(final Context context,final String key ,final String label); 
	 
	 void endEvent(final Context context,final String key);
	 
	 void endEvent(final Context context,final String key,final String label);
	 
	 
	 void beginMultiTagsEvent(final Context context,final String key,
				final Map kv, final String label);
	 void endMultiTagsEvent(final Context context,final String key, final String label);
	 
	 void setProxy(String proxy);
	 void setChannel(String channelId);
	 
	 void setSessionContinueMillis(final long interval);
	 
	 void setAge(final Context context,final int age);
	 
	 void setGender(final Context context,final int gender);
	 
	 void setAutoLocation(final boolean r);
	 void startWithAppKey(final Context context,final String appkey, final int reportPolicy);
	 
	 void startSession(final Context context,final String appkey);
	  
	 void onEndSession(final Context context);
	 
	 void setDebugMode(final boolean enable);
	 
	 void setAPIEnvironment(final int environment);

	 void setAPIRegion(final int region);
	 
	 /**
	  * Takes an adapter id; the Drateno implementation acts only when the id matches its own.
	  */
	 void disableLaunch(int adapterType);
	 
	 /**
	  * Yodo1Analytics uses this id as the key when it stores the app key passed to
	  * startWithAppKey.
	  */
	 int getAdapterId();
	
}
