/*
 * Fetches, stores and caches SDK configuration through one singleton registered with the SDK
 * manager. updateConfig requests key details for an id; on success the JSON is written to shared
 * preferences and parsed into a YoConfigInfo kept in memory, then the listener learns whether it
 * worked. getConfigInfo serves the in-memory copy first and otherwise rebuilds it from the stored
 * JSON, so a saved configuration outlives destroy() and process restarts until clearConfigInfo
 * empties it. getOriginalConfigInfo uses neither and takes the app key and secret from the SDK
 * manager.
 */
package com.drateno.common.manage;

import android.content.Context;

import com.drateno.common.request.KeyDetailRequest;
import com.drateno.sdk.YoSDKBase;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理Yodo1的一些基本配置信息
 */
public class YoConfigManage implements DestroyableManage, YoSDKBase {
    /**
     * 单例实例
     */
    private static YoConfigManage instance;

    /**
     * 配置信息
     */
    private YoConfigInfo configInfo;

    private YoConfigManage() {

    }


    /**
     * 配置管理器
     */
    public static YoConfigManage getInstance() {
        if (instance == null) {
            instance = new YoConfigManage();
            YoSDKManage.getInstance().addManage(YoConfigManage.class.getName(), instance);
        }
        return instance;
    }

    /**
     * 更新配置
     */
    public void updateConfig(String id, UpdateConfigListener listener) {
        KeyDetailRequest request = new KeyDetailRequest();
        request.requestKeyDetail(id, new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                if (responseObject.isSuccess()) {
                    // The stored copy is written before the in-memory one; saving is skipped when
                    // the response JSON is null.
                    saveConfigJson(responseObject.getResponse());
                    cacheConfig(responseObject.getResponse());
                } else {
                    Logger.error("YoConfigManage", "updateConfig failed, errorCode = " + responseObject.getErrorCode());
                }
                if (listener != null) {
                    // The listener gets only the success flag, after both copies have been
                    // updated.
                    listener.onFinish(responseObject.isSuccess());
                }
            }
        });
    }

    private void saveConfigJson(JSONObject configJson) {
        if (configJson != null) {
            Context context = YoSDKManage.getInstance().getContext();
            SharedPrefsHelper.putString(context, "rms_type_common_config", "rms_name_common_config_info", configJson.toString());
        }
    }

    /**
     * 清除当前配置信息
     */
    public void clearConfigInfo() {
        // Writes an empty string rather than removing the entry; getConfigInfo's length check
        // treats it as absent and returns null.
        SharedPrefsHelper.putString(YoSDKManage.getInstance().getContext(), "rms_type_common_config", "rms_name_common_config_info", "");
        this.configInfo = null;
    }

    /**
     * 缓存
     */
    private void cacheConfig(JSONObject configJson) {
        YoConfigInfo yoConfigInfo = new YoConfigInfo();
        yoConfigInfo.setFromJson(configJson);
        this.configInfo = yoConfigInfo;
    }

    /**
     * 获取配置
     */
    public YoConfigInfo getConfigInfo() {
        YoConfigInfo returnInfo = null;
        if (configInfo != null) {
            returnInfo = configInfo;
        } else {
            String configJsonStr = SharedPrefsHelper.getStringWithDefault(YoSDKManage.getInstance().getContext(), "rms_type_common_config", "rms_name_common_config_info", null);
            // A missing or empty stored string returns null; malformed JSON is logged below and
            // also returns null.
            if (configJsonStr != null && configJsonStr.length() > 0) {
                try {
                    JSONObject configJson = new JSONObject(configJsonStr);
                    cacheConfig(configJson);
                    returnInfo = configInfo;
                } catch (JSONException e) {
                    Logger.error("YoConfigManage", "getConfigInfo failed", e);
                }
            }
        }
        return returnInfo;
    }

    /**
     * 获取原始配置
     */
    public YoConfigInfo getOriginalConfigInfo() {
        YoConfigInfo originalInfo = new YoConfigInfo();
        // Only key and secret are set here, so the other fields stay null; direct field access
        // works because YoConfigInfo is an inner class of this manager.
        originalInfo.appKey = YoSDKManage.getInstance().getAppKey();
        originalInfo.appSecret = YoSDKManage.getInstance().getAppSecret();
        return originalInfo;
    }

    @Override
    public void destroy() {
        instance = null;
    }

    /**
     * 更新配置的回调接口
     */
    public interface UpdateConfigListener extends YoSDKBase {
        void onFinish(boolean success);
    }

    /**
     * Inner, non-static class, so each instance is tied to a manager instance; it is filled either
     * by setFromJson or by getOriginalConfigInfo.
     */
    public class YoConfigInfo implements YoSDKBase {
        private String appKey;
        private String appSecret;
        private String apiVersion, apiEnv, apiUrlProduction, apiUrlTest;

        public void setFromJson(JSONObject json) {
            // optString gives "" for a missing key, so fields set here are empty rather than null,
            // unlike the unset fields from getOriginalConfigInfo.
            this.appKey = json.optString("drateno_app_key");
            this.appSecret = json.optString("drateno_app_secret");
            this.apiVersion = json.optString("api_version");
            this.apiEnv = json.optString("api_environment");
            this.apiUrlProduction = json.optString("api_url_production");
            this.apiUrlTest = json.optString("api_url_test");
        }

        /**
         * @return the appKey
         */
        public String getAppKey() {
            return appKey;
        }

        /**
         * @return the appSecret
         */
        public String getAppSecret() {
            return appSecret;
        }

        /**
         * @return the apiVersion
         */
        public String getApiVersion() {
            return apiVersion;
        }

        /**
         * @return the apiEnv
         */
        public String getApiEnv() {
            return apiEnv;
        }

        /**
         * @return the apiUrlProduction
         */
        public String getApiUrlProduction() {
            return apiUrlProduction;
        }

        /**
         * @return the apiUrlTest
         */
        public String getApiUrlTest() {
            return apiUrlTest;
        }

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("drateno_app_key:" + appKey + "\n");
            buf.append("drateno_app_secret:" + appSecret + "\n");
            buf.append("api_version:" + apiVersion);
            buf.append("api_environment:" + apiEnv);
            buf.append("api_url_production:" + apiUrlProduction);
            buf.append("api_url_test:" + apiUrlTest);
            return buf.toString();
        }
    }
}
