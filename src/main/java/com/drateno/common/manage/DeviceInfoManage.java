/*
 * Supplies device, app and network attributes for SDK requests from one lazily created singleton.
 * Most getters read a value once from Build, Locale, the package manager, SysUtils or the SDK
 * manager and keep it in a field until destroy() discards the instance. The network type is the
 * one value refreshed over time, once it is more than ten seconds old. Getters that take a context
 * use it only on the call that fills the cache.
 */
package com.drateno.common.manage;

import android.content.Context;
import android.os.Build;

import com.drateno.sdk.YoSDKManage;
import com.drateno.util.SysUtils;

import java.util.Locale;

/**
 * 设备信息
 */
public class DeviceInfoManage implements DestroyableManage {
    private static DeviceInfoManage instance;

    private final String platform = "android";

    private String appKey;
    private String appName;
    private String platformName = "android";
    private String deviceModel;
    private String deviceId;
    private String osVersion;
    private String uuid;
    private String country;
    private String manufacturer;
    private String networkType;
    private long networkCheckTime;
    private String macAddress;

    private int apiLevel = -1;
    private int buildNumber = -1;

    /**
     * Fixed version strings; nothing in this class changes them.
     */
    private String sdkVersion = "2.0.0";
    private String protocolVersion = "2.0";
    private String apiVersion = "2.0";

    private DeviceInfoManage() {

    }


    /**
     * 获取设备信息
     */
    public static DeviceInfoManage getInstance() {
        if (instance == null) {
            instance = new DeviceInfoManage();
            YoSDKManage sdkManage = YoSDKManage.getInstance();
            // The null check lets an instance be created and returned when no SDK manager is
            // available; it is then not registered with it.
            if (sdkManage != null) {
                sdkManage.addManage(DeviceInfoManage.class.getName(), instance);
            }
        }
        return instance;
    }


    /**
     * 获取appKey
     */
    public String getAppKey() {
        // Cached only once non-null; while the SDK manager returns null, every call asks it again.
        if (appKey == null) {
            appKey = YoSDKManage.getInstance().getAppKey();
        }
        return appKey;
    }


    /**
     * 应用标识别名
     */
    public String getAppKeyAlias() {
        return getAppKey();
    }


    /**
     * 获取appSecret
     */
    public String getAppSecret() {
        return YoSDKManage.getInstance().getAppSecret();
    }

    /**
     * 获取App名称
     */
    public String getAppName(Context context) {
        if (appName == null) {
            // The first label read is kept, so later calls with another context still return it.
            appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return appName;
    }


    /**
     * 应用标签
     */
    public String getAppLabel(Context context) {
        return getAppName(context);
    }


    /**
     * 获取平台
     */
    public String getPlatform() {
        return platform;
    }


    /**
     * 设备型号
     */
    public String getDeviceModel() {
        if (deviceModel == null) {
            deviceModel = Build.MODEL;
            // Decided once on the first call; an emulator model name is replaced by "Simulator"
            // and cached that way.
            if (isSimulator()) {
                deviceModel = "Simulator";
            }
        }
        return deviceModel;
    }


    /**
     * 制造商
     */
    public String getManufacturer() {
        if (manufacturer == null) {
            manufacturer = Build.MANUFACTURER;
        }

        return manufacturer;
    }


    /**
     * 模拟器判断
     */
    public boolean isSimulator() {
        // Exact, case-sensitive match against two model names only.
        return Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk");
    }


    /**
     * 网络类型，最多缓存10秒
     */
    public String getNetworkType(Context context) {
        // Refreshes when never read or more than 10000 ms old: read at t=0, a call at t=10000
        // returns the cache and one at t=10001 queries again. A null result from SysUtils is
        // queried again on every call.
        if (networkType == null || System.currentTimeMillis() - networkCheckTime > 10000L) {
            networkType = SysUtils.getNetworkType(context);
            networkCheckTime = System.currentTimeMillis();
        }

        return networkType;
    }


    /**
     * 是否为wifi
     */
    public boolean isWifi() {
        String networkType = getNetworkType(YoSDKManage.getInstance().getContext());
        // Only the exact lowercase "wifi" counts; a null type gives false. The context comes from
        // the SDK manager, not the caller.
        if (networkType != null && "wifi".equals(networkType)) {
            return true;
        }

        return false;
    }

    /**
     * 获取设备id
     */
    public String getDeviceId(Context context) {
        if (deviceId == null) {
            deviceId = SysUtils.getChannelId(context);
        }

        return deviceId;
    }


    /**
     * 获取mac地址
     */
    public String getMacAddress(Context context) {
        if (macAddress == null) {
            macAddress = SysUtils.getVersionName(context);
        }

        return macAddress;
    }

    /**
     * 操作系统版本
     */
    public String getOsVersion() {
        if (osVersion == null) {
            osVersion = Build.VERSION.RELEASE;
        }

        return osVersion;
    }


    /**
     * 设备标识
     */
    public String getUuid() {
        if (uuid == null) {
            uuid = SysUtils.getDeviceSignature();
        }

        return uuid;
    }


    /**
     * 获取国家
     */
    public String getCountry() {
        if (country == null) {
            // Read at the first call, so later changes to the default locale are not seen; an
            // empty country is cached too, since it is non-null.
            country = Locale.getDefault().getCountry();
        }

        return country;
    }


    /**
     * 获取Sdk版本号
     */
    public String getSdkVersion() {
        return sdkVersion;
    }


    /**
     * 获取协议版本号
     */
    public String getProtocolVersion() {
        return protocolVersion;
    }


    /**
     * 获取APIversion
     */
    public String getApiVersion() {
        return apiVersion;
    }


    /**
     * 获取包名
     */
    public String getPackageName(Context context) {
        return context.getPackageName();
    }


    @Override
    public void destroy() {
        instance = null;
    }
}
