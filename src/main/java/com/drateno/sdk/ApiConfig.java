/*
 * Holds process-wide static environment and region codes and maps the pair to an API base URL,
 * which UrlBuilder puts in front of request paths.
 */
package com.drateno.sdk;

public class ApiConfig {
    // 0: release, 1: sandbox
    private static int environment;
    private static int region;

    public static void setEnvironment(int env) {
        environment = env;
    }

    public static void setRegion(int r) {
        region = r;
    }

    /**
     * Both fields start at 0, so before any setter runs this returns the region-0 release URL.
     * Region 0 gives the same host for both environments, region 1 has a separate sandbox host,
     * and any other code returns null.
     */
    public static String getBaseUrl() {
        switch (region) {
            case 0:
                switch (environment) {
                    case 0:
                        return "https://api.sdk-platform.example/2/";
                    case 1:
                        return "https://api.sdk-platform.example/2/";
                    default:
                        return null;
                }
            case 1:
                switch (environment) {
                    case 0:
                        return "https://snsapi.sdk-platform.example/2/";
                    case 1:
                        return "https://snsapi.sb.sdk-platform.example/2/";
                    default:
                        return null;
                }
        }

        return null;
    }

    public static final void setSandbox(boolean sb) {
        setEnvironment(sb ? 1 : 0);
    }
}
