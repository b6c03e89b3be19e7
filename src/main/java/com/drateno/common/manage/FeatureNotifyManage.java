/*
 * Reports each feature id to the server until one report succeeds on this install, remembering
 * that in shared preferences. notifyFeature checks the stored flag, sends a feature request when
 * it is not set, and sets the flag only on a successful response. A failed report leaves the flag
 * unset, so the next call for that id sends again.
 */
package com.drateno.common.manage;

import com.drateno.common.request.FeatureRequest;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;

/**
 * SDK功能开启时需要进行通知
 */
public class FeatureNotifyManage {

    /**
     * 上报功能开启
     */
    public void notifyFeature(final String featureId, final String featureLabel) {
        // 本设备本次安装后已经上报，不再上报
        if (isFeatureNotified(featureId)) {
            // Already reported: no request is sent.
            return;
        }
        FeatureRequest featureRequest = new FeatureRequest();
        featureRequest.requestFeature(featureId, featureLabel, new Yodo1RequestListener() {
            @Override
            public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
                if (responseObject.isSuccess()) {
                    Logger.debug("YoFeatureNotifyManage", "featureId=" + featureId + ",featureNotifySuccess=" + featureLabel);
                    // The flag is written only here, after the server reports success.
                    markFeatureNotified(featureId);
                } else {
                    Logger.error("YoFeatureNotifyManage", "featureNotify failed, errorCode = " + responseObject.getErrorCode());
                }
            }
        });
    }

    /**
     * featureId是否已经被上报
     */
    private boolean isFeatureNotified(String featureId) {
        // Unseen ids read as "false"; only the exact value "true" counts as reported.
        String notify = SharedPrefsHelper.getStringWithDefault(YoSDKManage.getInstance().getContext(), "rms_type_featureNotify", featureId, "false");
        if (notify != null && "true".equals(notify)) {
            return true;
        }
        return false;
    }

    /**
     * 标记本featureId为已经上报
     */
    private void markFeatureNotified(String featureId) {
        SharedPrefsHelper.putString(YoSDKManage.getInstance().getContext(), "rms_type_featureNotify", featureId, "true");
    }
}
