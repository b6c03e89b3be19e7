/*
 * Static facade over the SDK. startWithAppKey resolves build type, channel, language and region,
 * initializes the core SDK and configures analytics. onResume and onPause bracket analytics
 * sessions and the community lifecycle. addToView configures and starts the floating community
 * view, saving its arguments in static fields so onResume can rebuild the view when a different
 * context arrives.
 */
package com.drateno.kryptanium;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1SDK;
import com.drateno.sdk.yoping.Yodo1Community;
import com.drateno.sdk.yoping.Yodo1CommunityListener;
import com.drateno.sdk.yoping.community2.ConfigManager;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.SysUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class Kryptanium {

    /**
     * Each feature constant is a distinct power of two, so several can be OR-ed together and
     * passed to disableFeatures. For example, FEATURE_SINAWEIBO | FEATURE_FACEBOOK = 18.
     */
    public static final long FEATURE_SINAWEIBO =          2; /* 2^1 */
    public static final long FEATURE_TENCENTWEIBO =       4; /* 2^2 */
    public static final long FEATURE_TENCENTQQ =          8; /* 2^3 */
    public static final long FEATURE_FACEBOOK =          16; /* 2^4 */
    public static final long FEATURE_TWITTER =           32; /* 2^5 */

    public static final long FEATURE_SCREENSHOT =     2048; /* 2^11 */
    public static final long FEATURE_SCREENSHOTALBUMS=4096; /* 2^12 */
    public static final long FEATURE_NOTIFICATION_AND_REWARD = 8192; /* 2^13 */

    /**
     * Preference file and key for the persisted language string. BuildTypeResolver.getApiRegion
     * reads the same pair, so both see one saved value.
     */
    public static final String RMS_TYPE_YODO1INIT_INFO = "rms_community_type_yodo1init_info";
    public static final String RMS_NAME_YODO1INIT_INFO_LANGUAGE = "rms_community_type_yodo1init_info_language";

    /**
     * Last arguments given to addToView, kept so onResume can re-add the view with identical
     * settings once viewShown is true.
     */
    private static float position;
    private static boolean viewShown;
    private static LabelAlignment alignment;
    private static Listener listener = null;

    public static void setSandbox(boolean isSdbOn) {
        KryptaniumConfig.setSandbox(isSdbOn);
    }

    public static void startWithAppKey(final Activity context, String appKey, String appSecret) {
        // Detects the build type from the passed activity rather than relying on the manager's
        // context, so applyLanguage and the region choice below see the right type.
        BuildTypeResolver.detectBuildType(context);

        String channelId = SysUtils.getMetaData(context, "KRYPTANIUM_CHANNELID");
        // Without KRYPTANIUM_CHANNELID meta-data, the channel defaults to "GP".
        if (channelId == null) { channelId = "GP"; }

        // The first launch stores the device locale, and later launches reuse it for
        // applyLanguage.
        String lan = SharedPrefsHelper.getString(context, Kryptanium.RMS_TYPE_YODO1INIT_INFO, Kryptanium.RMS_NAME_YODO1INIT_INFO_LANGUAGE);
        if (lan == null) {
            lan = Locale.getDefault().toString();
            SharedPrefsHelper.putString(context, Kryptanium.RMS_TYPE_YODO1INIT_INFO, Kryptanium.RMS_NAME_YODO1INIT_INFO_LANGUAGE, lan);
        }
        KryptaniumConfig.applyLanguage(lan);
        
        Yodo1SDK.init(context, appKey, appSecret);
        KryptaniumAdapter.setOwnerActivity(context);
        // Types 1, 3 and 4 use region 0 and type 2 uses region 1. For type 0 the choice compares
        // the current default locale with Locale.CHINA, not the saved language string.
        int buildType = BuildTypeResolver.getBuildType();
        // build types: 0 universal, 1 china, 2 oversea, 3 qihoo360, 4 baidu
        if (buildType == 3 ||
                buildType == 1 ||
                buildType == 4)
        {
            Yodo1Analytics.setAPIRegion(0);
        } else if (buildType == 2) {
            Yodo1Analytics.setAPIRegion(1);
        } else if (buildType == 0) {
            Locale l = Locale.getDefault();
            if (Locale.CHINA.equals(l)) {
                Yodo1Analytics.setAPIRegion(0);
            } else {
                Yodo1Analytics.setAPIRegion(1);
            }
        }
        Yodo1Analytics.addAdapter(2, appKey);
        Yodo1Analytics.setAPIEnvironment(0);
        Yodo1Community.setChannelId(channelId);
        // The proxy file is read only when debugMode is set and the manifest marks the app as
        // debuggable.
        if (BuildTypeResolver.debugMode && isDebuggable(context)) {
            checkAnalyticsProxy();
        }
        // Called last, after the adapter, environment, region and any proxy have been set.
        Yodo1Analytics.startWithAppKey(context, appKey, 3);
    }

    private static boolean isDebuggable(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Reads the whole proxy file from the external storage root into a string and, if it is
     * non-empty, uses it as the analytics proxy. Any read error is logged and the proxy is left
     * unset.
     */
    private static void checkAnalyticsProxy() {
        if (BuildTypeResolver.debugMode) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String fn = "kryptanium_analytics_proxy.txt";
                File f = new File(Environment.getExternalStorageDirectory() + "/" + fn);
                if (f.exists()) {
                    try {
                        InputStream is = new FileInputStream(f);
                        byte[] data = new byte[is.available()];
                        is.read(data);
                        is.close();

                        String proxy = new String(data);
                        if (!TextUtils.isEmpty(proxy)) {
                            Yodo1Analytics.setProxy(proxy);
                        }
                    } catch (Exception e) {
                        Logger.error("Kryptanium", "checkAndSetAnalyticsProxy failed", e);
                    }
                }
            }
        }
    }

    /**
     * When a non-null context differs from the manager's, the manager is switched to it. If
     * addToView ran earlier, the view is then removed and re-added with the saved alignment,
     * position and listener, so it is rebuilt under the new context.
     */
    public static void onResume(Context context) {
        Yodo1Analytics.onStartSession(context);
        ConfigManager.getInstance().refreshConfig();
        Yodo1Community.onResume(context);
        // when the activity changed, update the activity reference to sdk
        if (context != null && YoSDKManage.getInstance().getContext() != context) {
            YoSDKManage.getInstance().setContext(context);
            if (viewShown) {
                remove();
                addToView(alignment, position, listener);
            }
        }
        ThirdPartyKeysManager.getInstance().refreshKeys();
    }

    /**
     * Reverses onResume: the community pauses before the analytics session ends.
     */
    public static void onPause(Context context) {
        Yodo1Community.onPause(context);
        Yodo1Analytics.onEndSession(context);
    }

    public static void update() {
        Yodo1Community.getInstance().update();
    }

    public static enum LabelAlignment {

        Left(10),
        Right(11),
        Bottom(12);

        final int value;

        LabelAlignment(int value) {
            this.value = value;
        }
    }

    /**
     * Receives the events forwarded by the community listener that addToView installs: window
     * opened, window closed and rewards dispatched.
     */
    public static interface Listener {
        void kryptaniumViewDidExpand();
        void kryptaniumViewDidCollapse();
        void kryptaniumDidDispatchRewards(ArrayList<KryptaniumRewardItem> rewards);
    }

    /**
     * Saves its arguments for onResume before configuring the community, then starts it. With a
     * null listener, no community listener is installed here.
     */
    public static void addToView(LabelAlignment alignment, float position, final Listener listener) {
        Kryptanium.alignment = alignment;
        Kryptanium.position = position;
        Kryptanium.listener = listener;
        viewShown = true;

        int orientation;
        // Left maps to orientation 2, Right to 0, and anything else, including null, to 1; the
        // enum's value field is not used for this.
        if (alignment == LabelAlignment.Left) {
            orientation = 2;
        } else if (alignment == LabelAlignment.Right) {
            orientation = 0;
        } else {
            orientation = 1;
        }
        Yodo1Community.setOrientation(orientation);
        Yodo1Community.setTagOffsetInPercent(position);
        if (listener != null) {
            // Only window open and close events and rewards are forwarded; start, end, show and
            // hide are ignored.
            Yodo1Community.getInstance().setCommunityListener(new Yodo1CommunityListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onEnd() {

                }

                @Override
                public void onWindowOpened() {
                    listener.kryptaniumViewDidExpand();
                }

                @Override
                public void onWindowClosed() {
                    listener.kryptaniumViewDidCollapse();
                }

                @Override
                public void onHide() {

                }

                @Override
                public void onShow() {

                }

                @Override
                public void onReward(ArrayList<KryptaniumRewardItem> rewards) {
                    listener.kryptaniumDidDispatchRewards(rewards);
                }
            });
        }
        Yodo1Community.getInstance().start();
    }

    /**
     * The saved view settings and viewShown are left as they are, so a later onResume with a new
     * context still re-adds the view.
     */
    public static void remove() {
        Yodo1Community.getInstance().destroy();
    }

    public static void show() {
        Yodo1Community.getInstance().showView();
    }

    public static void hide() {
        Yodo1Community.getInstance().hideView();
    }

    public static void setViewOffset(float offset) {
        Yodo1Community.getInstance().setViewOffset(offset);
    }

    public static void setScreenshotRotation(float degree) {
        Yodo1Community.setScreenshotRotation(degree);
    }

    /**
     * Bits accumulate across calls, and no method here clears them.
     */
    public static void disableFeatures(long features) {
        KryptaniumFeatureManager.disableFeatures(features);
    }
}
