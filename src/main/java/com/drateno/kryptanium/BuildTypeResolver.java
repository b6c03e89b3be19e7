/*
 * Resolves the build type from the KRYPTANIUM_BUILDTYPE manifest meta-data and derives the SDK
 * version code and API region from it. The type is cached in a static field. It is detected lazily
 * on the first getBuildType call, or eagerly through detectBuildType, and becomes 2 when the
 * meta-data is missing or unknown.
 */
package com.drateno.kryptanium;

import android.content.Context;

import com.drateno.sdk.YoSDKManage;
import com.drateno.util.SharedPrefsHelper;
import com.drateno.util.SysUtils;

import java.util.Locale;

public class BuildTypeResolver {
    /**
     * Read by Kryptanium to decide whether the analytics proxy file is checked; only code in this
     * package can change it.
     */
    static boolean debugMode = true;

    // build types: 0 universal, 1 china, 2 oversea (default), 3 qihoo360, 4 baidu
    private static int buildType = -1;

    private static String buildTypeKey = "KRYPTANIUM_BUILDTYPE";

    /**
     * Packs a version into one int, for example 2.4.0 gives 2*10000 + 4*100 + 0 = 20400. Minor or
     * micro values above 99 would spill into the next digit group.
     */
    private static int toVersionCode(int major, int minor, int micro) {
        return major * 10000 + minor * 100 + micro;
    }

    /**
     * Type 2 reports 1.2.0 (10200); every other type, including 0, reports 2.4.0 (20400).
     */
    public static final int getSdkVersion() {
        int ret;
        switch (getBuildType()) {
            case 0: {
                ret = toVersionCode(2, 4, 0);
                break;
            }
            case 2: {
                ret = toVersionCode(1, 2, 0);
            	break;
            }
            default: {
            	ret = toVersionCode(2, 4, 0);
                break;
            }
        }
        return ret;
    }

    /**
     * Type 1 gives 0 and type 2 gives 1; for other types the saved language decides. The first use
     * stores the current default locale, so later calls keep that value even if the device locale
     * changes. For example, a saved "zh_CN" gives 0 and "en_US" gives 1.
     */
    public static int getApiRegion() {
        int ret = 0;
        switch (getBuildType()) {
            case 1: {
                ret = 0;
                break;
            }
            case 2: {
                ret = 1;
                break;
            }
            default: {
                Context context = YoSDKManage.getInstance().getContext();
                String lan = SharedPrefsHelper.getString(context, Kryptanium.RMS_TYPE_YODO1INIT_INFO, Kryptanium.RMS_NAME_YODO1INIT_INFO_LANGUAGE);
                if (lan == null) {
                    lan = Locale.getDefault().toString();
                    SharedPrefsHelper.putString(context, Kryptanium.RMS_TYPE_YODO1INIT_INFO, Kryptanium.RMS_NAME_YODO1INIT_INFO_LANGUAGE, lan);
                }

                if (lan.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
                    ret = 0;
                } else {
                    ret = 1;
                }
                break;
            }
        }

        return ret;
    }

    /**
     * While the type is still -1 and no manager instance exists, detection is retried on every
     * call and -1 is returned.
     */
    public static final int getBuildType() {
        if (buildType == -1) {
            YoSDKManage manage = YoSDKManage.getInstance();
            if (manage != null) {
                detectBuildType(manage.getContext());
            }
        }
        return buildType;
    }

    /**
     * A null context or an unrecognized value leaves the current type unchanged, and a type still
     * at -1 becomes 2, so the cache is never -1 after this call. Matching ignores case, so "China"
     * gives 1, and a recognized value overwrites any earlier type.
     */
    static void detectBuildType(Context context) {
        if (context != null) {
            String buildTypeValue = SysUtils.getMetaDataString(context, buildTypeKey);
            if (buildTypeValue != null) {
                if ("china".equalsIgnoreCase(buildTypeValue)) {
                    buildType = 1;
                } else if ("oversea".equalsIgnoreCase(buildTypeValue)) {
                    buildType = 2;
                } else if ("universal".equalsIgnoreCase(buildTypeValue)) {
                    buildType = 0;
                } else if ("qihoo360".equalsIgnoreCase(buildTypeValue)) {
                    buildType = 3;
                } else if ("baidu".equalsIgnoreCase(buildTypeValue)) {
                    buildType = 4;
                }
            }
        }
        if (buildType == -1) {
            buildType = 2;
        }
    }
}
