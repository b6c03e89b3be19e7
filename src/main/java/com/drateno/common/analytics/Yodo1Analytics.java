/*
 * Exposes a static analytics facade that forwards every call to one AnalyticsAdapter held by a
 * lazily built singleton. The adapter is chosen from adapterType when the instance is created, and
 * addAdapter can later swap in the aggregate AnalyticsAdapterManager. Every call goes through
 * getInstance, which also keeps trying to load the app key from ThirdPartyKeysManager until one is
 * found; the instance also observes that manager and reloads when it changes. Sessions start only
 * once that key is loaded. destroy drops the instance, while static state such as adapterType, the
 * debug flag and the stored app keys stays.
 */
package com.drateno.common.analytics;

import android.content.Context;

import com.drateno.common.keys.ThirdPartyKey;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.common.manage.DestroyableManage;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1SDKStatusListener;
import com.drateno.util.SysUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class Yodo1Analytics extends SdkConfigObservable implements DestroyableManage, Observer {

	// ==========================================================================
	// 构造函数
	// ============================================================================

	private Yodo1Analytics() {
	}

	/**
	 * instance is assigned before initAdapter runs because initAdapter calls the static
	 * setChannel, which calls getInstance again. With instance already set, that nested call
	 * returns the same object instead of building a second one.
	 */
	private static Yodo1Analytics getInstance() {
		if (instance == null) {
			instance = new Yodo1Analytics();
			instance.initAdapter();
			ThirdPartyKeysManager.getInstance().addObserver(instance);
		}
		// Runs on every call, so an app key published after creation is picked up on the next
		// facade call even without the observer callback.
		instance.loadAppKey();
		return instance;
	}

	private void initAdapter() {
		// 设置sessionReady的默认值是false
		sessionReady = false;
		if (instance.adapter == null) {
			// adapterType outlives destroy(), so an instance made after addAdapter takes the
			// aggregate adapter again.
			switch (adapterType) {
			case ADAPTER_UMENG:
				instance.adapter = UmengAnalyticsAdapter.getInstance();
				break;
			case ADAPTER_DRATENO:
				instance.adapter = Yodo1AnalyticsAdapterDrateno.getInstance();
				break;
			case ADAPTER_AGG:
				instance.adapter = AnalyticsAdapterManager.getInstance();
				break;
			}
		}

		// The channel comes from SysUtils using the SDK context. It is skipped when YoSDKManage
		// has no instance or the id is null or empty, which leaves the adapter's own channel in
		// place.
		String channel = readChannelFromConfig();
		if (channel != null && channel.length() > 0) {
			setChannel(channel);
		}
	}

	/**
	 * Reads only while sessionReady is false. After the first non-null app key it stops, so later
	 * key changes do not replace the key on this instance.
	 */
	private void loadAppKey() {
		if (!sessionReady) {
			ThirdPartyKey tpKey = ThirdPartyKeysManager.getInstance().getKey(configKey);
			if (tpKey != null) {
				appKey = tpKey.getAppKey();
				if (instance.appKey != null) {
					instance.sessionReady = true;
				}
			}
		}
   }

	private String readChannelFromConfig() {
		String channelId = null;
		if (YoSDKManage.getInstance() != null) {
			channelId = SysUtils.getChannelId(YoSDKManage.getInstance().getContext());
		}
		return channelId;
	}

	// ==========================================================================
	// 消息处理
	// ============================================================================

	public final static synchronized void startWithAppKey(Context context, String appkey,
			int reportPolicy) {
		// Records the key under the adapter's id; with the default adapter it is stored under 2
		// (ADAPTER_DRATENO). The aggregate adapter is left out because getAppKeyByAdapterType asks
		// it directly.
		int adType=getInstance().adapter.getAdapterId();
		if(adType!=Yodo1Analytics.ADAPTER_AGG){
			appKeysByAdapter.put(adType, appkey);
		}
		
		getInstance().adapter.startWithAppKey(context, appkey, reportPolicy);
	}

	/**
	 * Starts a session with the key loaded from ThirdPartyKeysManager, not the one given to
	 * startWithAppKey. Without a YoSDKManage instance or a loaded key, nothing happens and
	 * sessionStarted stays false.
	 */
	public final static synchronized void onStartSession(Context context) {
		if (YoSDKManage.getInstance() != null&&getInstance().sessionReady) {
			getInstance().adapter.startSession(context, getInstance().appKey);
			getInstance().sessionStarted = true;
		}
	}

	/**
	 * Uses the same guards as onStartSession, but neither reads nor clears sessionStarted.
	 */
	public final static synchronized void onEndSession(Context context) {
		if (YoSDKManage.getInstance() != null &&getInstance().sessionReady) {
			getInstance().adapter.onEndSession(context);
		}
	}

	public final static void addYodo1StatusListener(Yodo1SDKStatusListener listener) {
		getInstance().addYodo1SdkConfigObserver(listener);
	}

	/**
	 * The flag is also kept in a static field, so isDebugOn, which Yodo1AnalyticsPlatform.log
	 * reads, keeps its value across destroy.
	 */
	public final static void setDebugMode(boolean enabled) {
		debugEnabled = enabled;
		getInstance().adapter.setDebugMode(enabled);
	}

	public final static boolean isDebugOn() {
		return debugEnabled;
	}

	/**
	 * @param context
	 *            Context
	 * @param eventID
	 *            事件id
	 */
	public final static synchronized void logEvent(Context context, String eventID) {
		// The log and session methods synchronize on the class; the begin/end methods and the
		// setters do not.
		getInstance().adapter.logEvent(context, eventID);
	}

	/**
	 * @param context
	 *            Context
	 * @param eventID
	 *            事件id
	 * @param label
	 *            所归属的二级值
	 */
	public final static synchronized void logEvent(Context context, String eventID, String label) {
		getInstance().adapter.logEvent(context, eventID, label);
	}

	/**
	 * @param context
	 *            Context
	 * @param eventID
	 *            事件id
	 * @param map
	 *            自定义key-value参数
	 */
	public final static synchronized void logMultiTagsEvent(Context context, String eventID, Map map) {
		getInstance().adapter.logMultiTagsEvent(context, eventID, map);
	}

	/**
	 * @param context
	 *            Context
	 * @param eventID
	 *            事件id
	 */
	public final static void beginEvent(Context context, String eventID) {
		getInstance().adapter.beginEvent(context, eventID);

	}

	/**
	 * @param context
	 *            Context
	 * @param eventID
	 *            事件id
	 * @param label
	 *            所归属的二级值
	 */
	public final static void beginEvent(Context context, String eventID, String label) {
		getInstance().adapter.beginEvent(context, eventID, label);

	}

	/**
	 * @param context
	 *            Context
	 * @param eventID
	 *            事件id
	 * @param map
	 *            自定义key-value参数
	 * @param label
	 *            所归属的二级值
	 */
	public final static void beginMultiTagsEvent(Context context, String eventID, Map map, String label) {
		getInstance().adapter.beginMultiTagsEvent(context, eventID, map, label);
	}

	/**
	 * @param context
	 *            Context
	 * @param eventID
	 *            事件id
	 */
	public final static void endEvent(Context context, String eventID) {
		getInstance().adapter.endEvent(context, eventID);
	}

	/**
	 * @param context
	 *            Context
	 * @param eventID
	 *            事件id
	 * @param label
	 *            所归属的二级值
	 */
	public final static void endEvent(Context context, String eventID, String label) {
		getInstance().adapter.endEvent(context, eventID, label);

	}

	/**
	 * @param context
	 *            Context
	 * @param eventID
	 *            事件id
	 * @param label
	 *            所归属的二级值
	 */
	public final static void endMultiTagsEvent(Context context, String eventID, String label) {
		getInstance().adapter.endMultiTagsEvent(context, eventID, label);
	}

	public static final int ADAPTER_UMENG = 1;
	public static final int ADAPTER_DRATENO = 2;
	public static final int ADAPTER_AGG = 3;

	/**
	 * Both report-policy sets use 0 to 3 with different meanings. The value is passed unchanged to
	 * the adapter's startWithAppKey, so it has to match the backend in use.
	 */
	public static final int REPORT_POLICY_REALTIME=0;
	public static final int REPORT_POLICY_ONLAUNCH=1;
	public static final int REPORT_POLICY_DAILY=2;
	public static final int REPORT_POLICY_WIFIONLY=3;
	
	public static final int REPORT_POLICY_DRATENO_REALTIME = 0;
	public static final int REPORT_POLICY_DRATENO_ONLAUNCH = 1;
	public static final int REPORT_POLICY_DRATENO_ONEXIT = 2;
	public static final int REPORT_POLICY_DRATENO_INTERVAL = 3;
	
	public static final int API_ENVIRONMENT_PRODUCTION = 0;
	public static final int API_ENVIRONMENT_DEV = 1;
	public static final int API_ENVIRONMENT_TEST = 2;

	public static final int API_REGION_CHINA = 0;
	public static final int API_REGION_INTERNATIONAL = 1;
	
	public static final int GENDER_UNKNOWN = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	
	/**
	 * 设置api环境
	 * @param environment test dev product
	 */
	public final static void setAPIEnvironment(int environment) {
		getInstance().adapter.setAPIEnvironment(environment);
	}

	/**
	 * 设置api地区
	 * @param region china internation
	 */
	public final static void setAPIRegion(int region) {
		getInstance().adapter.setAPIRegion(region);
	}

	public final static void setSessionContinueMillis(long interval) {
		getInstance().adapter.setSessionContinueMillis(interval);

	}

	/**
	 * 
	 * @param context
	 *            Context
	 * @param age
	 */

	public final static void setAge(Context context, int age) {
		getInstance().adapter.setAge(context, age);
	}

	public final static void setChannel(String channelId) {
		getInstance().adapter.setChannel(channelId);

	}

	/**
	 * @param context
	 *            Context
	 * @param gender
	 *            0,未知;1，男;2，女
	 */

	public final static void setGender(Context context, int gender) {
		getInstance().adapter.setGender(context, gender);

	}

	/**
	 * true表示使用地理信息功能
	 * 
	 * @param r
	 */

	public final static void setAutoLocation(boolean r) {
		getInstance().adapter.setAutoLocation(r);

	}

	public static boolean hasStartedSession() {
		return getInstance().sessionStarted;
	}

	@Override
	public void destroy() {
		// The next getInstance builds a new instance, registers it again as an observer, and
		// reloads the channel and app key; static fields keep their values.
		instance = null;
	}

	@Override
	public void update(final Observable observable, final Object data) {
		// Called by ThirdPartyKeysManager. It reloads the key first, then notifies the observers
		// of SdkConfigObservable, which addYodo1StatusListener adds to.
		loadAppKey();
		notifyObservers();
	}

	private static Yodo1Analytics instance;

	private AnalyticsAdapter adapter;

	private static String configKey = "data_analytic";

	/**
	 * Public and not final; the Drateno adapter sends it as the channel when none was set before
	 * its session starts.
	 */
	public static String CHANNEL_DEFAULT = "drateno";

	private String appKey;
	
	private static boolean debugEnabled;

	private boolean sessionReady;
	
	private boolean sessionStarted;

	/**
	 * Package-visible and defaults to the Drateno adapter. addAdapter sets it to ADAPTER_AGG, and
	 * nothing in this class sets it back.
	 */
	static int adapterType = ADAPTER_DRATENO;

	/**
	 * Static, so keys recorded by startWithAppKey outlive destroy.
	 */
	private static Hashtable<Integer, String> appKeysByAdapter=new Hashtable<Integer, String>();

	public static void setProxy(String proxy) {
		getInstance().adapter.setProxy(proxy);

	}

	/**
	 * Reuses the current manager, or replaces the single adapter with the AnalyticsAdapterManager
	 * singleton, then registers item and key there. Settings sent earlier to a replaced adapter
	 * are not re-sent here.
	 */
	public static void addAdapter(int item, String key) {
		AnalyticsAdapter adapter = getInstance().adapter;
		adapterType = ADAPTER_AGG;
		if (adapter != null && adapter instanceof AnalyticsAdapterManager) {
			((AnalyticsAdapterManager) adapter).addAdapter(item, key);
		} else {
			// 修改adapter
			getInstance().adapter = AnalyticsAdapterManager.getInstance();
			((AnalyticsAdapterManager) getInstance().adapter).addAdapter(item, key);

		}
	}

	public static final int getAdapterType() {
		return adapterType;
	}

	/**
	 * In aggregate mode the manager answers. Otherwise the table filled by startWithAppKey
	 * answers, giving null for a type that was never started.
	 */
	public static String getAppKeyByAdapterType(int type) {
		if(getInstance().adapter instanceof AnalyticsAdapterManager){
		  return ((AnalyticsAdapterManager) getInstance().adapter).getAppKey(type);
		}
		return appKeysByAdapter.get(type);
	}

	public static void disableLaunch(int adapterType) {
		getInstance().adapter.disableLaunch(adapterType);

	}
}
