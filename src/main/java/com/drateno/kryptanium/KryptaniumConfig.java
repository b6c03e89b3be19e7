/*
 * Holds the API environment (0 production, 1 sandbox) and region (0 China, 1 overseas) in static
 * fields and builds the base API URL from them. applyLanguage sets the region and pushes it to
 * ApiConfig; setSandbox sets the environment and mirrors it there. getApiBaseUrl lazily reads a
 * test-mode meta-data flag, and when that flag is true the region is ignored.
 */
package com.drateno.kryptanium;

import android.content.Context;

import com.drateno.sdk.ApiConfig;
import com.drateno.sdk.YoSDKManage;
import com.drateno.util.SysUtils;

import java.util.Locale;

public class KryptaniumConfig {

    private static boolean testMode;
    private static boolean testModeLoaded;
    private static String testModeKey = "KRYPTANIUM_API_INTERNAL_TESTMODE";

    // 0 = production, 1 = sandbox
    private static int environment;
    // 0 = China, 1 = overseas
    private static int region;

    public static void setEnvironment(int environment) {
        KryptaniumConfig.environment = environment;
    }

    public static void setRegion(int region) {
        KryptaniumConfig.region = region;
    }

    /**
     * Types 1, 3 and 4 force China and type 2 forces overseas. Type 0 picks China only when lan
     * equals "zh_CN", so "en_US" gives 1, and lan must be non-null for that case. Any other type
     * keeps the previous region, and ApiConfig receives the current region in every case.
     */
    public static void applyLanguage(String lan) {
        switch (BuildTypeResolver.getBuildType()) {
            case 4:
            case 1:
            case 3: {
                setRegion(0);
                break;
            }
            case 2: {
                setRegion(1);
                break;
            }
            case 0: {
                if (lan.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
                    setRegion(0);
                } else {
                    setRegion(1);
                }
                break;
            }
        }
        ApiConfig.setRegion(region);
    }

    /**
     * Loads once a context is available; until then every call retries and testMode stays false. A
     * missing value parses as false, and only a case-insensitive "true" enables test mode.
     */
    private static void loadTestMode() {
        if (!testModeLoaded) {
            YoSDKManage manage = YoSDKManage.getInstance();
            if (manage != null) {
                Context context = manage.getContext();
                if (context != null) {
                    String testModeValue = SysUtils.getMetaDataString(context, testModeKey);
                    testMode = Boolean.parseBoolean(testModeValue);
                    testModeLoaded = true;
                }
            }
        }
    }

    /** Returns the base URL for each API region, always suffixed with "/" */
    public static String getApiBaseUrl()
    {
        String base = null;
        loadTestMode();
        // Test mode chooses between the two test endpoints by environment alone. An environment or
        // region outside 0 and 1 leaves base as null.
        if (testMode) {
            switch (environment) {
                case 0: {
                    base = "http://test.api-cn.example:8239/2/";
                    break;
                }
                case 1: {
                    base = "http://test.api-cn.example:8238/2/";
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            // For example, region 1 with environment 1 (sandbox) gives the overseas sandbox base.
            switch (region) {
                case 0: {
                    switch (environment) {
                        case 0: {
                            base = "http://api-cn.example/2/";
                            break;
                        }
                        case 1: {
                            base = "http://sandbox.api-cn.example/2/";
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (environment) {
                        case 0: {
                            base = "http://api-global.example/2/";
                            break;
                        }
                        case 1: {
                            base = "http://sandbox.api-global.example/2/";
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return base;
    }

    /**
     * Updates the local environment and ApiConfig's sandbox flag together, so getApiBaseUrl and
     * ApiConfig agree.
     */
    public static final void setSandbox(boolean isSdbOn) {
        setEnvironment(isSdbOn ? 1 : 0);
        ApiConfig.setSandbox(isSdbOn);
    }
}
