/*
 * Keeps one SDK-wide manager that holds the app key and secret, the screen orientation, a registry
 * of destroyable managers keyed by class name, and a main-looper Handler. Work from any thread is
 * posted inside a wrapper message, so the handler runs its callback on the main thread.
 * createInstance must run first, since getInstance returns null until then. destroy tears down
 * every registered manager and clears the static instance. clearCache wipes preferences, the
 * database cache and the SD-card cache through the current context.
 */
package com.drateno.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.drateno.common.manage.DestroyableManage;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.cache.SdCardCacheUtils;

import java.util.concurrent.ConcurrentHashMap;

public class YoSDKManage implements YoSDKBase {

    private static YoSDKManage instance;

    /**
     * An existing instance is destroyed before it is replaced, so its registered managers do not
     * outlive the instance that tracked them.
     */
    static void createInstance(Context context1) {
        if (instance != null) {
            instance.destroy();
        }
        instance = new YoSDKManage(context1);
    }

    public static YoSDKManage getInstance() {
        return instance;
    }

    private String appKey;
    private String appSecret;

    void setAppKey(String key) {
        this.appKey = key;
    }

    void setAppSecret(String secret) {
        this.appSecret = secret;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    private Context context;

    private Yodo1Orientation orientation;

    void setOrientation(Yodo1Orientation o) {
        this.orientation = o;
    }

    private Handler handler = null;

    private YoSDKManage(Context context) {
        this.context = context;
        manages = new ConcurrentHashMap<String, DestroyableManage>();
        // The handler is bound to the context's main looper, so handleMessage runs on the UI
        // thread whatever thread posted the message.
        handler = new Handler(this.context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Messages not built by postMessage are ignored, because only HandlerMessage
                // wrappers carry a callback.
                if (msg.obj == null || !(msg.obj instanceof HandlerMessage)) {
                    return;
                }
                HandlerMessage hm = (HandlerMessage) msg.obj;
                hm.listener.onMessage(hm.message);
            }
        };
    }

    void postMessage(Message msg, long delayTime, MessageCallback listener) {
        // The caller's message travels inside the wrapper and is not sent itself. runOnMainThread
        // passes null, so the callback then receives null.
        Message m = new Message();
        HandlerMessage hm = new HandlerMessage(msg, listener);
        m.obj = hm;
        // A delay of 0 or below sends the message at once; for example, 500 queues the callback
        // about half a second later.
        if (delayTime > 0) {
            handler.sendMessageDelayed(m, delayTime);
        } else {
            handler.sendMessage(m);
        }
    }

    private class HandlerMessage {
        Message message;
        MessageCallback listener;

        public HandlerMessage(Message message, MessageCallback listener) {
            this.message = message;
            this.listener = listener;
        }
    }

    public void runOnMainThread(MessageCallback listener) {
        postMessage(null, 0, listener);
    }

    public void runOnMainThread(long delayTime, MessageCallback listener) {
        postMessage(null, delayTime, listener);
    }

    public void setLogOn(boolean isDebug) {
        Logger.setDebugEnabled(isDebug);
    }

    private ConcurrentHashMap<String, DestroyableManage> manages = null;

    public void addManage(String className, DestroyableManage manage) {
        // After destroy the map is null, so later registrations are dropped without notice. A
        // repeated name replaces the earlier manager.
        if (manages == null || className == null || manage == null) {
            return;
        }
        manages.put(className, manage);
    }

    public DestroyableManage getManage(String className) {
        if (manages == null || className == null) {
            return null;
        }
        return manages.get(className);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Yodo1Orientation getOrientation() {
        return this.orientation;
    }

    private void destroyManages() {
        if (manages != null) {
            // The values are copied into an array so the destroy calls walk a fixed list; the map
            // is then cleared and set to null.
            int size = manages.size();
            DestroyableManage[] manageList = new DestroyableManage[size];
            manages.values().toArray(manageList);
            for (int i = 0; i < size; i++) {
                if (manageList[i] != null) {
                    Logger.debug("YoSDKManage", manageList[i].toString() + " destroy");
                    manageList[i].destroy();
                }
            }
            manages.clear();
            manages = null;
        }
    }

    public void destroy() {
        destroyManages();
        // getInstance returns null from here until createInstance runs again.
        instance = null;
    }

    public void clearCache() {
        clearSharedPreferences();
        clearDataBaseCache();
        clearSdCardCache();
    }

    /* 清除配置信息缓存 */
    public void clearSharedPreferences() {
        SharedPrefsHelper.clearAllPreferences(getContext());
    }

    /* 清除网络数据库缓存 */
    public void clearDataBaseCache() {
        SDKUtils.clearDatabaseCache(getContext());
    }

    /* 清除图片资源缓存 */
    public void clearSdCardCache() {
        SdCardCacheUtils.clearCache(getContext());
    }

}
