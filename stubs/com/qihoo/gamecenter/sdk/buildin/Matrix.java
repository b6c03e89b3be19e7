// Stand-in for the 360 game-center SDK's entry point (not available): reads the app key from meta-data and answers the login UI with a set result.
package com.qihoo.gamecenter.sdk.buildin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.protocols.IDispatcherCallback;

public class Matrix {

    /** The answer the next invokeActivity gives; a test may set it. */
    public static String nextResult = "{\"errno\":0,\"data\":{\"code\":\"stand-in-code\"}}";

    /** The manifest meta-data "QIHOO_SDK_APPKEY", or null. */
    public static String getAppKey(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData == null ? null : metaData.getString("QIHOO_SDK_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersion(Context context) {
        return "stand-in";
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getChannel() {
        return "default";
    }

    /** Does not start the intent; answers at once with nextResult. */
    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        callback.onFinished(nextResult);
    }
}
